package com.galnonor.home;

import android.app.Fragment;

public class BaseFragment extends Fragment {

	/**
	 * Back was pressed on this fragment's tab
	 * 
	 * @return true when the fragment handled it itself
	 */
	public boolean onBackPressed() {
		return false;
	}
}
