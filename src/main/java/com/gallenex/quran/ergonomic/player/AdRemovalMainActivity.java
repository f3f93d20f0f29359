/*
 * Lets the user choose temporary or permanent ad removal with two radio buttons, then opens the
 * matching screen when Proceed is pressed. The radio handler records the choice in
 * permanentRemovalSelected and the proceed handler reads it. Because the field starts false,
 * pressing Proceed with nothing selected opens the temporary screen. Checking permanent also pops
 * a dialog that cannot be cancelled, whose buttons lead to the donation or share screens. Other
 * handlers open those screens directly, compose a prefilled email, or close the activity.
 */
package com.gallenex.quran.ergonomic.player;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.RadioButton;

//---------------------------------------------------------------------------------
//          AdRemovalMainActivity
//---------------------------------------------------------------------------------
//1. AdRemovalTemporaryActivity (From Temporary Selection)
//2. AdRemovalPermanentActivity (From Permanent Selection) --> After the Dialog Pops Up,
//	 > DonateMain
//	 > ShareNowActivity
//---------------------------------------------------------------------------------

public class AdRemovalMainActivity extends Activity{

	/**
	 * True from the moment the permanent radio is checked until temporary is checked. It is not
	 * saved in instance state, so recreating the activity resets it to false.
	 */
	private boolean permanentRemovalSelected = false;
	

	/**
	 * setCancelable(false) means back presses and outside touches cannot dismiss the dialog. The
	 * negative button has a null listener and only closes it. The positive and neutral buttons
	 * reuse the click handlers and pass null as the View, which those handlers never read.
	 */
	private void showSupportDialog()
	{
		new AlertDialog.Builder(AdRemovalMainActivity.this).setTitle(getString(R.string.app_name))
        .setMessage("Please support the Quran Multi Player by following the included instruction.\n\nMay Allah Bless You\n")
        .setPositiveButton("Support Now", new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                    	adRemovalMainDonateButtonClicked(null);
                    }
                }).setNegativeButton("I Follow It", null)
                .setNeutralButton("Share Now", new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                    	shareNowButtonClicked(null);
                    }
                })
        .setCancelable(false)
        .show();
	}
	
	
	//--------------------------------------------------------------------------------
	//     CLICK HANDLERS
	//--------------------------------------------------------------------------------
	public void adRemovalMainDonateButtonClicked(View v)
	{
		startActivity(new Intent(AdRemovalMainActivity.this, DonateMain.class));
	}
	
	

	public void adRemovalRadioButtonClicked(View v)
	{
		// The cast assumes this handler is attached only to radio buttons. isChecked is read after
		// the click has been applied, so it is true when that button has just become selected.
		boolean choice = ((RadioButton)v).isChecked();
		
		switch(v.getId()){
		
		case R.id.adremoval_radio_permanent:
			if(choice){
				// show() does not block, so the flag is set as soon as the dialog appears,
				// whichever dialog button the user later picks.
				showSupportDialog();
				permanentRemovalSelected = true;
			}
			break;
			
		case R.id.adremoval_radio_temporary:
			if(choice){
				permanentRemovalSelected = false;
			}
			break;
		}
	}
	
	
	private void openTemporaryRemoval()
	{
		startActivity(new Intent(AdRemovalMainActivity.this, AdRemovalTemporaryActivity.class));
	}
	
	
	private void openPermanentRemoval()
	{
		startActivity(new Intent(AdRemovalMainActivity.this, AdRemovalPermanentActivity.class));
	}
	
	
	public void adRemovalProceedButtonClicked(View v)
	{
		// For example, checking permanent and then temporary leaves the flag false, so this branch
		// opens the temporary screen.
		if(permanentRemovalSelected){
			openPermanentRemoval();
		}
		else{
			openTemporaryRemoval();
		}
	}
	
	

	public void adRemovalCancelButtonClicked(View v)
	{
		finish();
	}
	//--------------------------------------------------------------------------------
	//     CLICK HANDLERS
	//--------------------------------------------------------------------------------
	
	
	
	//----------------------------------------------------------------------------------
	//      LIFECYCLE HANDLERS
	//----------------------------------------------------------------------------------
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		Log.e("AdRemovalMainActivity: ", "onCreate()");
		super.onCreate(savedInstanceState);

		setContentView(R.layout.adremoval_main);

		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
		{
			getActionBar().setBackgroundDrawable(getResources().getDrawable(R.drawable.bg_blue));
		}

		// Below Jelly Bean MR1 both radio buttons get explicit padding. setPadding takes raw
		// pixels, so the 36 is not scaled by screen density.
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1){
			((RadioButton)findViewById(R.id.adremoval_radio_permanent)).setPadding(36, 5, 5, 5);
			((RadioButton)findViewById(R.id.adremoval_radio_temporary)).setPadding(36, 5, 5, 5);
		}

		// Below Gingerbread the Proceed button is disabled, so neither removal screen can be
		// reached from here on those versions.
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD){
			((Button)findViewById(R.id.adremoval_proceed_button)).setEnabled(false);
		}
	}
	
	
	@Override
    public void onResume()
    {
	    super.onResume();
	}
	
	
	@Override
    public void onDestroy()
    {
	    super.onDestroy();
	}
	
	
	@Override
	public void onPause()
	{
		super.onPause();
	}
	//----------------------------------------------------------------------------------
	//      LIFECYCLE HANDLERS
	//----------------------------------------------------------------------------------
	
	
	
	
	public void shareNowButtonClicked(View v)
	{
		startActivity(new Intent(AdRemovalMainActivity.this, ShareNowActivity.class));
	}
	
	
	
	public void emailNowButtonClicked(View v)
	{
		// EXTRA_EMAIL must be a String array even for one recipient. The body is a template whose
		// angle-bracket placeholders the user fills in before sending. createChooser always shows
		// a picker instead of a remembered default app.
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
}
