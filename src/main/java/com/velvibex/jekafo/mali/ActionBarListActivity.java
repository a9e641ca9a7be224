/*
 * Abstract AndromoActivity base that declares item-click handling and leaves onItemClick to
 * concrete subclasses.
 */
package com.velvibex.jekafo.mali;

import android.widget.AdapterView;

public abstract class ActionBarListActivity extends AndromoActivity
    implements AdapterView.OnItemClickListener
{

    public ActionBarListActivity()
    {
    }
}
