/*
 * Shows the temporary ad-removal screen. On creation it hides the player's ads view for the
 * running process without writing any preference, and the OK handler closes the screen.
 */
package com.gallenex.quran.ergonomic.player;

import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

public class AdRemovalTemporaryActivity extends Activity{

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		Log.e("adta: ", "onCreate()");
		super.onCreate(savedInstanceState);

		setContentView(R.layout.adremoval_temporary);

		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
		{
			getActionBar().setBackgroundDrawable(getResources().getDrawable(R.drawable.bg_blue));
		}

		// Needs PlayerActivity.instance to be set, otherwise this throws NullPointerException.
		PlayerActivity.instance.adsView.setVisibility(View.GONE);
	}
	
	
	public void adRemovalTemporaryOkButtonClicked(View v)
	{
		finish();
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
}
