/*
 * Forwards each click on its view to the detail fragment's listen method and does nothing else.
 */
package it.alex.smorfiafree;

import android.view.View;

class DetailFragmentListenClickListener implements View.OnClickListener {
	final MainActivity.DetailFragment fragment;
	DetailFragmentListenClickListener(MainActivity.DetailFragment f) {
		fragment = f;
	}
	@Override
	public void onClick(View v) {
		fragment.listen();
	}					
}
