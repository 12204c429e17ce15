/*
 * Forwards each click on its view to the detail fragment's save method and does nothing else.
 */
package it.alex.smorfiafree;

import android.view.View;

class DetailFragmentSaveClickListener implements View.OnClickListener {
	final MainActivity.DetailFragment fragment;

	DetailFragmentSaveClickListener(MainActivity.DetailFragment f) {
		fragment = f;
	}

	@Override
	public void onClick(View v) {
		fragment.save();
	}

}
