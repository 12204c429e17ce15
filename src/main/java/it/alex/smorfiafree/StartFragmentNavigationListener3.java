/*
 * Clicking the view calls onNavigationDrawerItemSelected(3) on the fragment's activity, which must
 * be a MainActivity.
 */
package it.alex.smorfiafree;

import android.view.View;

class StartFragmentNavigationListener3 implements View.OnClickListener {
	final MainActivity.StartFragment fragment;
	StartFragmentNavigationListener3(MainActivity.StartFragment f) {
		fragment = f;
	}
	@Override
	public void onClick(View v) {
		((MainActivity) fragment.getActivity()).onNavigationDrawerItemSelected(3);
	}
}
