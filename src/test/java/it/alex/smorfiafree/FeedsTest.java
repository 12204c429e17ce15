/*
 * Robolectric tests for the News and Events sections, which fetch from FeedServer and list the
 * results. Each test resets MainActivity's static news and events caches and builds a fresh
 * activity. The server is started only when a test needs a reachable host, so missing-connection
 * cases run with it down. rows() drives the main looper until the swipe-refresh spinner stops,
 * then reads every list row as text. firstRowStartsADreamSearch checks that a row click starts a
 * search carrying the row's cleaned text.
 */
package it.alex.smorfiafree;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.AsyncTask;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.view.menu.MenuBuilder;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import standin.FeedServer;

@RunWith(RobolectricTestRunner.class)
public class FeedsTest {
	private final FeedServer server = new FeedServer();
	/**
	 * Set by start() so that tearDown stops only a server that was actually started.
	 */
	private boolean started;
	private MainActivity main;

	@Before
	public void setUp() throws Exception {
		// Both lists are static and outlive the activity, so without this reset titles cached by
		// an earlier test would be shown instead of fetched.
		MainActivity.news = new ArrayList<String>();
		MainActivity.events = new ArrayList<String>();
		main = Screens.main().get();
	}

	@After
	public void tearDown() {
		if (started)
			server.stop();
	}

	private void start() throws Exception {
		server.start();
		started = true;
	}

	private static String feed(String... titles) {
		StringBuilder xml = new StringBuilder("<?xml version=\"1.0\"?><rss><channel><title>Prima pagina</title>");
		for (String title : titles)
			xml.append("<item><title>").append(title).append("</title><link>http://example.com</link></item>");
		return xml.append("</channel></rss>").toString();
	}

	/** Waits out the second before the fetch and the fetch itself, then reads the rows. */
	private List<String> rows() throws InterruptedException {
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		SwipeRefreshLayout swipe = (SwipeRefreshLayout) Screens.shown(main).getView().findViewById(R.id.swipe_refresh_widget);
		// The fetch runs off the main thread, so the test sleeps briefly and drains the looper
		// until the spinner stops.
		while (swipe.isRefreshing()) {
			Thread.sleep(10);
			ShadowLooper.idleMainLooper();
		}
		ListView list = (ListView) swipe.findViewById(R.id.list);
		ListAdapter adapter = list.getAdapter();
		List<String> rows = new ArrayList<String>();
		// A null adapter, as before any result has arrived, yields an empty list instead of
		// failing.
		for (int i = 0; adapter != null && i < adapter.getCount(); i++)
			rows.add(((TextView) adapter.getView(i, null, list)).getText().toString());
		return rows;
	}

	private void firstRowStartsADreamSearch(String dream) {
		ListView list = (ListView) Screens.shown(main).getView().findViewById(R.id.list);
		list.performItemClick(null, 0, 0);
		assertEquals(dream, shadowOf(main).getNextStartedActivity().getStringExtra("dream"));
	}

	@Test
	public void newsListsTheItemTitlesCachedForTheProcessAndRefreshed() throws Exception {
		server.putFeed("/RSS_PrimaPagina.xml", feed("Gatto nero in casa", "Pane e vino"));
		start();
		Screens.select(main, 2);
		assertEquals(Arrays.asList("Gatto nero in casa", "Pane e vino"), rows());
		// The feed changes, but the next two selections must still show the old titles because the
		// first result is kept for the process; only the refresh menu item fetches again.
		server.putFeed("/RSS_PrimaPagina.xml", feed(" Paura del buio "));
		Screens.select(main, 0);
		Fragment news = Screens.select(main, 2);
		assertEquals(Arrays.asList("Gatto nero in casa", "Pane e vino"), rows());
		MenuBuilder menu = new MenuBuilder(main);
		news.onCreateOptionsMenu(menu, main.getMenuInflater());
		news.onOptionsItemSelected(menu.findItem(R.id.action_news_refresh));
		assertEquals(Arrays.asList(" Paura del buio "), rows());
		// The row keeps the title's spaces, but the search extra is trimmed, so " Paura del buio "
		// becomes "Paura del buio".
		firstRowStartsADreamSearch("Paura del buio");
	}

