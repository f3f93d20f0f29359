/*
 * Loads the Arabic text of one verse from the sura database on a background task and shows it in a
 * given TextView. display stores the view and loadVerse builds the query, then LoadTextTask runs
 * it through DataAdapter off the UI thread and renderText applies the result on the UI thread. The
 * query and cursor fields carry data between those steps, and the static fields expose the latest
 * controller and target view.
 */
package com.gallenex.quran.ergonomic.player.qurantext;

import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.RelativeSizeSpan;
import android.util.Log;
import android.widget.ScrollView;
import android.widget.TextView;

import com.gallenex.quran.ergonomic.player.DelayedTaskScheduler;
import com.gallenex.quran.ergonomic.player.PlaybackState;
import com.gallenex.quran.ergonomic.player.PlayerActivity;
import com.gallenex.quran.ergonomic.player.R;

public class SuraTextController {

	public static SuraTextController instance;
	
    public static TextView mTextView;
    private Context mContext;
    private static String current_text;
    private Cursor cursor;
    private String basmala = "\u0628\u0650\u0633\u0652\u0645\u0650 \u0627\u0644\u0644\u0651\u064e\u0647\u0650 \u0627\u0644\u0631\u0651\u064e\u062d\u0652\u0645\u064e\u0627\u0646\u0650 \u0627\u0644\u0631\u0651\u064e\u062d\u0650\u064a\u0645\u0650";
    private String alef =  Character.toString((char)0x0627);
    
    private String query = "";
    
    public ScrollView scrollView = null;

    public SuraTextController(Context context) 
	{ 
    	mContext = context;
    	instance = this;
    	findScrollView();
	}
	
	private class LoadTextTask extends AsyncTask<Void,Void, Void> 
	 {	   
		 protected Void loadVerseText(Void... params) 
		 {
			 DataAdapter dataadapter = new DataAdapter(mContext);
			 dataadapter.initialize();
			 dataadapter.open();
	    	 // Leaves the cursor on the first row, which renderText reads without moving it.
	    	 cursor = dataadapter.queryData(query);
	    	 dataadapter.close();
	    	 
	         return null;
	     }
		 
		 protected void applyText(final Void v) 
		 {
			 renderText();
		 }

		@Override
		protected Void doInBackground(Void... params) 
		{
			return loadVerseText(params);
		}
		
		@Override
		protected void onPostExecute(final Void result) 
		{
			applyText(result);
		}
    } 
    
	 private void renderText() 
	 {
		 current_text = cursor.getString(cursor.getColumnIndex("arabic"));
		 
		 try 
		 {
			 mTextView.setTypeface(PlaybackState.getArabicTypeface(mContext));
			 
			 // Plain text for sura 1, sura 9 or any verse after the first; e.g. sura 2 verse 1
			 // takes the else branch and gets the basmala line first, while sura 1 verse 1 does
			 // not.
			 if ( DelayedTaskScheduler.currentSura == 9 || DelayedTaskScheduler.currentSura == 1 || DelayedTaskScheduler.currentAya != 1) 
			 {
				 mTextView.setText(current_text);
			 }
			 else
			 {      
				 // the first verse is preceded by a half-size basmala
				 SpannableStringBuilder s = new SpannableStringBuilder(basmala + "\n" + current_text);

				 // The span covers only the basmala characters, not the newline or verse text,
				 // shrinking them to half size.
				 s.setSpan(new RelativeSizeSpan(0.5f), 0, basmala.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				 mTextView.setText(s);
				 // Returning here skips the scroll reset below for the basmala case.
				 return;
			 }

			if (scrollView == null)
				scrollView = (ScrollView) PlayerActivity.instance.findViewById(R.id.qurantext_scrollview);
			
			// When audio is not playing, the scroll view is brought back to the top 400 ms later.
			if (!PlayerActivity.mediaPlayer.isPlaying())
			{
				scrollView.postDelayed(new Runnable() 
				{
					@Override
					public void run() {
						scrollView.smoothScrollTo(0, 0);
					}
				}, 400);
			}
				
		} 
		catch (NullPointerException e)
		{
		}
	}

	 private void loadVerse(String sura_number, int ayah_number )
	 {  
	    	// E.g. sura_number "2" and ayah_number 5 give: select _id, ayainfo, arabic from
	    	// sura_2_tbl where _id=5.
	    	query = "select _id, ayainfo, arabic from " + "sura_" + sura_number +"_tbl" + " where _id=" + ayah_number;
	    	Log.e("Query Sting: ", query);
	    	
	    	new LoadTextTask().execute();
	 }
	 
	 public void findScrollView()
	 {
		 if (scrollView == null)
			scrollView = (ScrollView) PlayerActivity.instance.findViewById(R.id.qurantext_scrollview);
	 }
	 
	 public void display(TextView textView, String sura_number, int ayah_number )
	 {
		 mTextView = textView;
		 loadVerse(sura_number, ayah_number);
	 }

}
