package com.gallenex.quran.ergonomic.player;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;

public class DonateMain extends Activity{
	
	public void walletButtonClicked(View v){
		startActivity(new Intent(DonateMain.this, GoogleWalletMain.class));
	}
	
	
	public void bankTransferButtonClicked(View v){
		startActivity(new Intent(DonateMain.this, BankTransferMain.class));
	}
	
	
	public void payPalButtonClicked(View v){
	}
	
	
	public void iPayyButtonClicked(View v){
	}
	

	public void DonateMainGoBackButtonClicked(View v)
	{
		finish();
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		Log.e("DonateMain: ", "onCreate()");
		super.onCreate(savedInstanceState);

		setContentView(R.layout.donate_main);

		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
		{
			getActionBar().setBackgroundDrawable(getResources().getDrawable(R.drawable.bg_blue));
		}
		
		if(Build.VERSION.SDK_INT < 9){
			((Button)findViewById(R.id.donate_wallet_button)).setEnabled(false);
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
