/*
 * Clears all saved definitions when the dialog's confirm button is pressed, reloads the fragment's
 * list, binds a new WordAdapter as both adapter and item click listener, then shows a toast.
 */
package it.alex.smorfiafree;

import android.content.DialogInterface;
import android.widget.Toast;

class SavedDefinitionsFragmentConfirmListener implements DialogInterface.OnClickListener {
	final MainActivity.SavedDefinitionsFragment fragment;
	SavedDefinitionsFragmentConfirmListener(MainActivity.SavedDefinitionsFragment f) {
		fragment = f;
	}
	@Override
	public void onClick(DialogInterface dialog, int id) {
		SmorfiaApplication smorfiaapp = (SmorfiaApplication) fragment.getActivity().getApplication();
		smorfiaapp.clearSavedDefinitions();
		// The list is reloaded after the clear, so the new adapter shows the emptied set.
		fragment.loadList();
		MainActivity.SavedDefinitionsFragment.WordAdapter wordAdapter = fragment.new WordAdapter(fragment.getActivity(), fragment.list);
		fragment.mList.setAdapter(wordAdapter);
		fragment.mList.setOnItemClickListener(wordAdapter);
		Toast.makeText(fragment.getActivity(), fragment.getString(R.string.definitions_deleted), Toast.LENGTH_LONG).show();
	}
}
