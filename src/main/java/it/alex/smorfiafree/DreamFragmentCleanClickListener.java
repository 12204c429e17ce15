/*
 * Forwards each click on its view to the dream fragment's clean handler and does nothing else.
 */
package it.alex.smorfiafree;

import android.view.View;

class DreamFragmentCleanClickListener implements View.OnClickListener {
	final MainActivity.DreamFragment fragment;
	DreamFragmentCleanClickListener(MainActivity.DreamFragment f) {
		fragment = f;
	}
	@Override
	public void onClick(View v) {
		fragment.onCleanButtonClicked();
	}
}
