/*
 * Shows a themed splash screen while a worker thread asks the application to load the dictionary,
 * then starts MainActivity and finishes. If MainActivity cannot be started, the splash stays and
 * its title shows the unlicensed text.
 */
package it.alex.smorfiafree;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

public class SplashActivity extends Activity {
	private TextView textTitle;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The theme is set before super.onCreate and setContentView so it applies to this window;
		// any other theme leaves the default.
		switch(((SmorfiaApplication)this.getApplication()).getPrefTheme()) {
		case R.style.SmorfiaThemeLight:
			super.setTheme(R.style.SmorfiaSplashLight);
			break;
		case R.style.SmorfiaThemeDark:
			super.setTheme(R.style.SmorfiaSplashDark);
			break;
		}
		super.onCreate(savedInstanceState);
	    setContentView(R.layout.activity_splash);
	    new Thread(new Runnable() {
	        public void run() {
	        	((SmorfiaApplication)getApplication()).loadSmorfiaDictionary();
	    		Intent i = new Intent(getApplicationContext(), MainActivity.class);
	    		try {
	    			startActivity(i);
	    			finish();
	    		} catch (final ActivityNotFoundException e) {
	    			// The title view may only be changed on the UI thread, so the update is posted
	    			// there from the worker thread.
	    			runOnUiThread(new Runnable() {
	    				public void run() {
	    					showUnlicensed();
	    				}
	    			});			
	    		}
	        }
	    }).start();
	}
	
	protected void showUnlicensed() {
		textTitle = (TextView) findViewById(R.id.textTitle);
		textTitle.setText(R.string.unlicensed);
	}
}
