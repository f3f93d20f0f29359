/*
 * A ScrollView with vertical fading edges turned off. While PlayerActivity.scrollingEnabled is
 * false it undoes any scroll by snapping back to the offset DelayedTaskScheduler gives for
 * PlayerActivity.currentScrollIndex.
 */
package com.gallenex.quran.ergonomic.player;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.ScrollView;

public class AdsScrollView extends ScrollView{

	public AdsScrollView(Context context){
		super(context);
		
		setVerticalFadingEdgeEnabled(false);
	}


	public AdsScrollView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		
		setVerticalFadingEdgeEnabled(false);
	}


	public AdsScrollView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		
		setVerticalFadingEdgeEnabled(false);
	}



	/**
	 * Guards against re-entry. scrollTo fires onScrollChanged again, and this flag makes that
	 * nested call return early instead of recursing.
	 */
	private boolean scrollingBack = false;

	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt)
	{
		if(!PlayerActivity.scrollingEnabled){

			Log.e("AdsScrollView: ", "Illegal Scrolling..!!!!!!!!!!!!!");

			if(scrollingBack){
				Log.e("AdsScrollView: ", "Recursive Scrolling..!!!!!!!!!!!!!");
				return;
			}
			scrollingBack = true;

			//----> Scroll it back here..!
			scrollTo(0, DelayedTaskScheduler.scrollOffsetFor(PlayerActivity.currentScrollIndex));
			scrollingBack = false;
		}
		else{

			Log.e("AdsScrollView: ", "Legal Scrolling");

			super.onScrollChanged(l, t, oldl, oldt);
			scrollingBack = false;
		}
	}
}
