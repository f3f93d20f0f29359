/*
 * A screen that shows the googlewallet_main layout under a blue action bar and closes itself
 * through onBackPressed when okButtonClicked is called.
 */
package com.gallenex.quran.ergonomic.player;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

public class GoogleWalletMain extends Activity{

	public void okButtonClicked(View v)
	{
		onBackPressed();
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		Log.e("GoogleWalletMain: ", "onCreate()");
		super.onCreate(savedInstanceState);

		setContentView(R.layout.googlewallet_main);
		getActionBar().setBackgroundDrawable(getResources().getDrawable(R.drawable.bg_blue));
	}
}
