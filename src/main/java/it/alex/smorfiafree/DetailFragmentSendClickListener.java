/*
 * Forwards each click on its view to the detail fragment's send method and does nothing else.
 */
package it.alex.smorfiafree;

import android.view.View;

class DetailFragmentSendClickListener implements View.OnClickListener {
	final MainActivity.DetailFragment fragment;
	DetailFragmentSendClickListener(MainActivity.DetailFragment f) {
		fragment = f;
	}
	@Override
	public void onClick(View v) {
		fragment.send();
	}					
}
