/*
 * Shows the about screen. On creation it loads its layout, tints the action bar on Honeycomb and
 * later, and turns five string resources that hold HTML into tappable links. Two public handlers
 * that take a View open fixed web addresses through an implicit view intent. The remaining
 * lifecycle overrides log or do nothing before calling the superclass.
 */
package com.gallenex.quran.ergonomic.player;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

public class AboutQuranPlayerActivity extends Activity{

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		Log.e("abt: ", "onCreate()");
		super.onCreate(savedInstanceState);

		setContentView(R.layout.about_quranplayer);

		// getActionBar exists only from API 11 (Honeycomb), so this check stops older devices from
		// calling a method they lack.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
		{
			getActionBar().setBackgroundDrawable(getResources().getDrawable(R.drawable.bg_blue));
		}

		// Creating HTML links for the about sections..
		TextView devLink = (TextView)findViewById(R.id.link_aboutdeveloper_cdata);
		// Html.fromHtml turns the anchor markup in the resource into link spans. Without the
		// LinkMovementMethod on the next line, the links would show but ignore taps; the same two
		// steps repeat for each of the five text views.
		devLink.setText(Html.fromHtml(getString(R.string.link_aboutdeveloper_cdata)));
		devLink.setMovementMethod(LinkMovementMethod.getInstance());

		TextView qariLink = (TextView)findViewById(R.id.link_aboutquranaudio_cdata);
		qariLink.setText(Html.fromHtml(getString(R.string.link_aboutquranaudio_cdata)));
		qariLink.setMovementMethod(LinkMovementMethod.getInstance());

		TextView quranLink = (TextView)findViewById(R.id.link_aboutqurantext_cdata);
		quranLink.setText(Html.fromHtml(getString(R.string.link_aboutqurantext_cdata)));
		quranLink.setMovementMethod(LinkMovementMethod.getInstance());

		TextView fontLink = (TextView)findViewById(R.id.link_aboutquranfonts_cdata);
		fontLink.setText(Html.fromHtml(getString(R.string.link_aboutquranfonts_cdata)));
		fontLink.setMovementMethod(LinkMovementMethod.getInstance());

		TextView toolsLink = (TextView)findViewById(R.id.link_aboutothertools_cdata);
		toolsLink.setText(Html.fromHtml(getString(R.string.link_aboutothertools_cdata)));
		toolsLink.setMovementMethod(LinkMovementMethod.getInstance());
	}


	public void alafasyPhotoClicked(View v)
	{
		// An ACTION_VIEW intent with an http URI lets the system pick a browser. startActivity
		// throws ActivityNotFoundException if no app can handle it.
		Intent browse = new Intent(Intent.ACTION_VIEW);
		browse.setData(Uri.parse("http://www.alafasy.me"));
		startActivity(browse);
	}
	
	
	public void aboutDeveloperClicked(View v)
	{
		Intent browse = new Intent(Intent.ACTION_VIEW);
		browse.setData(Uri.parse("https://www.facebook.com/example.player.page"));
		startActivity(browse);
	}
	
	
	@Override
	public void onDestroy()
	{
		super.onDestroy();
	}
	
	

	@Override
    public void onPause()
    {
		Log.e("ab: ", "onPause()");
	    super.onPause();
	}
	
	
	@Override
    public void onRestart()
    {
		Log.e("ab: ", "onRestart()");
	    super.onRestart();
	}
	
	@Override
    protected void onResume()
    {
		Log.e("ab: ", "onResume()");
	    super.onResume();
	}
}
