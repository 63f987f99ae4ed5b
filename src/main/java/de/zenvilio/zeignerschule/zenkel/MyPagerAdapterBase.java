/*
 * Extends FragmentPagerAdapter with Reload, GoBack and OnStart hooks. Subclasses must define
 * Reload, GoBack returns false by default and OnStart does nothing.
 */
package de.zenvilio.zeignerschule.zenkel;

import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

public abstract class MyPagerAdapterBase extends FragmentPagerAdapter {

	public MyPagerAdapterBase(FragmentManager fm) {
		super(fm);
	}

	public abstract void Reload();
	
	public Boolean GoBack() { return false; }
	
	public void OnStart() { }
}
