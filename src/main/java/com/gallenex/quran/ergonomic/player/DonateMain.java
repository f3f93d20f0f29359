/*
 * Hub for donation options. Each button handler starts the activity for one payment route, and the
 * go-back handler finishes the screen. Below Gingerbread the wallet button is disabled.
 */
package com.gallenex.quran.ergonomic.player;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;

import in.verse.mpayment.PaymentActivity;
import in.verse.mpayment.model.PaymentItem;
import in.verse.mpayment.model.PaymentRequest;

import java.math.BigDecimal;

public class DonateMain extends Activity{
	
	public void walletButtonClicked(View v){
		startActivity(new Intent(DonateMain.this, GoogleWalletMain.class));
	}
	
	
	public void bankTransferButtonClicked(View v){
		startActivity(new Intent(DonateMain.this, BankTransferMain.class));
	}
	
	
	public void payPalButtonClicked(View v){
		startActivity(new Intent(DonateMain.this, PayPalMain.class));
	}
	
	
	public void iPayyButtonClicked(View v){
		// The request id joins a fixed prefix with the current time in milliseconds; a time of
		// 1234 gives donation-1234. Ids from separate taps differ unless two taps fall in the same
		// millisecond. Building the amount from the string "10" makes BigDecimal hold it exactly.
		// The second extra URI-encodes whatever the request's toString returns.
		PaymentRequest request = new PaymentRequest("donation-" + System.currentTimeMillis(), new PaymentItem("donation", "Donation for Quran Multi Player", new BigDecimal("10")));
		startActivity(new Intent(DonateMain.this, PaymentActivity.class).putExtra("PAYMENT_REQUEST", request).putExtra("ENC_PAYMENT_STRING", Uri.encode(request.toString())));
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
		
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD){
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
