/*
 * Main tabbed activity: sets up sound, preferences, the Logic instance and the UI, then forwards
 * lifecycle, menu, click, tab and activity-result events to them. A full wake lock is taken in
 * onResume and released in onPause. Back moves the task behind others instead of closing it, while
 * the quit menu item finishes and kills the process. Each onStart checks the external-storage
 * write permission and requests it when missing.
 */
package com.zenrevia.ui;

import android.Manifest;
import android.app.TabActivity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.PowerManager;
import android.support.v4.app.ActivityCompat;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TabHost;

import com.zenrevia.App;
import com.zenrevia.R;
import com.zenrevia.logic.Logic;
import com.zenrevia.logic.PreferenceReader;
import com.zenrevia.logic.common.CustomExceptionHandler;
import com.zenrevia.logic.common.MemStats;
import com.zenrevia.logic.common.SoundUtils;

public class ZenreVia extends TabActivity implements TabHost.OnTabChangeListener { 
	private static final String TAG = "Zenrevia";
	private Logic logic;
	private UI ui;
	/**
	 * Created in onCreate; acquire in onResume and release in onPause must stay paired, since wake
	 * locks are reference-counted by default.
	 */
	private PowerManager.WakeLock wl;
	private PowerManager pm;
	/**
	 * Request code for the preferences screen; its result triggers a units refresh in
	 * onActivityResult.
	 */
	private static final int PreferencesRequestCode = 1;
	
	
	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle icicle) {
		Log.v("ZenreVia", "create");
		
		super.onCreate(icicle);

		SoundUtils.Initialize(getBaseContext(), getApplicationContext());
		
        if (App.isSettingsTabEnabled()) {
        	MemStats.current = new MemStats(this);
        }
        // The layout is set before UI is built from this activity.
        setContentView(R.layout.main);
		// Assigned to the static field before Logic and UI are constructed, so it is already in
		// place while they are built.
		PreferenceReader.instance = new PreferenceReader(getBaseContext());
		logic = new Logic(this);
		// Started here and torn down through destroy() in onDestroy.
		logic.start();

		// get ui
		ui = new UI(this, logic);
		ui.showCalibrateMessage();
        
		//keep screen on
		pm = (PowerManager)getSystemService(Context.POWER_SERVICE);
		wl = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK, "Lock");
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result;
		
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Back keeps the activity alive in the background; returning false reports the key as
			// not handled.
			moveTaskToBack(true);
			result = false;
		} else {
			result = super.onKeyDown(keyCode, event);
		}
				
		return result;
	}

	@Override
	protected void onStart() {
		super.onStart();
		// The return value is unused; the call matters only for requesting the permission when it
		// is missing.
		isStoragePermissionGranted();
	}
	
	@Override
	protected void onDestroy() {
		Log.v("ZenreVia", "destroy");
		
		super.onDestroy();

		// Logic is torn down before UI; both fields are nulled so this activity holds no further
		// reference to them.
		logic.destroy();
		logic = null;

		ui.destroy();
		ui = null;

		// Only a hint to the VM; the same call follows onResume and onPause.
		System.gc();
	}

	@Override
	protected void onResume() {
		Log.v("ZenreVia", "resume");
		
		super.onResume();
		
		ui.resume();
		
		wl.acquire();
		
		System.gc();
	}

	@Override
	protected void onStop() {
		Log.v("ZenreVia", "stop");
		super.onStop();
	}

	@Override
	protected void onPause() {
		super.onPause();
		
		ui.pause();
		
		wl.release();
		
		System.gc();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		// The UI sees every result first, whatever the request code.
		ui.onActivityResult(requestCode, resultCode, data);
		
		// A result for request code 123 closes this activity.
		if (requestCode == 123) {
			finish();
		}
		else if (requestCode == PreferencesRequestCode) {
			// Preferences may have changed the display units, so the UI is told to reformat.
			ui.onUnitsChanged();
		}
	}
	
   	@Override
   	public boolean onCreateOptionsMenu(Menu menu){ 
   		getMenuInflater().inflate(R.menu.menu, menu); 
	  
       	// Returning true makes the inflated menu visible.
       	return true; 
   	}
   	
   	@Override
	public boolean onOptionsItemSelected(MenuItem item){
  		switch(item.getItemId()){
  			case R.id.help:
  				showHelp();
  				break;
  			case R.id.preferences: 
	  			showPreferences();
  				break;
  			case R.id.privacy:
  				showPrivacy();
  				break;
	        case R.id.quit:
	        	this.finish();
	        	// finish() alone would leave the process running; killProcess ends it at once.
	        	suicide();
	        	break;
  		}
       	// The superclass is called for every item, handled or not.
       	return super.onOptionsItemSelected(item);
   	}
   	
   	public void onRadioButtonClicked(View view) {
   		ui.onRadioButtonClicked(view);
   	}
   	
    public void onButtonClicked(View view) {
   		ui.onButtonClicked(view);
   	}
    
    void clear() {
    	logic.clear();
		ui.clear();
    }

	void showPreferences(){
        startActivityForResult(new Intent(getBaseContext(), AppPreferences.class), PreferencesRequestCode);
	}
	
	void showHelp() {
		startActivity(new Intent(getBaseContext(), HelpActivity.class));
	}
	
	void showPrivacy() {
		startActivity(new Intent(getBaseContext(), PrivacyActivity.class));
	}

	
	@Override
	public void onTabChanged(String tabId) {
		ui.onTabChanged(tabId);
	}
	
	/**
	 * Installs one CustomExceptionHandler, given a "zenrevia" directory under external storage and
	 * an upload address, as both the process-wide default and the current thread's handler.
	 */
	void setHandler() {
		CustomExceptionHandler handler =
				new CustomExceptionHandler(
						Environment.getExternalStorageDirectory().getPath()
						+ "/zenrevia"
						, "http://crash-reports.example/errors/upload.php");
		
		Thread.setDefaultUncaughtExceptionHandler(handler);
		
		// A thread's own handler takes precedence over the default, so this thread is covered even
		// if the default is replaced later.
		Thread.currentThread().setUncaughtExceptionHandler(handler);
	}
	private void initializeAdMob() {
	}

	void suicide()
	{
		android.os.Process.killProcess(android.os.Process.myPid());
	}

	public  boolean isStoragePermissionGranted() {

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
					== PackageManager.PERMISSION_GRANTED) {
				Log.v(TAG,"Permission is granted");
				return true;
			} else {

				Log.v(TAG,"Permission is revoked");
				// Request code 1 equals PreferencesRequestCode, but the answer arrives in
				// onRequestPermissionsResult rather than onActivityResult, so the two do not
				// collide.
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
				return false;
			}
		}
		else { //permission is automatically granted on sdk<23 upon installation
			Log.v(TAG,"Permission is granted");
			return true;
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// Only the first result is checked, matching the single permission requested; the outcome
		// is logged and nothing else changes.
		if(grantResults.length>0 && grantResults[0]==PackageManager.PERMISSION_GRANTED){
			Log.v(TAG, "Permission: "+permissions[0]+ "was "+grantResults[0]);
		}
	}
	

}
