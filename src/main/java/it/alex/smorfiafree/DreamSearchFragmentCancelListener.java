/*
 * When the dialog is cancelled, asks any existing search task to stop without interrupting it,
 * then goes back in the activity.
 */
package it.alex.smorfiafree;

import android.content.DialogInterface;

class DreamSearchFragmentCancelListener implements DialogInterface.OnCancelListener {
	final MainActivity.DreamSearchFragment fragment;
	DreamSearchFragmentCancelListener(MainActivity.DreamSearchFragment f) {
		fragment = f;
	}
	public void onCancel(DialogInterface dialog) {
		if (fragment.searchTask != null) fragment.searchTask.cancel(false);
		fragment.getActivity().onBackPressed();
	}
}
