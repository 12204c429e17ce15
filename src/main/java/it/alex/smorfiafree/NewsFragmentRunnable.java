package it.alex.smorfiafree;

class NewsFragmentRunnable implements Runnable {
	final MainActivity.NewsFragment fragment;
	NewsFragmentRunnable(MainActivity.NewsFragment f) {
		fragment = f;
	}
	@Override
	public void run() {
		// A new task each run, since an AsyncTask executes only once. The one before is cancelled,
		// since leaving the screen cancels only the newest.
		if (fragment.retrieveFeedTask != null)
			fragment.retrieveFeedTask.cancel(true);
		fragment.retrieveFeedTask = fragment.new RetrieveFeedTask();
		fragment.retrieveFeedTask.execute();
	}
}
