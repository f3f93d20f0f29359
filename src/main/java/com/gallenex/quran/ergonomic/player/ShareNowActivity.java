/*
 * Shows the share screen, with a blue action bar from Android 3.0, and routes its two buttons to
 * closing or to the player's share action.
 */
package com.gallenex.quran.ergonomic.player;

import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

public class ShareNowActivity extends Activity
{

	  public void goBackButtonClicked(View view)
	  {
		  finish();
	  }
	  
	  public void shareNowButtonClicked(View view)
	  {
		  // Needs PlayerActivity.instance to be set; this screen stays open after the share
		  // starts.
		  PlayerActivity.instance.shareNow();
	  }
	  
      @Override
      public void onCreate(Bundle savedInstanceState)
      {
    	 Log.e("ShareNowActivity: ","onCreate()");
    	 
          super.onCreate(savedInstanceState);
          setContentView(R.layout.share_now);
           
          if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
          {
        	    this.getActionBar().setBackgroundDrawable(this.getResources().getDrawable(R.drawable.bg_blue));
          }
       }
}
