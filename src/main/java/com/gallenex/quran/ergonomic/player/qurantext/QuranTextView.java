/*
 * A TextView that scrolls its own content and, while a finger is down on it, asks the player
 * screen's outer layout not to intercept touch events, so the text gets the drag instead of its
 * parent.
 */
package com.gallenex.quran.ergonomic.player.qurantext;

import android.content.Context;
import android.text.method.ScrollingMovementMethod;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.widget.TextView;

import com.gallenex.quran.ergonomic.player.PlayerActivity;

public class QuranTextView extends TextView {

	public QuranTextView(Context context) {
		super(context);

		// ScrollingMovementMethod lets the text scroll inside the view's bounds; each of the three
		// constructors sets it.
		this.setMovementMethod(new ScrollingMovementMethod());
	}

	public QuranTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		this.setMovementMethod(new ScrollingMovementMethod());

	}

	public QuranTextView(Context context, AttributeSet attrs) {
		super(context, attrs);

		this.setMovementMethod(new ScrollingMovementMethod());
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {

		// keep the enclosing layout from stealing the scroll gesture while the text is touched
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			Log.e("onTouchEvent(): ", "ACTION_DOWN");
			// Needs PlayerActivity.instance to be set; the request is undone only on ACTION_UP
			// below.
			PlayerActivity.instance.outerLayout.requestDisallowInterceptTouchEvent(true);
		}
		if (event.getAction() == MotionEvent.ACTION_UP) {
			Log.e("onTouchEvent(): ", "ACTION_UP");
			PlayerActivity.instance.outerLayout.requestDisallowInterceptTouchEvent(false);
		}

		return super.onTouchEvent(event);
	}

}
