/*
 * Answers the platform search box's suggestion queries from the shared dictionary. query accepts
 * only the suggestion and shortcut URI forms and rejects any selection, selection arguments or
 * sort order. For a suggestion, the last path segment is the query, and from 3 characters on each
 * getMatches result becomes one row: id, uppercased definition, and the id again as intent data.
 * onCreate asks the application to load the dictionary.
 */
package it.alex.smorfiafree;

import android.app.SearchManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.text.TextUtils;

import java.util.Locale;

public class SmorfiaProvider extends ContentProvider {
	public static String AUTHORITY = "smorfiafree3";

	private static final int MIN_SUGGESTION_LENGTH = 3;

	private static final int SEARCH_SUGGEST = 0;
	private static final int SHORTCUT_REFRESH = 1;

	/**
	 * Built once at class load from the value AUTHORITY has then.
	 */
	private static final UriMatcher sURIMatcher = buildUriMatcher();

	/**
	 * Column order must match the array built in columnValuesOfWord.
	 */
	private static final String[] COLUMNS = { "_id", // must include
														// this column
			SearchManager.SUGGEST_COLUMN_TEXT_1,
			SearchManager.SUGGEST_COLUMN_INTENT_DATA };

	/**
	 * Builds up a UriMatcher for search suggestion and shortcut refresh
	 * queries.
	 */
	private static UriMatcher buildUriMatcher() {
		UriMatcher matcher = new UriMatcher(UriMatcher.NO_MATCH);
		matcher.addURI(AUTHORITY, SearchManager.SUGGEST_URI_PATH_QUERY,
				SEARCH_SUGGEST);
		matcher.addURI(AUTHORITY, SearchManager.SUGGEST_URI_PATH_QUERY + "/*",
				SEARCH_SUGGEST);
		matcher.addURI(AUTHORITY,
				SearchManager.SUGGEST_URI_PATH_SHORTCUT, SHORTCUT_REFRESH);
		matcher.addURI(AUTHORITY, SearchManager.SUGGEST_URI_PATH_SHORTCUT
				+ "/*", SHORTCUT_REFRESH);
		return matcher;
	}

	@Override
	public boolean onCreate() {
		((SmorfiaApplication) getContext().getApplicationContext())
				.loadSmorfiaDictionary();
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {

		if (!TextUtils.isEmpty(selection)) {
			throw new IllegalArgumentException("selection not allowed for "
					+ uri);
		}
		if (selectionArgs != null && selectionArgs.length != 0) {
			throw new IllegalArgumentException(
					"selectionArgs not allowed for " + uri);
		}
		if (!TextUtils.isEmpty(sortOrder)) {
			throw new IllegalArgumentException("sortOrder not allowed for "
					+ uri);
		}

		switch (sURIMatcher.match(uri)) {
		case SEARCH_SUGGEST:
			String query = null;
			// When the URI has only the base suggestion path, query stays null and getSuggestions
			// treats it as empty.
			if (uri.getPathSegments().size() > 1) {
				// Lowercased here, and getMatches recapitalises it with firstUpper, so "GATTO" is
				// searched as "Gatto".
				query = uri.getLastPathSegment().toLowerCase(Locale.getDefault());
			}
			return getSuggestions(query, projection);
		case SHORTCUT_REFRESH:
			String shortcutId = null;
			if (uri.getPathSegments().size() > 1) {
				shortcutId = uri.getLastPathSegment();
			}
			return refreshShortcut(shortcutId, projection);
		default:
			throw new IllegalArgumentException("Unknown URL " + uri);
		}
	}

	private Cursor getSuggestions(String oldQuery, String[] projection) {
		final String query = (oldQuery == null ? "" : oldQuery.toLowerCase(Locale.getDefault()));
		final MatrixCursor cursor = new MatrixCursor(COLUMNS);
		// Shorter or empty queries return an empty cursor rather than null.
		if (query.length() >= MIN_SUGGESTION_LENGTH) {
			for (SmorfiaDictionary.Word word : ((SmorfiaApplication) getContext()
					.getApplicationContext()).getSmorfiaDictionary()
					.getMatches(query)) {
				cursor.addRow(columnValuesOfWord(oldQuery, word));
			}
		}
		return cursor;
	}

	private Object[] columnValuesOfWord(final String query,
			SmorfiaDictionary.Word word) {
		// The id serves as both row id and intent data, so the selected suggestion carries the
		// entry id.
		return new String[] {
				word.id + "",
				word.definition.toUpperCase(Locale.getDefault()),
				word.id + "" };
	}

	private Cursor refreshShortcut(final String shortcutId, String[] projection) {
		// Returns null for every shortcut id.
		return null;
	}

	@Override
	public String getType(Uri uri) {
		switch (sURIMatcher.match(uri)) {
		case SEARCH_SUGGEST:
			return SearchManager.SUGGEST_MIME_TYPE;

		case SHORTCUT_REFRESH:
			return SearchManager.SHORTCUT_MIME_TYPE;

		default:
			throw new IllegalArgumentException("Unknown URL " + uri);
		}
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		throw new UnsupportedOperationException();
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		throw new UnsupportedOperationException();
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection,
			String[] selectionArgs) {
		throw new UnsupportedOperationException();
	}
}
