/*
 * Shows the drawer's section titles in a list and turns a tap into a call on the host activity,
 * closing the drawer first. The host must implement NavigationDrawerCallbacks, because onAttach
 * casts to it. The host must call setUp before the drawer can be closed or queried; until then
 * selectItem only reports the position and isDrawerOpen answers false. On first creation, position
 * 0 is reported before any view exists.
 */
package it.alex.smorfiafree;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * The navigation drawer: a list of drawer_titles_array. A pick closes the drawer and hands the
 * 0-based position to the activity.
 */
public class NavigationDrawerFragment extends Fragment {

	/**
	 * The host activity must implement this, since onAttach casts the activity to it and a host
	 * that does not would throw ClassCastException there.
	 */
	public static interface NavigationDrawerCallbacks {
		void onNavigationDrawerItemSelected(int position);
	}

	private NavigationDrawerCallbacks mCallbacks;
	/**
	 * This field and mFragmentContainerView stay null until setUp runs, which is why selectItem
	 * and isDrawerOpen test mDrawerLayout first.
	 */
	private DrawerLayout mDrawerLayout;
	private View mFragmentContainerView;

	public NavigationDrawerFragment() {
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		mCallbacks = (NavigationDrawerCallbacks) activity;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Only the first creation opens Home; a restored activity keeps its own fragments.
		if (savedInstanceState == null)
			selectItem(0);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The layout's root is the ListView itself, so the inflated view is cast directly;
		// attachToRoot is false because the fragment manager adds the view.
		ListView drawerListView = (ListView) inflater.inflate(R.layout.fragment_navigation_drawer, container, false);
		drawerListView.setAdapter(new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1, android.R.id.text1,
				getResources().getStringArray(R.array.drawer_titles_array)));
		drawerListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				selectItem(position);
			}
		});
		return drawerListView;
	}

	public void setUp(int fragmentId, DrawerLayout drawerLayout) {
		// Looks the view up by id in the activity, so this must run after the activity has set its
		// content view.
		mFragmentContainerView = getActivity().findViewById(fragmentId);
		mDrawerLayout = drawerLayout;
	}

	public boolean isDrawerOpen() {
		return mDrawerLayout != null && mDrawerLayout.isDrawerOpen(mFragmentContainerView);
	}

	private void selectItem(int position) {
		// The drawer is closed before the host is told, so a new section never appears behind an
		// open drawer.
		if (mDrawerLayout != null)
			mDrawerLayout.closeDrawer(mFragmentContainerView);
		if (mCallbacks != null)
			mCallbacks.onNavigationDrawerItemSelected(position);
	}
}
