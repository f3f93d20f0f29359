package com.gallenex.quran.ergonomic.player;

import android.app.Activity;
import android.os.Build;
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

		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
		{
			getActionBar().setBackgroundDrawable(getResources().getDrawable(R.drawable.bg_blue));
		}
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
