/*
 * Forwards each click on its view to the dream fragment's voice handler and does nothing else.
 */
package it.alex.smorfiafree;

import android.view.View;

class DreamFragmentVoiceClickListener implements View.OnClickListener {
	final MainActivity.DreamFragment fragment;

	DreamFragmentVoiceClickListener(MainActivity.DreamFragment f) {
		fragment = f;
	}

	@Override
	public void onClick(View v) {
		fragment.onVoiceButtonClicked();
	}
}
