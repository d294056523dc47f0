/*
 * Supplies four tab pages, each built by FrgMain.newInstance(pos). Because POSITION_NONE is always
 * returned, notifyDataSetChanged recreates every page.
 */
package com.youth.sg;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

public class AdpTabMain extends FragmentStatePagerAdapter {
	public AdpTabMain(Context context, FragmentManager fm) {
		super(fm);
	}

	@Override
	public Fragment getItem(int pos) {
		return FrgMain.newInstance(pos);
	}

	@Override
	public int getCount() {
		return 4;
	}

	@Override
	public int getItemPosition(Object object) {
		return POSITION_NONE;
	}
}
