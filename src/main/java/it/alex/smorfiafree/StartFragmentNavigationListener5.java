/*
 * Clicking the view calls onNavigationDrawerItemSelected(5) on the fragment's activity, which must
 * be a MainActivity.
 */
package it.alex.smorfiafree;

import android.view.View;

class StartFragmentNavigationListener5 implements View.OnClickListener {
	final MainActivity.StartFragment fragment;
	StartFragmentNavigationListener5(MainActivity.StartFragment f) {
		fragment = f;
	}
	@Override
	public void onClick(View v) {
		((MainActivity) fragment.getActivity()).onNavigationDrawerItemSelected(5);
	}
}
