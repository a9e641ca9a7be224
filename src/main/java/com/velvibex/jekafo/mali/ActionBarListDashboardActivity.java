/*
 * Abstract DashboardActivity base that declares item-click handling and leaves onItemClick to
 * concrete subclasses.
 */
package com.velvibex.jekafo.mali;

import android.widget.AdapterView;

public abstract class ActionBarListDashboardActivity extends DashboardActivity
    implements AdapterView.OnItemClickListener
{

    public ActionBarListDashboardActivity()
    {
    }
}