	@Test
	public void newsToastsAMissingConnectionAndABrokenFeed() throws Exception {
		Screens.select(main, 2);
		// The server is not started yet, so this first fetch fails and leaves the
		// connection-not-found toast.
		rows();
		assertEquals(main.getString(R.string.connection_not_found), ShadowToast.getTextOfLatestToast());
		// A truncated document makes the fetch connect but fail to parse, which must give the
		// retrieval-error toast instead.
		server.putFeed("/RSS_PrimaPagina.xml", "<rss><channel><item><title>Gatto</title></chan");
		start();
		((MainActivity.NewsFragment) Screens.shown(main)).onRefresh();
		rows();
		assertEquals(main.getString(R.string.error_retriving_data), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void eventsListTodaysEventsNewestFirstAndALineStartsADreamSearch() throws Exception {
		// The page mixes links, piped links, italics, quotes, comments, subscripts, templates and
		// refs under the Eventi heading; the unclosed link line and everything under Nati must
		// yield no rows.
		server.putPage(FeedServer.todayTitle(), "Testo iniziale\n== Eventi ==\nElenco:\n"
				+ "* [[1431]] - [[Giovanna d'Arco|La pulzella]] ''processata''\n"
				+ "* [[1492]] - la nave \"Pinta\" <!--avvistata--> H<sub>2</sub>O\n"
				+ "* 1815\n**primo\n**{{lang|it|secondo}}<ref>nota [[x]]</ref>\n"
				+ "* [[1900 - senza fine\n"
				+ "== Nati ==\n* 1901 - Nessuno\n");
		start();
		Screens.select(main, 3);
		// A piped link keeps only its label and markup and quotes are dropped, while a comment's
		// inner text stays. A bullet with sub-bullets gives one row per sub-bullet, joined to the
		// year with an en dash. Rows run newest first: 1815's two rows reversed, then 1492, then
		// 1431.
		assertEquals(Arrays.asList("1815 \u2013 secondo", "1815 \u2013 primo", "1492 - la nave Pinta avvistata H2O",
				"1431 - La pulzella processata"), rows());
		firstRowStartsADreamSearch("1815 \u2013 secondo");
	}

	@Test
	public void eventsToastAMissingPageAndListNothingForASectionWithoutBullets() throws Exception {
		// No page is put on the server, so the fetch ends with an empty list and the
		// retrieval-error toast.
		start();
		Screens.select(main, 3);
		assertEquals(new ArrayList<String>(), rows());
		assertEquals(main.getString(R.string.error_retriving_data), ShadowToast.getTextOfLatestToast());
		ShadowToast.reset();
		// A section with text but no bullets is a valid empty result, giving no rows and no toast
		// at all.
		server.putPage(FeedServer.todayTitle(), "== Eventi ==\nNessun evento noto.\n");
		((MainActivity.EventsFragment) Screens.shown(main)).onRefresh();
		assertEquals(new ArrayList<String>(), rows());
		assertNull(ShadowToast.getLatestToast());
	}

	@Test
	public void leavingNewsOrEventsWithinTheSecondStartsNoFetch() throws Exception {
		// Both fragments are selected and then Home within the one-second delay, so neither may
		// have started its task.
		MainActivity.NewsFragment news = (MainActivity.NewsFragment) Screens.select(main, 2);
		MainActivity.EventsFragment events = (MainActivity.EventsFragment) Screens.select(main, 3);
		Screens.select(main, 0);
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		assertNull(news.retrieveFeedTask);
		assertNull(events.retrieveFeedTask);
	}

	@Test
	public void leavingNewsAfterARefreshDuringASlowFetchEndsBothFetches() throws Exception {
		// accept() returns only once the first fetch has connected, which keeps that fetch blocked
		// until held is closed.
		ServerSocket slow = new ServerSocket(80, 50, InetAddress.getByName("127.0.0.1"));
		try {
			MainActivity.NewsFragment news = (MainActivity.NewsFragment) Screens.select(main, 2);
			ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
			AsyncTask<Void, Void, Void> first = news.retrieveFeedTask;
			Socket held = slow.accept();
			// A refresh during the held fetch starts a second task; leaving the section must
			// cancel the first as well, not only the newest.
			news.onRefresh();
			ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
			Screens.select(main, 0);
			// Closing the held socket lets the blocked read return, so the cancelled task can
			// reach FINISHED for the loop below.
			held.close();
			while (first.getStatus() != AsyncTask.Status.FINISHED) {
				Thread.sleep(10);
				ShadowLooper.idleMainLooper();
			}
			assertTrue(first.isCancelled());
		} finally {
			slow.close();
		}
	}
}
