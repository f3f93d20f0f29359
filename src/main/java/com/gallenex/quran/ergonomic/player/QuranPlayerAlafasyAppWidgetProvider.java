/*
 * Drives the player's app widgets on the home screen and the lock screen. The widget id list lives
 * in the static appWidgetIds and is persisted to SharedPreferences as a count under widgetIdsKey
 * plus one entry per index, read back by loadWidgetIds and written by saveWidgetIds or
 * persistWidgetIds. onUpdate stores the context and AppWidgetManager in static fields, rebuilds
 * every known widget with click intents to the control services, saves the ids and registers the
 * screen-on and configuration receivers; the static redraw methods that test appContext do nothing
 * until it has run. The nested receivers redraw through forceUpdateWidgets, which reloads the
 * saved ids and re-enters onUpdate with forcedUpdate set.
 */
package com.gallenex.quran.ergonomic.player;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.appwidget.AppWidgetProviderInfo;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.RelativeSizeSpan;
import android.util.Log;
import android.widget.RemoteViews;

import java.util.ArrayList;
import java.util.List;

public class QuranPlayerAlafasyAppWidgetProvider extends AppWidgetProvider
{
	   /**
	    * Latest provider object, set by the constructor and by onUpdate; forceUpdateWidgets calls
	    * onUpdate through it, or creates one when it is null.
	    */
	   public  static  QuranPlayerAlafasyAppWidgetProvider instance;
	   public  QuranPlayerAlafasyAppWidgetProvider selfInstance = null;
	   
	   /**
	    * Separate preference files hold the last playback text and the widget ids; the ids file
	    * keeps the count under widgetIdsKey and id number i under widgetIdsKey followed by i.
	    */
	   private static String playbackPrefsName = "com.gallenex.quran.ergonomic.playerplaybacktext_sharedpref";
	   private static String playbackTextKey   = "com.gallenex.quran.ergonomic.playerplaybacktext_key";
	   
	   private static String widgetIdsPrefsName = "com.gallenex.quran.ergonomic.playerwidget_ids_sharedpref";
	   private static String widgetIdsKey       = "com.gallenex.quran.ergonomic.playerwidget_ids_key";
	     
	   /**
	    * Cached copy of the saved playback text, filled by loadPlaybackText and drawn by
	    * forcePlayPauseIcon.
	    */
	   private static String playbackText;
	   /**
	    * Set by forceUpdateWidgets just before it calls onUpdate, so that call neither merges the
	    * passed ids nor saves them; onUpdate clears it again at its end.
	    */
	   private static boolean forcedUpdate;
	   /**
	    * Reset to false by every constructor and set to true when onUpdate finishes; the delayed
	    * task in ConfigChangeReceiver forces a redraw only while it is still false.
	    */
	   private static boolean updatedOnce;
	   
	   /**
	    * Shared in-memory id list used by every redraw loop. Any call to loadWidgetIds, including
	    * those inside hasLockScreenWidget, saveWidgetIds and computeRemainingIds, replaces it with
	    * the persisted list.
	    */
	   private static int[] appWidgetIds;
	   /**
	    * Result of computeRemainingIds, read right after by onDeleted; null means no widget
	    * survives.
	    */
	   private        int[] remainingIds = null;
	  
	   /**
	    * Static so the registration state outlives each short-lived provider object; onUpdate
	    * tests these flags to register each receiver once, and onDisabled tests them before
	    * unregistering.
	    */
	   private static boolean screenOnRegistered;
	   private static boolean configReceiverRegistered;
	   
	   private static ScreenOnReceiver screenOnReceiver;
	   private static ConfigChangeReceiver configChangeReceiver;
	  
	   /**
	    * Only assigned in onUpdate; until then forcePlayPauseIcon, forceUpdatePlaybackText and
	    * updatePlayPauseIcon return without drawing.
	    */
	   private static Context             appContext;
	   private static AppWidgetManager    appWidgetManager;
	   
	   private static  int pendingCount;
	   private static Runnable pendingRunnable;
	   
	   public  static boolean providerReady;
	   
	   /**
	    * Android creates a provider object for each broadcast it delivers to a manifest receiver,
	    * so this runs often; each run republishes itself as instance and clears updatedOnce.
	    */
	   public QuranPlayerAlafasyAppWidgetProvider() 
	   {
		   Log.e("QuranPlayerAlafasyAppWidgetProvider: ","Intantiating Widget Provider by the HOST....");
		   
		   instance = this;
		   selfInstance = this;
		   
		   updatedOnce = false;
		   providerReady = true;
	   }
	   
