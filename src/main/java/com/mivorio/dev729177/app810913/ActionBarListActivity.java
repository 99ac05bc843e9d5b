package com.mivorio.dev729177.app810913;

import android.widget.AdapterView;

/**
 * Adds no members. It joins MivorioActivity with list item clicks, which concrete subclasses must
 * handle.
 */
public abstract class ActionBarListActivity extends MivorioActivity implements AdapterView.OnItemClickListener 
{
}
