/*
 * Starts a number search when a list row is tapped: reads the row's NUMBER entry, trims it, and
 * starts MainActivity with NUMBER_SEARCH_ACTION and the number as intent data.
 */
package it.alex.smorfiafree;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.AdapterView;

import java.util.HashMap;

class NumbersFragmentItemClickListener implements AdapterView.OnItemClickListener {
	final MainActivity.NumbersFragment fragment;

	NumbersFragmentItemClickListener(MainActivity.NumbersFragment f) {
		fragment = f;
	}

	@SuppressWarnings("unchecked")
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Each row item must be a String map that holds a NUMBER key.
		final HashMap<String, String> entity = (HashMap<String, String>) parent.getItemAtPosition(position);
		String numero = entity.get("NUMBER").trim();

		Intent i = new Intent(fragment.getActivity().getApplicationContext(), MainActivity.class);
		i.setAction(SmorfiaApplication.NUMBER_SEARCH_ACTION);
		i.setData(Uri.parse(numero));
		fragment.startActivity(i);
	}

}