	   /**
	    * Redraws every known widget with the play image and the cached playbackText, so each
	    * widget looks idle; restorePlaybackState calls it when the player is not running. Only the
	    * icon and the text are set here.
	    */
	   public static void forcePlayPauseIcon()
	   {
	        Log.e("QuranPlayerAlafasyAppWidgetProvider: ","forceUpdatePlayPauseResource()");
	        int i;
	        int widgetID;
	    	  	   
	        // Nothing can be drawn before onUpdate has set appContext and appWidgetManager, or
	        // when no ids are known.
	        if(appContext == null) return;
	        if(appWidgetIds == null) return;
	        if(appWidgetIds.length < 1) return;
	    	   
	        for(i = 0, widgetID = 0; i < appWidgetIds.length; i++)
	        {
	 	         widgetID = appWidgetIds[i];
	 	         
	 	         RemoteViews views = 
	 	    		              new RemoteViews(
	 	    		                                appContext.getPackageName(),
	 	    		                                R.layout.appwidget_homescreen_layout
	 	    		                               );
	 	           views.setImageViewResource(R.id.play_or_pause_button_homescreen_widget,R.drawable.play);
	 	           // The text is the app name at 1.5 times normal size, a line break, then the
	 	           // playback text at normal size.
	 	           views.setTextViewText(R.id.playback_info_textview,buildTitleText(appContext.getApplicationContext()
	 	        		              .getString(R.string.app_name)).append("\n" + playbackText));
	 	             	          
	 	          appWidgetManager.updateAppWidget(widgetID,views);
	         }
	   }
	   
	   /**
	    * Redraws all saved widgets outside the normal update broadcast. It reloads the ids,
	    * re-enters onUpdate with forcedUpdate set so the reloaded list is drawn as it is and not
	    * saved again, then sets the play state: saved text and play icon when
	    * PlayerActivity.instance is null, or the player's live text and icon when it reports
	    * ready.
	    */
	   public static void forceUpdateWidgets(Context context)
	   {
		   Log.e("QuranPlayerAlafasyAppWidgetProvider: ","forceOnUpdate()");
	       AppWidgetManager appWidgetManager;
	       
	       // loadWidgetIds returns 0 when nothing valid is saved and leaves appWidgetIds null, so
	       // there is nothing to redraw.
	       if(loadWidgetIds(context) == 0)
	       {
    	         Log.e("forceOnUpdate(): ","No saved widgets...! returned.");
    	         return;
	       }
	       
	       appWidgetManager = AppWidgetManager.getInstance(context);
	       
	       if(appWidgetIds != null)
	       {
	    	       forcedUpdate = true;
	    	   
	    	       if(instance != null) 
	    	       {
	    	    	    Log.e("forceOnUpdate(): ","Calling onUpdate()....");
	    	    	    instance.onUpdate(context,appWidgetManager,appWidgetIds);
	    	       }
	    	       else
	    	       {
	    	    	    Log.e("forceOnUpdate(): ","mQuranPlayerAlafasyAppWidgetProviderInstance is null...! BOUNCED");
	    	    	    // With no provider object yet in this process, one is created only to run
	    	    	    // onUpdate.
	    	    	    instance = new QuranPlayerAlafasyAppWidgetProvider();
	    	    	    instance.onUpdate(context,appWidgetManager,appWidgetIds);
	    	       }
	    	       
	    	       // The player is not running: show the saved playback text instead.
	    	     if(PlayerActivity.instance == null)
	    	     {
	    	    	   // appContext was set by the onUpdate call above, so the restore can read
	    	    	   // preferences and draw.
	    	    	   restorePlaybackState(appContext);
	    	    	   return;
	    	     }
	    	    	   
	    	     // When PlayerActivity exists but is not ready, the widgets keep what onUpdate
	    	     // drew.
	    	     if(PlayerActivity.isPlayerReady() )
	    	     updatePlayPauseIcon(PlayerActivity.instance.getPlaybackText());
	       }
           else
            Log.e("forceOnUpdate(): ","mAppWidgetIds is null...");        	    	   
	   }
	   
	   
	   /**
	    * Writes synchronously through commit; forceUpdatePlaybackText reaches it through
	    * savePlaybackTextInBackground, so the write runs off the calling thread.
	    */
	   static void savePlaybackText(Context context,String playbackText)
	   {
	          writePlaybackTextPrefs(context,playbackText);
	   }
	   
	  
	   /**
	    * Persists the union of the saved ids and widgetIds. Reloading first makes the merge start
	    * from what is on disk, not from appWidgetIds as left in memory. Example: saved [5, 7] and
	    * widgetIds [7, 9] give [5, 7, 9], written as count 3 and entries 0 to 2 holding 5, 7 and
	    * 9. When widgetIds is null and nothing is saved, it writes count 0 and stops.
	    */
	   private static void saveWidgetIds(Context context,int[] widgetIds)
	   {
	        
		        Log.e("QuranPlayerAlafasyAppWidgetProvider: ","saveIds()");
		     
		        loadWidgetIds(context);
		        
		        SharedPreferences sharedPrefs = 
		        context.getSharedPreferences(widgetIdsPrefsName,Context.MODE_PRIVATE);
   
		        SharedPreferences.Editor prefsEditor = sharedPrefs.edit();
		       
		  
		        if(widgetIds == null)
		        {
		        	  Log.e("saveIds().widgetIds.length: "," is null");		        	  
		        	  
		        	  if(appWidgetIds == null)
		        	  {
		        		    prefsEditor.putInt(QuranPlayerAlafasyAppWidgetProvider.widgetIdsKey,0);
		        		    Log.e("QuranPlayerAlafasyAppWidgetProvider.saveIds().mAppWidgetIds.length: "," 0 saved. Saved ids empty..!");
		        		    prefsEditor.commit();
		        		    return;
		        	  }
		        }
		        
		    
		        // Leaves the merged list in appWidgetIds, which the writes below read.
		        mergeWidgetIds(widgetIds);
		      
		        
		        prefsEditor.putInt(QuranPlayerAlafasyAppWidgetProvider.widgetIdsKey, appWidgetIds.length);
		        Log.e("saveIds().widgetIds.length: ","Total " + appWidgetIds.length + " saved.");
		        
		        for(int i = 0; i < appWidgetIds.length;i++)
		        {		        	  
		        	   prefsEditor.putInt(QuranPlayerAlafasyAppWidgetProvider.widgetIdsKey + i, appWidgetIds[i]);
		        	   Log.e("saveIds(): ","id " + i + ": " + appWidgetIds[i] + " saved.");
		        }
		   
		         // commit writes synchronously, so a loadWidgetIds after this returns sees the new
		         // list.
		         prefsEditor.commit();
	   
	   }
	   
