/*
 * Joins DashboardActivity with list item clicks, which concrete subclasses must handle.
 */
package com.mivorio.dev729177.app810913;

import android.widget.AdapterView;

public abstract class ActionBarListDashboardActivity extends DashboardActivity implements AdapterView.OnItemClickListener 
{
}
