/*
 * Keeps permanent ad-removal state in a private SharedPreferences file that holds an enable
 * counter and a removal flag. isPermanentRemovalActive can be called from any Context; each call
 * advances the counter, and it reports active only once the counter has passed three and the flag
 * is true. Opening this activity clears the flag and hides the player's ads view. The restore
 * handler sets the flag again, also hides the view, and shows a toast saying the change applies
 * after a restart. Preference writes run on new background threads, and the remaining handlers
 * open the donation and share screens, compose an email, or close the screen.
 */
package com.gallenex.quran.ergonomic.player;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

//---------------------------------------------------------------------------------
//          AdRemovalPermanentActivity
//---------------------------------------------------------------------------------
//1. DonateMain
//2. ShareNowActivity
//---------------------------------------------------------------------------------

public class AdRemovalPermanentActivity extends Activity{

	
	public static boolean removalEnabled = true;
	
	/**
	 * These keys and the file name are shared by every method here. Changing any of them orphans
	 * values already saved under the old string.
	 */
	private static String enableCountKey = "com.gallenex.quran.ergonomic.playerenable_count_key";
	private static String permanentRemovalKey = "com.gallenex.quran.ergonomic.playerpermanentremoval_key";
	private static String sharedPrefName = "com.gallenex.quran.ergonomic.playerpermanentremoval_sharedpref";

	
	/**
	 * Package-private, so other classes in this package can open the same preferences file.
	 */
	static String getSharedPrefName(){
		return sharedPrefName;
	}
	
	
	//------------------------------------------------------------------------------
	//       HELPERS
	//------------------------------------------------------------------------------
	private static void incrementEnableCount(final Context context, final int oldEnableCount)
	{
		new Thread(
                new Runnable() {
                    @Override
                    public void run() {
                    	SharedPreferences permanentRemovalPref;
                    	SharedPreferences.Editor prefEditor;
                    	permanentRemovalPref = context.getSharedPreferences(getSharedPrefName(), MODE_PRIVATE);
                    	prefEditor = permanentRemovalPref.edit();
                    	prefEditor.putInt(enableCountKey, oldEnableCount + 1);
                    	prefEditor.commit();
                    }
                }
            ).start();
	}
	
	
	/**
	 * The counter defaults to 1 when absent and is bumped on each call until it exceeds 3, then
	 * stays put. Trace, assuming each write lands before the next call: calls see 1, 2 and 3,
	 * store 2, 3 and 4, and return false. The fourth call sees 4, writes nothing, and returns the
	 * stored flag, which defaults to true when unset.
	 */
	public static boolean isPermanentRemovalActive(Context context)
	{
		boolean enableCountcrossedLimit = false;
		
		SharedPreferences permanentRemovalPref = context.getSharedPreferences(getSharedPrefName(), MODE_PRIVATE);
    	int oldEnableCount = permanentRemovalPref.getInt(enableCountKey, 1);
		
		if(oldEnableCount > 3){
			enableCountcrossedLimit = true;
		}
		else{
			incrementEnableCount(context, oldEnableCount);
		}
		
		if(enableCountcrossedLimit && permanentRemovalPref.getBoolean(permanentRemovalKey, true)){
			return true;
		}
		else{
			return false;
		}
	}
	//------------------------------------------------------------------------------
	//       HELPERS
	//------------------------------------------------------------------------------
	
	
	
