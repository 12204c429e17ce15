/*
 * Closes the dialog when its button is pressed and leaves the saved definitions as they are.
 */
package it.alex.smorfiafree;

import android.content.DialogInterface;

class SavedDefinitionsFragmentDismissListener implements DialogInterface.OnClickListener {
	final MainActivity.SavedDefinitionsFragment fragment;
	SavedDefinitionsFragmentDismissListener(MainActivity.SavedDefinitionsFragment f) {
		fragment = f;
	}
	@Override
	public void onClick(DialogInterface dialog, int id) {
		dialog.dismiss();
	}
}