	   /**
	    * Draws newPlaybackText with the play image on every known widget, then saves the text on a
	    * background thread so later restores from preferences show it. Like the other redraws it
	    * does nothing before onUpdate has run.
	    */
	   public static void forceUpdatePlaybackText(String newPlaybackText)
	   {
	        Log.e("QuranPlayerAlafasyAppWidgetProvider: ","forceUpdatePlayPauseResource()");
	        
	        int i;
	        int widgetID;
	    	  	   
	        if(appContext == null) return;
	        if(appWidgetIds == null) return;
	        if(appWidgetIds.length < 1) return;
	    	   
	        for(i = 0, widgetID = 0; i < appWidgetIds.length; i++)
	        {
	 	         widgetID = appWidgetIds[i];
	 	         
	 	         RemoteViews views = 
	 	    		              new RemoteViews(
	 	    		                                appContext.getPackageName(),
	 	    		                                R.layout.appwidget_homescreen_layout
	 	    		                               );
	 	           views.setImageViewResource(R.id.play_or_pause_button_homescreen_widget,R.drawable.play);
	 	           views.setTextViewText(R.id.playback_info_textview,buildTitleText(appContext.getApplicationContext()
	 	        		              .getString(R.string.app_name)).append("\n" + newPlaybackText));
	 	             	          
	 	          appWidgetManager.updateAppWidget(widgetID,views);
	         }
	        
	         savePlaybackTextInBackground(appContext,newPlaybackText);
	   }
	   
	   /**
	    * Appends to appWidgetIds each id of newIds not yet present, keeping the existing order;
	    * contains compares the Integer values. Example: current [3, 4] and new [4, 6] give [3, 4,
	    * 6]. An id repeated inside newIds is added once, because each added id joins the list that
	    * later ids are checked against.
	    */
	   private static void mergeWidgetIds(int[] newIds)
	   {
		    Log.e("QuranPlayerAlafasyAppWidgetProvider: ","updateExistingIdsIfRequired()");
 
		    if(appWidgetIds == null)
		    {
		    	   Log.e("QuranPlayerAlafasyAppWidgetProvider.updateExistingIdsIfRequired(): ",
		    	   		"mAppWidgetIds == null and replaced with system system suppled ids of length " + newIds.length + "\n");
		    	   
		    	   // With nothing held yet, the passed array itself becomes the list, without the
		    	   // duplicate check below.
		    	   appWidgetIds = newIds;
		    	   
		    	   return;
		    }

		    List<Integer> listOfRuntimeIds = new ArrayList<Integer>();
		    List<Integer> listOfCurrentIds = new ArrayList<Integer>();
		   
		    // Build the ids.
		    
		    for(int i = 0; i < newIds.length; i++)
		    {
		    	  listOfRuntimeIds.add(newIds[i]);
		    }
		    
		    for(int i = 0; i < appWidgetIds.length;i++)
		    {
		        listOfCurrentIds.add(appWidgetIds[i]);
		    }
		  
		    for(int i = 0; i < listOfRuntimeIds.size();i++)
		    {
		    	if(!listOfCurrentIds.contains(listOfRuntimeIds.get(i)))
		    	{
		    		listOfCurrentIds.add(listOfRuntimeIds.get(i));
		    	}
		    }
		    
		    // Turns the list back into an int array, the form every other method of the class
		    // works on.
		    appWidgetIds = new int[listOfCurrentIds.size()];

		    for(int i = 0; i < listOfCurrentIds.size(); i++)
		    {
		    	appWidgetIds[i] = listOfCurrentIds.get(i).intValue();
		    }
	 }
   
	 /**
	  * Stores the text under playbackTextKey with a synchronous commit.
	  */
	 private static void writePlaybackTextPrefs(Context context,String playbackText)
	 {
		        SharedPreferences sharedPrefs = 
		        context.getSharedPreferences(playbackPrefsName,Context.MODE_PRIVATE);
  
		        SharedPreferences.Editor prefsEditor = sharedPrefs.edit();
                prefsEditor.putString(playbackTextKey,playbackText);
                prefsEditor.commit();
	 }
  
