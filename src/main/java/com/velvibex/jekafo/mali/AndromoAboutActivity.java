package com.velvibex.jekafo.mali;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

public class AndromoAboutActivity extends AppCompatActivity
{

    protected Toolbar toolbar;

    public AndromoAboutActivity()
    {
    }

    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.about_layout);
        toolbar = (Toolbar)findViewById(R.id.toolbar);
        // Layouts without a toolbar skip this, which is why the action bar below is null-checked.
        if(toolbar != null)
            setSupportActionBar(toolbar);
        ActionBar actionbar = getSupportActionBar();
        if(actionbar != null)
        {
            actionbar.a();
            actionbar.c(false);
            actionbar.b();
            actionbar.setDisplayHomeAsUpEnabled(true);
            actionbar.setHomeButtonEnabled(true);
            // The title is the about-title string, with the app name passed as its format
            // argument.
            actionbar.setTitle(getString(R.string.about_dialog_title, new Object[] {
                getString(R.string.app_name)
            }));
        }
        // Every lookup below is null-checked, so a layout that lacks any of these ids still opens.
        Object obj = (TextView)findViewById(R.id.app_version);
        if(obj != null)
            ((TextView) (obj)).setText(Html.fromHtml(getString(R.string.about_dialog_app_version, new Object[] {
                AppInfo.getVersionName((Context)this)
            })));
        obj = (TextView)findViewById(R.id.app_developer);
        if(obj != null)
        {
            ((TextView) (obj)).setText(Html.fromHtml(getString(R.string.about_dialog_developed_by, new Object[] {
                "<b>App</b>"
            })));
            ((TextView) (obj)).setVisibility(0);
        }
        obj = (TextView)findViewById(R.id.build_version);
        if(obj != null)
            ((TextView) (obj)).setText(getString(R.string.about_dialog_build_version, new Object[] {
                "5.0.9/431"
            }));
        obj = (TextView)findViewById(R.id.copyright);
        if(obj != null)
            ((TextView) (obj)).setText(getString(R.string.about_dialog_copyright, new Object[] {
                "2017"
            }));
        // Visibility 8 is View.GONE and 0 is View.VISIBLE. The hidden views also give up their
        // layout space.
        obj = findViewById(R.id.analytics_notice);
        if(obj != null)
            ((View) (obj)).setVisibility(8);
        obj = findViewById(R.id.about_separator);
        if(obj != null)
            ((View) (obj)).setVisibility(0);
        obj = findViewById(R.id.about_andromo);
        if(obj != null)
            ((View) (obj)).setVisibility(8);
        obj = findViewById(R.id.andromo_logo);
        if(obj != null)
            ((View) (obj)).setVisibility(8);
        obj = findViewById(R.id.andromo_banner);
        if(obj != null)
            ((View) (obj)).setVisibility(8);
        obj = (TextView)findViewById(R.id.custom_text);
        if(obj != null)
            ((TextView) (obj)).setVisibility(8);
    }

    public boolean onOptionsItemSelected(MenuItem menuitem)
    {
        // 0x102002c is android.R.id.home, the up button. It closes this screen, and the item is
        // still passed on to the superclass.
        if(menuitem.getItemId() == 0x102002c)
            finish();
        return super.onOptionsItemSelected(menuitem);
    }

    protected void onResume()
    {
        super.onResume();
        (new StringBuilder()).append("About ").append(getString(R.string.app_name));
    }

    protected void onStart()
    {
        super.onStart();
    }

    protected void onStop()
    {
        super.onStop();
    }
}
