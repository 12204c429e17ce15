/*
 * Clicking the view calls onNavigationDrawerItemSelected(2) on the fragment's activity, which must
 * be a MainActivity.
 */
package it.alex.smorfiafree;

import android.view.View;

class StartFragmentNavigationListener2 implements View.OnClickListener {
	final MainActivity.StartFragment fragment;
	StartFragmentNavigationListener2(MainActivity.StartFragment f) {
		fragment = f;
	}
	@Override
	public void onClick(View v) {
		((MainActivity) fragment.getActivity()).onNavigationDrawerItemSelected(2);
	}
}
