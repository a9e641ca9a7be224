/*
 * Builds an about screen from about_layout. When the layout has a toolbar, it becomes the action
 * bar and gets up navigation and a title naming the app. Text views are then filled from formatted
 * string resources, and several views are shown or hidden. Each view lookup is null-checked, so a
 * layout that lacks a view skips that step instead of failing. Selecting the up item finishes the
 * activity, and the lifecycle overrides only call through to the superclass.
 */
package com.velvibex.jekafo.mali;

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

    /**
     * Stays null when the layout has no view with the toolbar id.
     */
    protected Toolbar toolbar;

    public AndromoAboutActivity()
    {
    }

    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.about_layout);
        toolbar = findViewById(R.id.toolbar);
        if(toolbar != null)
            setSupportActionBar(toolbar);
        // Read after setSupportActionBar, so when a toolbar exists the settings below apply to it.
        ActionBar actionBar = getSupportActionBar();
        if(actionBar != null)
        {
            actionBar.a();
            actionBar.c(false);
            actionBar.b();
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeButtonEnabled(true);
            actionBar.setTitle(getString(R.string.about_dialog_title, getString(R.string.app_name)));
        }
        TextView textView = findViewById(R.id.app_version);
        if(textView != null)
            textView.setText(Html.fromHtml(getString(R.string.about_dialog_app_version, AppInfo.getVersionName(this))));
        textView = findViewById(R.id.app_developer);
        if(textView != null)
        {
            textView.setText(Html.fromHtml(getString(R.string.about_dialog_developed_by, "<b>App</b>")));
            textView.setVisibility(View.VISIBLE);
        }
        textView = findViewById(R.id.build_version);
        if(textView != null)
            textView.setText(getString(R.string.about_dialog_build_version, "5.0.9/431"));
        textView = findViewById(R.id.copyright);
        if(textView != null)
            textView.setText(getString(R.string.about_dialog_copyright, "2017"));
        // The hidden views also give up their layout space.
        View view = findViewById(R.id.analytics_notice);
        if(view != null)
            view.setVisibility(View.GONE);
        // The separator is the only view in this group that is made visible.
        view = findViewById(R.id.about_separator);
        if(view != null)
            view.setVisibility(View.VISIBLE);
        view = findViewById(R.id.about_andromo);
        if(view != null)
            view.setVisibility(View.GONE);
        view = findViewById(R.id.andromo_logo);
        if(view != null)
            view.setVisibility(View.GONE);
        view = findViewById(R.id.andromo_banner);
        if(view != null)
            view.setVisibility(View.GONE);
        textView = findViewById(R.id.custom_text);
        if(textView != null)
            textView.setVisibility(View.GONE);
    }

    public boolean onOptionsItemSelected(MenuItem item)
    {
        // The up button closes this screen, and the item is still passed on to the superclass.
        if(item.getItemId() == android.R.id.home)
            finish();
        return super.onOptionsItemSelected(item);
    }

    protected void onResume()
    {
        super.onResume();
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