	 /**
	  * Fills remainingIds with the saved ids not listed in deletedWidgetIds, in saved order, in
	  * two passes: one counts survivors to size the array, one copies them. Example: saved [3, 4,
	  * 6] and deleted [4] count 2 and yield [3, 6]. remainingIds becomes null when nothing is
	  * saved or no id survives; when deletedWidgetIds is null it keeps its previous value.
	  */
	 private void computeRemainingIds(Context context,int[] deletedWidgetIds)
	 {
		  int remainingIdsCount = 0;
		  
		  loadWidgetIds(context);
		  
		  if(appWidgetIds != null)
		  {
		       remainingIdsCount = appWidgetIds.length;
		      
		       if(deletedWidgetIds != null)
		       {
	    	        for(int i = 0; i < appWidgetIds.length; i++)
	    	        {
	    	        	 for(int k = 0; k < deletedWidgetIds.length; k++)
	    	        	 {
	    	        		   if(appWidgetIds[i] == deletedWidgetIds[k])
	    	        		   {
	    	        			   remainingIdsCount--;
	    	        			   // Setting k to the length ends the inner loop, so a saved id
	    	        			   // lowers the count at most once even when it is listed twice
	    	        			   // among the deleted.
	    	        			   k = deletedWidgetIds.length;
	    	        		   }
	    	        	 }
	    	        }
	    	        
	    	        if(remainingIdsCount >= 1)
	    	        {
	    	     	     remainingIds = new int[remainingIdsCount];
	    	     	     
	    	     	     for(int i = 0,j = 0, k = 0; i < appWidgetIds.length; i++)
	    	     	     {
	    	     	    	     // Reused as a flag: 1 while the id is not among the deleted ones.
	    	     	    	     remainingIdsCount = 1;
	    	     	    	     for(k = 0; k < deletedWidgetIds.length; k++)
	    	     	    	     {
	    	     	    	    	   if(appWidgetIds[i] == deletedWidgetIds[k])
	    	     	    	    	   {
	    	     	    	    		   k = deletedWidgetIds.length;
	    	     	    	    		   remainingIdsCount = 0;
	    	     	    	    	   }
	    	     	    	     }
	    	     	     
	    	     	    	     // Only ids that matched no deleted id are copied, advancing j;
	    	     	    	     // the test is the one used in the counting pass, so j stays
	    	     	    	     // within the array.
	    	     	    	     if(remainingIdsCount == 1)
	    	     	    	     {
	    	     	    	     	   remainingIds[j] = appWidgetIds[i];
	    	     	    	     	   j++;
	    	     	    	     }
	    	     	     }
	    	        }
	    	        else
	    	         remainingIds = null;
		       }
		  }
		  else
		   remainingIds = null;
	 }

	 /**
	  * Draws the given text on every known widget, with the pause image while
	  * PlayerActivity.mediaPlayer is playing and the play image otherwise, so that player object
	  * must exist. forceUpdateWidgets calls it once the player reports ready.
	  */
	 public static void updatePlayPauseIcon(String text)
	 {
	       Log.e("QuranPlayerAlafasyAppWidgetProvider: ","updatePlayPauseResource()");
       
	       int i;
       
	       if(appContext == null) return;
	       if(appWidgetIds == null) return;
	       if(appWidgetIds.length < 1) return;
       
	       for(i = 0; i < appWidgetIds.length; i++)
	       {
	    	       RemoteViews views = 
	    		                   new RemoteViews(
	    		                                    appContext.getPackageName(),
	    		                                    R.layout.appwidget_homescreen_layout
	    		                                 );
	    	       views.setImageViewResource(
	    		                              R.id.play_or_pause_button_homescreen_widget,
	    		                              PlayerActivity.mediaPlayer.isPlaying() ? R.drawable.pause : R.drawable.play
	    		                             );
	    	       
	    	       views.setTextViewText(R.id.playback_info_textview,buildTitleText(appContext.getApplicationContext()
	 	        		              .getString(R.string.app_name)).append("\n" + text));
	    	       
	           appWidgetManager.updateAppWidget(appWidgetIds[i], views);
	       }
	 }
	   
