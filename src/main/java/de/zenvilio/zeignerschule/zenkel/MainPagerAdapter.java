/*
 * A one-page pager adapter that holds a single MainFragment and passes Reload and GoBack on to it.
 */
package de.zenvilio.zeignerschule.zenkel;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

public class MainPagerAdapter extends MyPagerAdapterBase {

	/**
	 * getItem returns this same instance, and the forwarded calls reach it.
	 */
	MainFragment mFragment = new MainFragment();
	
	public MainPagerAdapter(FragmentManager fm) {
		super(fm);
	}
	
	@Override
	public int getCount() {
		return 1;
	}

	@Override
	public Fragment getItem(int position) {
		return mFragment;
	}

	@Override
	public void Reload() {
		mFragment.Reload();
	}
	
	@Override
	public Boolean GoBack() {
		return mFragment.GoBack();
	}
}
