/*
 * Displays bank transfer details. On Honeycomb and later it also tints the action bar and shows a
 * hint about selecting and copying text; older versions keep the hint as the layout sets it.
 */
package com.gallenex.quran.ergonomic.player;

import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

public class BankTransferMain extends Activity{

	public void okButtonClicked(View v)
	{
		// onBackPressed finishes the activity by default, the same as pressing the back key.
		onBackPressed();
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		Log.e("BankTransferMain: ", "onCreate()");
		super.onCreate(savedInstanceState);

		setContentView(R.layout.banktransfer_main);

		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
		{
			getActionBar().setBackgroundDrawable(getResources().getDrawable(R.drawable.bg_blue));
			TextView selectionHint = ((TextView)findViewById(R.id.banktransfer_selectionhint_textview));
			selectionHint.setVisibility(View.VISIBLE);
			selectionHint.setText("('Double-Tap' or 'Long-Press' on any word to do Selection and Copy)");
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
