/*
 * Forwards each click on its view to the dream fragment's submit handler and does nothing else.
 */
package it.alex.smorfiafree;

import android.view.View;

class DreamFragmentSubmitClickListener implements View.OnClickListener {
	final MainActivity.DreamFragment fragment;

	DreamFragmentSubmitClickListener(MainActivity.DreamFragment f) {
		fragment = f;
	}

	@Override
	public void onClick(View v) {
		fragment.onSubmitButtonClicked();
	}
}
