/*
 * Hides the soft keyboard for the view's window when that view loses focus, using the input method
 * service of the fragment's activity; gaining focus does nothing.
 */
package it.alex.smorfiafree;

import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

class DreamFragmentFocusChangeListener implements View.OnFocusChangeListener {
	final MainActivity.DreamFragment fragment;

	DreamFragmentFocusChangeListener(MainActivity.DreamFragment f) {
		fragment = f;
	}

	public void onFocusChange(View v, boolean hasFocus) {
		if (!hasFocus) {
			InputMethodManager mgr =
					(InputMethodManager) fragment.getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
			mgr.hideSoftInputFromWindow(v.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
		}
	}
}
