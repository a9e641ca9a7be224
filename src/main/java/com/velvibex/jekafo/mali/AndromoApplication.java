/*
 * Application subclass that installs MultiDex while the base context is attached. In onCreate it
 * keeps the resources and application context in static fields and touches several singletons
 * before and after Startup.init. The static fields stay null until onCreate has run.
 */
package com.velvibex.jekafo.mali;

import android.content.Context;
import android.content.res.Resources;
import android.support.multidex.MultiDex;

import com.squareup.a.a;

public class AndromoApplication extends AirBopApplication
{

    private static Context context;
    private static Resources resources;
    private a busInstance;

    public AndromoApplication()
    {
    }

    protected void attachBaseContext(Context base)
    {
        super.attachBaseContext(base);
        // Runs after super.attachBaseContext because installation needs the attached base context.
        MultiDex.install(this);
    }

    public void onCreate()
    {
        super.onCreate();
        busInstance = a.a;
        resources = getResources();
        context = getApplicationContext();
        // Touch the singletons so they are created at startup.
        Manager manager1 = Manager.Default.INSTANCE;
        Manager manager2 = Manager.Default.INSTANCE;
        Manager manager3 = Manager.Default.INSTANCE;
        Manager manager4 = Manager.Default.INSTANCE;
        Startup.init();
        Preferences preferences1 = Preferences.Holder.INSTANCE;
        Preferences preferences2 = Preferences.Holder.INSTANCE;
    }
}