	 /**
	  * Wraps the title in a span that makes it 1.5 times the normal size. SPAN_EXCLUSIVE_EXCLUSIVE
	  * keeps the span from growing, so text the callers append after it stays at normal size.
	  */
	 private static SpannableStringBuilder buildTitleText(String titleText)
	 {
		     SpannableStringBuilder smallerTextBuilder = new SpannableStringBuilder(titleText);
		     smallerTextBuilder.setSpan(new RelativeSizeSpan(1.5f), 0, titleText.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		
		     return smallerTextBuilder;
	 }
  
	 /**
	  * Runs savePlaybackText on a new thread for each call, so the caller does not wait on the
	  * preference commit.
	  */
	 private static void savePlaybackTextInBackground(final Context context,final String playbackText)
	 {
	       new Thread(new Runnable()
	       {
	    	 @Override
	    	 public void run()
	    	 {
	    		  savePlaybackText(context,playbackText);
	    	 }
	       }).start();
	 }
   
	/**
	 * Overwrites the saved id list with widgetIds, or with count 0 when it is null. Unlike
	 * saveWidgetIds it does not merge, which lets onDeleted shrink the list. Entries beyond the
	 * new count stay in the file, but loadWidgetIds reads only up to the count.
	 */
	private static void persistWidgetIds(Context context,int[] widgetIds)
    {
        SharedPreferences sharedPrefs = 
        context.getSharedPreferences(widgetIdsPrefsName,Context.MODE_PRIVATE);
  
        SharedPreferences.Editor prefsEditor = sharedPrefs.edit();
        
        if(widgetIds == null)
        {
        	  prefsEditor.putInt(QuranPlayerAlafasyAppWidgetProvider.widgetIdsKey,0);
  		      Log.e("QuranPlayerAlafasyAppWidgetProvider.updateSavedIds().widgetIds.length: "," 0 saved. Saved ids empty..!");
  		      prefsEditor.commit();
  		      return;
        }
        
        prefsEditor.putInt(QuranPlayerAlafasyAppWidgetProvider.widgetIdsKey,widgetIds.length);
      	Log.e("QuranPlayerAlafasyAppWidgetProvider.updateSavedIds().resultantWidgetIds.length: ","" + widgetIds.length + " saved.");
        for(int i = 0; i < widgetIds.length;i++)
        {
        	   prefsEditor.putInt(QuranPlayerAlafasyAppWidgetProvider.widgetIdsKey + i, widgetIds[i]);
      	       Log.e("QuranPlayerAlafasyAppWidgetProvider.updateSavedIds(): ","id " + i + ": " + widgetIds[i] + " saved.");
        }
   
         prefsEditor.commit();
    }
	
	private static void loadPlaybackText(Context context)
	{
	     SharedPreferences savedPrefs = context.getSharedPreferences(playbackPrefsName, Context.MODE_PRIVATE);
         // With nothing saved, the default is the app name with a space on each side.
         playbackText                 = savedPrefs.getString(playbackTextKey," " + context.getString(R.string.app_name) + " ");
	}
	
	/**
	 * Used when the player is not running: loads the saved text into playbackText, then draws it
	 * with the play icon.
	 */
	private static void restorePlaybackState(Context context)
	{
		  loadPlaybackText(context);
		  forcePlayPauseIcon();
	}
	
	/**
	 * Replaces appWidgetIds with the persisted list and returns its length. A missing count and a
	 * count of 0 both give null and 0, and so does any single missing per-index entry, so a
	 * partial list is never used. -12345 serves only as the getInt default that marks an absent
	 * key.
	 */
	private static int loadWidgetIds(Context context)
	{
	    Log.e("QuranPlayerAlafasyAppWidgetProvider: ","readIds()");
		
		SharedPreferences savedPrefs = context.getSharedPreferences(widgetIdsPrefsName, Context.MODE_PRIVATE);
        int totalWidgetIds  		= savedPrefs.getInt(widgetIdsKey,-12345);
    
        Log.e("readIds().Total read ids: ",totalWidgetIds + "");
   
        if(totalWidgetIds == -12345)
        {
        	  Log.e("QuranPlayerAlafasyAppWidgetProvider.readIds(): ","No Saved Ids..! " + totalWidgetIds);
        	  appWidgetIds = null;
              return 0;
        }

  	    if(totalWidgetIds == 0)
  	    {
    	      Log.e("QuranPlayerAlafasyAppWidgetProvider.readIds(): ","No Saved Ids..! " + totalWidgetIds);
    	      appWidgetIds = null;
    	      return 0;
        }
   
  	    Log.e("readIds().mAppWidgetIds.length: ",totalWidgetIds + "");
  	    appWidgetIds = new int[totalWidgetIds];
    
   
  	    for(int i = 0; i < totalWidgetIds; i++)
  	    {
  		      int widgetId = savedPrefs.getInt(QuranPlayerAlafasyAppWidgetProvider.widgetIdsKey + i,-12345);
    	   
  		      if(widgetId == -12345)
  		      {
  			        Log.e("QuranPlayerAlafasyAppWidgetProvider.readIds: ","Error occured while retrieving widget ids..! Unexpected internal read error..!");
  			        appWidgetIds = null;
  			        return 0;
  		      }

            appWidgetIds[i] = widgetId;
      	    Log.e("QuranPlayerAlafasyAppWidgetProvider.readIds: ","id " + i + ": " + widgetId);
  	    }
  	    
  	    return totalWidgetIds;
	  }
	
	/**
	 * Only on API 17 and later, where widgets can sit on the lock screen, does it stop
	 * WidgetInterfaceUpdateService, and only once no lock-screen widget is left; on older versions
	 * it does nothing.
	 */
	private void stopWidgetServiceIfUnneeded(Context context)
	{
		  Log.e("QuranPlayerAlafasyAppWidgetProvider: ","stopWidgetUpdateServiceIfRequired()");
		 
		  if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
		  {
		       if(!hasLockScreenWidget(context))
		       {
		    	    stopWidgetUpdateService(context);
		      }
		  }
	}
	
	/**
	 * Counterpart of the method above: on API 17 and later, with at least one lock-screen widget,
	 * it starts WidgetInterfaceUpdateService after raising its skipNextUpdate flag.
	 */
	private void startWidgetServiceIfNeeded(Context context)
	{
	      Log.e("QuranPlayerAlafasyAppWidgetProvider: ","startWidgetUpdateServiceIfRequired()");
		
	      if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
	      {
		        if(hasLockScreenWidget(context))
		        {
	    	       WidgetInterfaceUpdateService.skipNextUpdate = true;
		    	   startWidgetUpdateService(context);
		       }
	      } 
	 }
	
	/**
	 * Reports whether any saved widget is hosted on the lock screen, by reading each widget's host
	 * category from its options. It reloads the ids from preferences first, which replaces
	 * appWidgetIds in memory. The host category option exists from API 17, so below that the
	 * answer is always false.
	 */
	private static boolean hasLockScreenWidget(Context context)
	{
	       Log.e("QuranPlayerAlafasyAppWidgetProvider: ","isThereAnyLockScreenWidgetExist()");
	   
		   boolean result = false;
		   int 	   category;
		   
		   if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
		   {
			    Bundle options;
		    
		    	 loadWidgetIds(context); 
		    	   		
		    	 if(appWidgetIds == null) return result;
		   
		    	 for(int i : appWidgetIds)
		    	 {
		    	    	
		    		 options = AppWidgetManager.getInstance(context).getAppWidgetOptions(i);
		    	    	
		    		 // A widget without the option gets -12345, which matches no category and is
		    		 // logged as home screen.
		    		 category = options.getInt(AppWidgetManager.OPTION_APPWIDGET_HOST_CATEGORY,
		    				                  -12345);
		    	    	Log.e("QuranPlayerAlafasyAppWidgetProvider.isThereAnyLockScreenWidgetExist(): ",
		    	    			
		    		"Widget category: " + ((category == AppWidgetProviderInfo.WIDGET_CATEGORY_KEYGUARD) ? " KeyGuard" : " HomeScreen"));
		    	    	if(category == AppWidgetProviderInfo.WIDGET_CATEGORY_KEYGUARD)
		    	    	{
		    	    		Log.e("QuranPlayerAlafasyAppWidgetProvider.isThereAnyLockScreenWidgetExist(): ",
     		"There are one or more" + "LockScreen Widgetes exist...");
		    	    		
		    	    		result = true;
	    	      }
		    	 }
		    }
		    
		    return result;
	 } 
	 
	  private void stopWidgetUpdateService(Context context)
	      {
	          Log.e("QuranPlayerAlafasyAppWidgetProvider: ","stopWidgetUpdateService()");
 
		      Intent intent = new Intent(context.getApplicationContext(),WidgetInterfaceUpdateService.class);
		      context.getApplicationContext().stopService(intent);
	      }
		
		  private void startWidgetUpdateService(Context context)
		  {
	           Log.e("QuranPlayerAlafasyAppWidgetProvider: ","startWidgetUpdateService()");
 
		       Intent intent = new Intent(context.getApplicationContext(),WidgetInterfaceUpdateService.class);
		       context.getApplicationContext().startService(intent);
		  }
		
	  /**
	   * Screen-on broadcasts reach only receivers registered in code, and a broadcast receiver's
	   * own context may not register receivers, so registration goes through the application
	   * context. One receiver object is reused across calls.
	   */
	  private static void registerScreenOnReceiver(Context context)
	  {
		       Log.e("QuranPlayerAlafasyAppWidgetProvider: ","registerScreenOnBroadCast()");
	   
		       if(screenOnReceiver == null)
		       {
		    	   screenOnReceiver = new ScreenOnReceiver();
		       }
		    
		       context.getApplicationContext().registerReceiver(screenOnReceiver,
		    		                                            new IntentFilter(Intent.ACTION_SCREEN_ON)
		                                                        );
		       screenOnRegistered = true;
	   }
		
	   /**
	    * Unregisters only when a receiver object exists; otherwise the flag is left as it was.
	    */
	   private static void unregisterScreenOnReceiver(Context context)
	   {
		        Log.e("QuranPlayerAlafasyAppWidgetProvider: ","unRegisterScreenOnBroadCast()");
		   
		        if(screenOnReceiver != null)
		        {
		        	 context.getApplicationContext().unregisterReceiver(screenOnReceiver);
		        	 screenOnRegistered = false;
		        }
	   }
	  
	  /**
	   * Same pattern as the screen-on receiver; configuration-change broadcasts also reach only
	   * receivers registered in code.
	   */
	  private void registerConfigChangeReceiver(Context context)
	  {
		  if(configChangeReceiver == null)
		  {
			  configChangeReceiver = new ConfigChangeReceiver();
		  }
		  
		  IntentFilter intentFilter = new IntentFilter(Intent.ACTION_CONFIGURATION_CHANGED);
		  context.getApplicationContext().registerReceiver(configChangeReceiver,intentFilter);
		        
		  configReceiverRegistered = true;
	   }
		
	   private static void unregisterConfigChangeReceiver(Context context)
	   {
		    Log.e("QuranPlayerAlafasyAppWidgetProvider: ","unRegisterConfigurationChangeBroadCast()");
		   
		    if(configChangeReceiver != null)
		    {
		    	 context.getApplicationContext().unregisterReceiver(configChangeReceiver);
		    	 configReceiverRegistered = false;
		    }
	   }
	  
	  /**
	   * Started on every configuration change by ConfigChangeReceiver.
	   */
	  private static void startBodyOrientationService(Context context)
	  {
		  Intent intent = 
				        new Intent(
				                    context.getApplicationContext(),
				                    WidgetBodyInterfaceOrientationService.class
				                  );
		  context.getApplicationContext().startService(intent);
	  }
	  
	  /**
	   * Removes the deleted ids from the saved list, writes the survivors back, or count 0 when
	   * none are left, and then may stop the update service. Both steps work from the saved list,
	   * not from appWidgetIds as held in memory.
	   */
	  @Override
	  public void onDeleted(Context context,int[] deletedWidgetIds)
	  {
		    Log.e("QuranPlayerAlafasyAppWidgetProvider: ","onDeleted()");
		    Log.e("onDeleted().deletedWidgetIds.length: ",deletedWidgetIds.length + "");
		    
		    computeRemainingIds(context,deletedWidgetIds);
		    persistWidgetIds(context,remainingIds);
 
		    stopWidgetServiceIfUnneeded(context);
	   }
	   
	   /**
	    * Called when the last widget of this provider is removed. The static flags tell whether
	    * the receivers were registered, possibly by an earlier provider object in this process,
	    * and so whether unregistering is needed.
	    */
	   @Override
	   public void onDisabled(Context context) 
	   {
		       Log.e("QuranPlayerAlafasyAppWidgetProvider: ","onDisabled()");
		   
		       if(screenOnRegistered)
		       {
		    	   unregisterScreenOnReceiver(context);
		       }
		       
		       if(configReceiverRegistered)
		       {
		    	   unregisterConfigChangeReceiver(context);
		       }
	   }

	  /**
	   * The base class turns the widget broadcasts into the onUpdate, onDeleted and onDisabled
	   * calls of this class.
	   */
	  @Override
	  public void onReceive(Context context,Intent intent)
	  {
		  super.onReceive(context,intent);
		 
	  }
	 
	   /**
	    * Remembers context and manager in the static fields for the static redraw methods, merges
	    * the incoming ids into the known list unless forcedUpdate is set, and rebuilds every known
	    * widget, not only the ids passed in. Afterwards it saves the ids on normal updates,
	    * registers the receivers once, starts the update service when a lock-screen widget exists
	    * and sets updatedOnce.
	    */
	   @Override
	   public void onUpdate(Context context,AppWidgetManager appWidgetManager,int[] appWidgetIds) 
	   {
		       Log.e("QuranPlayerAlafasyAppWidgetProvider","onUpdate().....");
		 
		       instance   = this;
		  
		       this.appContext  = context;
		       this.appWidgetManager  = appWidgetManager;
		       
		       int widgetID = 0;
		       if(!forcedUpdate)
		       mergeWidgetIds(appWidgetIds);
		       
	           // this.appWidgetIds is the static id list, not the parameter of the same name, so
	           // the loop covers the merged list.
	           for(int i = 0; i < this.appWidgetIds.length; i++)
	           {
     		        widgetID = this.appWidgetIds[i];
     		         
     		        RemoteViews views = new RemoteViews(context.getPackageName(),R.layout.appwidget_homescreen_layout);
     		         
     		        Intent clickIntentTextView = 
     		        	    	new Intent(
     		                               context.getApplicationContext(),
     		                               WidgetInterfaceService.class
    		                              );
     		        // Every PendingIntent here shares request code 0 and flags 0 but targets a
     		        // different service class, so Android keeps them distinct and each control
     		        // starts its own service.
     		        views.setOnClickPendingIntent(
     		        		                         R.id.playback_info_textview,
     		        		                         PendingIntent.getService(
     		        		                        		                     context.getApplicationContext(),
     		        		                         		                     0,
     		        		                         		                     clickIntentTextView,
     		        		                         		                     0
     		        		                        		                 )
     		        		                     );     
     		        
     		        Intent clickIntentWidgetRootFrameLayout = 
  		        	    	           new Intent(
  		                                          context.getApplicationContext(),
  		                                          WidgetBodyInterfaceService.class
  		                                          );
  		           views.setOnClickPendingIntent(
  		        		                            R.id.widget_root_framelayout,
  		        		                            PendingIntent.getService(
  		        		                         		                        context.getApplicationContext(),
  		        		                         		                        0,
  		        		                         		                        clickIntentWidgetRootFrameLayout,
  		        		                         		                        0
  		        		                        		                    )
  		        		                     );   
     		         
     		        Intent clickIntentPrevSura = 
     		                             new Intent(
     			                                    context.getApplicationContext(),
     			                                    WidgetInterfaceServicePreviousSura.class
		                                            );
     		        views.setOnClickPendingIntent(
     			                             R.id.previous_sura_button_homescreen_widget,
     			                             PendingIntent.getService(
     					                                                 context.getApplicationContext(),
     					                                                 0,
     					                                                 clickIntentPrevSura,
     					                                                 0
    							                                     )
    							                 );
     		        
      		         Intent clickIntentPrevAya = 
          		                                 new Intent(
          			                                        context.getApplicationContext(),
          			                                        WidgetInterfaceServicePreviousAya.class
     		                                                );
          		        views.setOnClickPendingIntent(
          			                                 R.id.previous_aya_button_homescreen_widget,
          			                                 PendingIntent.getService(
          					                                                     context.getApplicationContext(),
          					                                                     0,
          					                                                     clickIntentPrevAya,
          					                                                     0
         							                                         )
         							                 );
     		        
     		         Intent clickIntentPlayPause = 
         		                                 new Intent(
         			                                        context.getApplicationContext(),
         			                                        WidgetInterfaceServicePlayPause.class
    		                                                );
         		        views.setOnClickPendingIntent(
         			                                   R.id.play_or_pause_button_homescreen_widget,
         			                                   PendingIntent.getService(
         					                                                       context.getApplicationContext(),
         					                                                       0,
         					                                                       clickIntentPlayPause,
         					                                                       0
        							                                           )
        							                 );
         		         Intent clickIntentNextAya = 
         		                                 new Intent(
         			                                        context.getApplicationContext(),
         			                                        WidgetInterfaceServiceNextAya.class
    		                                                );
         		        views.setOnClickPendingIntent(
         			                                 R.id.next_aya_button_homescreen_widget,
         			                                 PendingIntent.getService(
         					                                                     context.getApplicationContext(),
         					                                                     0,
         					                                                     clickIntentNextAya,
         					                                                     0
        							                                         )
        							                 );
         		        
        		         Intent clickIntentNextSura = 
          		                                new Intent(
          			                                       context.getApplicationContext(),
          			                                       WidgetInterfaceServiceNextSura.class
		                                                   );
          		        views.setOnClickPendingIntent(
          			                                 R.id.next_sura_button_homescreen_widget,
          			                                 PendingIntent.getService(
          					                                                     context.getApplicationContext(),
          					                                                     0,
          					                                                     clickIntentNextSura,
          					                                                     0
         							                                         )
         							                );
          		        // Each widget gets a fresh RemoteViews carrying all seven click targets.
          		        appWidgetManager.updateAppWidget(widgetID,views);
        	   }
           
		       // A forced run only clears the flag; a normal one saves the ids, where
		       // saveWidgetIds reloads the saved list and merges the ids passed to this call into
		       // it.
		       if(forcedUpdate)	    	   
		       forcedUpdate = false;
		       else
		        saveWidgetIds(context,appWidgetIds);
		      
		       if(!screenOnRegistered)
		        registerScreenOnReceiver(context);
		       
		       if(!configReceiverRegistered)
		       registerConfigChangeReceiver(context);
		       
		       // Runs on every update, so while a lock-screen widget exists
		       // WidgetInterfaceUpdateService is started again each time.
		       startWidgetServiceIfNeeded(context);
		       
		       updatedOnce = true;
	   }
	 
	   /**
	    * On screen-on, reloads and redraws all widgets, but only when a lock-screen widget exists.
	    */
	   static public class ScreenOnReceiver extends BroadcastReceiver
       {
   	         @Override
	         public void onReceive(Context context,Intent intent)
	         {
   	        	 Log.e("QuranPlayerAlafasyAppWidgetProvider: ","ScreenOnReceiver.onReceive()");
   	        	 Log.e("onReceive().Intent.Action: ",intent.getAction());
   	        	 
   	        	 if(intent.getAction().equals(Intent.ACTION_SCREEN_ON))
   	        	 {
   	        		 if(hasLockScreenWidget(context))
   	       		          forceUpdateWidgets(context);
   	        	 }
 	        	 
   	         }
       }
      
	   /**
	    * On each configuration change, starts WidgetBodyInterfaceOrientationService and redraws
	    * all widgets. With a lock-screen widget it also schedules a second redraw 1500 ms later,
	    * which runs only if no onUpdate has finished since the last provider object was created.
	    */
	   static public class ConfigChangeReceiver extends BroadcastReceiver
	   {
		       @Override
		       public void onReceive(Context context,Intent intent)
		       {
		    	          startBodyOrientationService(context);

    					  QuranPlayerAlafasyAppWidgetProvider.forceUpdateWidgets(context);
    					 
    					  if(hasLockScreenWidget(context))
    					  {
    						     // The delayed callback reads its context from
    						     // PlaybackState.savedContext, so the context is stored there
    						     // first.
    						     PlaybackState.savedContext =   context;
    						     
    						     DelayedTaskScheduler.schedule(1500,new DelayedTaskScheduler.DelayedTaskCallback()
    						     {
    							      @Override
    								  public void onDelayed()
    							      {
    								         if(!updatedOnce)
    								          QuranPlayerAlafasyAppWidgetProvider.forceUpdateWidgets(PlaybackState.savedContext);
    								  }
    						      });
    					  }
		       }
       }
	
	
	  /**
	   * Redraws all widgets when a lock-screen widget exists, for whatever broadcast it is
	   * registered to receive. A NullPointerException from the check or the redraw is caught, so
	   * it does not escape onReceive.
	   */
	  static public class UserPresentBroadcastReceiver extends BroadcastReceiver
      {
	         @Override
	         public void onReceive(Context context,Intent intent)
	         {
	        	   try
	        	   {
	    		           if(hasLockScreenWidget(context))
	    		           {
	    		        	   Log.e("QuranPlayerAlafasyAppWidgetProvider: ","LockScreen Rotation Bug fix  When Screen Unlocked forceUpdate();");
	    		        	   QuranPlayerAlafasyAppWidgetProvider.forceUpdateWidgets(context);
	    		           }
	        	   }catch(NullPointerException ex){}
	         }
      }
}
