/*
 * Tests the word search: full-text results reached through ACTION_SEARCH intents, type-ahead
 * suggestions served by SmorfiaProvider under the smorfiafree3 authority, and the provider's
 * refusal of anything it does not serve. search() hands a query to the running activity through
 * newIntent and returns the result list of the section shown. row() reads the definition text of
 * one row. Results come from the dictionary that Screens.main loads before each test.
 */
package it.alex.smorfiafree;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.SearchManager;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class SearchTest {
	/**
	 * The suggestion URI; the typed text is appended to it as the last path segment.
	 */
	private static final Uri SUGGEST = Uri.parse("content://smorfiafree3/" + SearchManager.SUGGEST_URI_PATH_QUERY);
	private ActivityController<MainActivity> c;
	private ContentResolver resolver;

	@Before
	public void setUp() throws Exception {
		c = Screens.main();
		resolver = c.get().getContentResolver();
	}

	private ListView search(String query) {
		Intent search = new Intent(Intent.ACTION_SEARCH);
		search.putExtra(SearchManager.QUERY, query);
		c.newIntent(search);
		ShadowLooper.idleMainLooper();
		return (ListView) Screens.shown(c.get()).getView().findViewById(R.id.list);
	}

	private String row(ListView list, int position) {
		return ((TextView) list.getAdapter().getView(position, null, list).findViewById(R.id.definition)).getText().toString();
	}

	@Test
	public void textSearchListsTheMatchingWords() {
		ListView list = search("gatto");
		assertEquals("Risultati per \"gatto\"", ((TextView) Screens.shown(c.get()).getView().findViewById(R.id.textField)).getText().toString());
		// "gatto" matches two words, with GATTO NERO at row 1; clicking that row starts the detail
		// with the word and its number as extras.
		assertEquals(2, list.getAdapter().getCount());
		assertEquals("GATTO NERO", row(list, 1));
		list.performItemClick(null, 1, 1);
		Intent detail = shadowOf(c.get()).getNextStartedActivity();
		assertEquals("GATTO NERO", detail.getStringExtra("definition"));
		assertEquals("3", detail.getStringExtra("number"));
	}

	@Test
	public void emptyQueryGivesAnInertSuggestionAndAnUnknownWordTheFeedbackRow() {
		ListView list = search("");
		assertEquals(1, list.getAdapter().getCount());
		// An empty query gets a single row, the uppercased search hint, and clicking it starts
		// nothing.
		assertEquals(c.get().getString(R.string.search_suggestion).toUpperCase(), row(list, 0));
		list.performItemClick(null, 0, 0);
		assertNull(shadowOf(c.get()).getNextStartedActivity());

		list = search("xyzzy");
		// A word with no match gets the uppercased feedback row; its click starts a chooser
		// wrapping a mailto intent whose body is the query.
		assertEquals(c.get().getString(R.string.send_feedback).toUpperCase(), row(list, 0));
		list.performItemClick(null, 0, 0);
		Intent mail = shadowOf(c.get()).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("mailto:sviluppatore@example.com?subject=Smorfia%20-%20segnalazione&body=xyzzy", mail.getDataString());
	}

	@Test
	public void suggestionsNeedThreeCharactersAndAPickOpensTheWordsDetail() {
		// "gat" yields three suggestions with LA GATTA first; each row's intent data equals its
		// _id, so a pick sends that id back as the view data.
		Cursor cursor = resolver.query(Uri.withAppendedPath(SUGGEST, "gat"), null, null, null, null);
		assertEquals(3, cursor.getCount());
		cursor.moveToFirst();
		assertEquals("LA GATTA", cursor.getString(cursor.getColumnIndex(SearchManager.SUGGEST_COLUMN_TEXT_1)));
		String id = cursor.getString(cursor.getColumnIndex(SearchManager.SUGGEST_COLUMN_INTENT_DATA));
		assertEquals(id, cursor.getString(cursor.getColumnIndex("_id")));
		// Two characters, or no text at all, give an empty cursor rather than an error.
		assertEquals(0, resolver.query(Uri.withAppendedPath(SUGGEST, "ga"), null, null, null, null).getCount());
		assertEquals(0, resolver.query(SUGGEST, null, null, null, null).getCount());

		// Viewing the suggestion's id opens that word's detail. A one-digit number is padded with
		// two spaces on each side, while a two-digit number gets one space on each side.
		c.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(id)));
		ShadowLooper.idleMainLooper();
		MainActivity.DetailFragment detail = (MainActivity.DetailFragment) c.get().getSupportFragmentManager().findFragmentByTag("DetailFragment");
		assertEquals("LA GATTA", ((TextView) detail.getView().findViewById(R.id.definition)).getText().toString());
		assertEquals("  3  ", ((TextView) detail.getView().findViewById(R.id.number)).getText().toString());
	}

	/**
	 * Passes only if call throws an instance of kind; fail() raises an AssertionError, which is
	 * not an Exception, so a call that returns normally is reported rather than caught.
	 */
	private void refused(Class<? extends Exception> kind, Runnable call) {
		try {
			call.run();
			fail();
		} catch (Exception e) {
			assertTrue(e.toString(), kind.isInstance(e));
		}
	}

	@Test
	public void providerRefusesSelectionSortOrderUnknownUrisAndWrites() {
		// The provider is constructed directly rather than reached through the resolver, so each
		// call below must reject its arguments on its own.
		final SmorfiaProvider provider = new SmorfiaProvider();
		final Uri gat = Uri.withAppendedPath(SUGGEST, "gat");
		final Uri unknown = Uri.parse("content://smorfiafree3/other");
		refused(IllegalArgumentException.class, new Runnable() { public void run() { provider.query(gat, null, "a=?", null, null); } });
		refused(IllegalArgumentException.class, new Runnable() { public void run() { provider.query(gat, null, null, new String[] { "a" }, null); } });
		refused(IllegalArgumentException.class, new Runnable() { public void run() { provider.query(gat, null, null, null, "_id"); } });
		refused(IllegalArgumentException.class, new Runnable() { public void run() { provider.query(unknown, null, null, null, null); } });
		refused(IllegalArgumentException.class, new Runnable() { public void run() { provider.getType(unknown); } });
		refused(UnsupportedOperationException.class, new Runnable() { public void run() { provider.insert(gat, null); } });
		refused(UnsupportedOperationException.class, new Runnable() { public void run() { provider.update(gat, null, null, null); } });
		refused(UnsupportedOperationException.class, new Runnable() { public void run() { provider.delete(gat, null, null); } });
		// The suggest path answers with the directory type, and the shortcut path with the
		// single-item type.
		assertEquals("vnd.android.cursor.dir/vnd.android.search.suggest", provider.getType(gat));
		assertEquals("vnd.android.cursor.item/vnd.android.search.suggest",
				provider.getType(Uri.parse("content://smorfiafree3/" + SearchManager.SUGGEST_URI_PATH_SHORTCUT)));
	}
}
