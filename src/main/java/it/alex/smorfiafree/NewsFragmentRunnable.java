package it.alex.smorfiafree;

class NewsFragmentRunnable implements Runnable {
	final MainActivity.NewsFragment fragment;
	NewsFragmentRunnable(MainActivity.NewsFragment f) {
		fragment = f;
	}
	@Override
	public void run() {
		// A new task each run, since an AsyncTask executes only once.
		fragment.retrieveFeedTask = fragment.new RetrieveFeedTask();
		fragment.retrieveFeedTask.execute();
	}
}