	//---------------------------------------------------------------------------------
	//    METHODS  - CLICK HANDLERS
	//---------------------------------------------------------------------------------
	private void resetPermanentRemoval()
	{
		// PlayerActivity.instance must already be set, otherwise this throws NullPointerException.
		// Because onCreate calls this method, the view change runs on the main thread.
		PlayerActivity.instance.adsView.setVisibility(View.GONE);
		
		new Thread(
                new Runnable() {
                    @Override
                    public void run() {
                    	SharedPreferences permanentRemovalPref;
                    	SharedPreferences.Editor prefEditor;
                    	// The unqualified getSharedPreferences here is the activity's own method,
                    	// reached from the anonymous Runnable through the enclosing instance.
                    	permanentRemovalPref = getSharedPreferences(getSharedPrefName(), MODE_PRIVATE);
                    	prefEditor = permanentRemovalPref.edit();
                    	
                    	// Once false is stored, isPermanentRemovalActive returns false until
                    	// restoreAds writes true.
                    	prefEditor.putBoolean(permanentRemovalKey, false);
                    	prefEditor.commit();
                    }
                }
            ).start();
	}
	
	
	private void restoreAds()
	{
		PlayerActivity.instance.adsView.setVisibility(View.GONE);
		
		new Thread(
                new Runnable() {
                    @Override
                    public void run() {
                    	SharedPreferences permanentRemovalPref;
                    	SharedPreferences.Editor prefEditor;
                    	permanentRemovalPref = getSharedPreferences(getSharedPrefName(), MODE_PRIVATE);
                    	prefEditor = permanentRemovalPref.edit();
                    	
                    	// Storing true again lets isPermanentRemovalActive report active, provided
                    	// the counter has already passed three.
                    	prefEditor.putBoolean(permanentRemovalKey, true);
                    	prefEditor.commit();

                    	// Toast Only Works On UI Thread... (Not On Background Threads..)
                    	runOnUiThread(
                				new Runnable() {public void run() {
                			Toast.makeText(AdRemovalPermanentActivity.this, "Ads have been restored...!" + "\nThe settings will take effect during next restart.", Toast.LENGTH_LONG).show();
                				}}
                			);
                    }
                }
            ).start();
	}
	
	
	
	public void restoreButtonClicked(View v)
	{
		restoreAds();
	}
	
	public void donateButtonClicked(View v)
	{
		startActivity(new Intent(AdRemovalPermanentActivity.this, DonateMain.class));
	}
	
	
	public void shareNowButtonClicked(View v)
	{
		startActivity(new Intent(AdRemovalPermanentActivity.this, ShareNowActivity.class));
	}
	
	
	public void emailNowButtonClicked(View v)
	{
		Intent email = new Intent(android.content.Intent.ACTION_SEND);
		email.setType("plain/text");
		email.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] { "contact@mailbox.example" });
		email.putExtra(android.content.Intent.EXTRA_SUBJECT, "Permission to use 'Permanent-Ads-Removal' feature");
		email.putExtra(android.content.Intent.EXTRA_TEXT, "Assalamu Alaikum WaRahmatullahi WaBarakatuh," +
				"\n\n" +
				"Dear Karim..\n\n" +
				"I am <EnterYourName>\n\n" +
				"from <EnterYourPresentCountry>,\n\n" +
				" <EnterYourPresentState>,\n\n" +
				" <EnterYourPresentStreet>\n\n" +
				"<EnterYourPresentHomeTown>\n\n" +
				"would like to use the 'Permanent-Ads-Removal' feature of the Quran Player but " +
				"I cannot afford to support the Quran Player with any other methods.\n\n" +
				"Please permit me to use this feature.\n\n\n\n" +
				"<EnterAnyAdditionalMessagesHere>\n\n\n"
				);
		startActivity(Intent.createChooser(email, "Mail to Developer"));
	}
	
	
	public void okButtonClicked(View v)
	{
		finish();
	}
	//---------------------------------------------------------------------------------
	//    METHODS - CLICK HANDLERS
	//---------------------------------------------------------------------------------
	
	
	
	
	
	
	//----------------------------------------------------------------------------------
	//       LIFECYCLE HANDLERS
	//----------------------------------------------------------------------------------
	@Override
	public void onCreate(Bundle savedInstanceState){
		Log.e("AdRemovalMainActivity: ", "onCreate()");
		super.onCreate(savedInstanceState);

		setContentView(R.layout.adremoval_permanent);

		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
		{
			getActionBar().setBackgroundDrawable(getResources().getDrawable(R.drawable.bg_blue));
		}
		
		// Below Gingerbread the wallet donation button on this screen is disabled.
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD){
			((Button)findViewById(R.id.donate_wallet_button)).setEnabled(false);
		}
		
		// Runs on every creation, including recreation after rotation, so merely opening this
		// screen clears the removal flag.
		resetPermanentRemoval();
	}
	
	
	@Override
    public void onDestroy(){
	    super.onDestroy();
	}
	
	
	@Override
	public void onPause(){
		super.onPause();
	}
}
