/*
 * Lists 114 suras in a scrolling list built from an in-memory MatrixCursor and lets the user pick
 * one to play. onCreate sets the layout and the action bar colour, then setUpAdapter fills the
 * cursor through loadSuraRows and hands it to QariAdapter. A tap stores the chosen 1-based sura
 * number in DelayedTaskScheduler.currentSura, asks PlayerActivity to switch to it and closes the
 * list. onResume scrolls back to that same sura.
 */
package com.gallenex.quran.ergonomic.player;

import android.app.ListActivity;
import android.database.MatrixCursor;
import android.os.Build;
import android.os.Bundle;
import android.provider.BaseColumns;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;

public class QuranBrowserActivity extends ListActivity
{
	private QariAdapter adapter;
	MatrixCursor cursor;
	String[] arabicSuraNames;
	
	// Cursor columns shown in each row, in the order of viewIds.
	String[] cursorColumns = new String[]{"sura_number", "sura_name_arabic",
	                                               "sura_name_english"};
	
    int[] viewIds = new int[]{R.id.suranumber_adapter_textview,
	                                     R.id.arabic_adapter_textview,
	                                     R.id.english_adapter_textview};
    
	/**
	 * Full column set of the cursor: the three shown columns plus BaseColumns._ID, which holds the
	 * 1-based sura number.
	 */
	String[] cursorProjection = new String[]{BaseColumns._ID, "sura_number",
            "sura_name_arabic", "sura_name_english"};
    
    
    private void setUpAdapter()
    {
    	  // Must run before the adapter is built, because the adapter receives the cursor field
    	  // that loadSuraRows creates.
    	  loadSuraRows();
    	  
    	  adapter = new QariAdapter(
	    		                         this,
	    		                         R.layout.list_activity_row_layout,
	    		                         cursor,
	    		                         cursorColumns,
	    		                         viewIds
	                                 );
    	  
    	  setListAdapter(adapter);
    }
   
    private void loadSuraRows()
    {
    	  // The Arabic array and PlaybackState.englishSuraNames both need at least 114 entries,
    	  // since the loop below reads index 0 to 113 of each.
    	  arabicSuraNames = this.getResources().getStringArray(R.array.sura_names_array_arabic);
          cursor = new MatrixCursor(cursorProjection);
          
    	  for(int i = 0; i < 114; i++)
    	  {
    		  // Row i holds sura i + 1: for i = 0 the _id is 1, the number column comes from
    		  // PlaybackState.formatSuraNumber(1, true, true), and both names come from index 0.
    		  cursor.addRow(new Object[] 
    	                            {
    			                        (i + 1), // The _id.
				                        PlaybackState.formatSuraNumber((i + 1), true,true),
    			                        arabicSuraNames[i],
    			                        PlaybackState.englishSuraNames[i]
			                        }
    	                            );
    	  }
    }
     
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
    	  Log.e("QuranBrowserActivity", "onCreate()");
    	
          super.onCreate(savedInstanceState);
         
          setContentView(R.layout.list_activity_layout);

          // getActionBar exists only from API 11 (Honeycomb), hence the version check.
          if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
          {
        	   this.getActionBar().setBackgroundDrawable(getResources().getDrawable(R.drawable.bg_blue));
          }
        
		  setUpAdapter();

          this.getListView().setOnItemClickListener(new AdapterView.OnItemClickListener()
         {
        	   @Override
        	   public void onItemClick(AdapterView<?> parent,View view,int position,long id)
                          {
        		   try
        		   {
                               // Change the current sura number, then ask the player to switch to it.

                               DelayedTaskScheduler.currentSura = position + 1;

                               // If this throws a NullPointerException, for example when
                               // PlayerActivity.instance is null, the catch below skips finish()
                               // and the list stays open.
                               PlayerActivity.instance.changeSura();

                               /* Close the list and return to the player. */
                               finish();

        		   }catch(NullPointerException ex){}
                 }
         });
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
   
   @Override 
   public void onRestart()
   {
	      Log.e("QuranBrowserActivity", "onRestart()");
	 
          super.onRestart();
   }

   @Override
   protected void onResume()
   {
	       Log.e("QuranBrowserActivity", "onResume()");
    	   super.onResume();
           // Subtracting 1 turns the 1-based sura number back into a row index, so sura 2 selects
           // row 1.
           this.getListView().setSelection(DelayedTaskScheduler.currentSura - 1);
   }
   
}
