/*
 * Unbound service that, on each start, renames files ending in mp3 so they end in qmp. It works on
 * one background thread through each folder listed in DelayedTaskScheduler.qariFolders under
 * storagePath/QuranEP, then stops itself. The static thread reference makes a start command that
 * arrives while that thread is alive do nothing.
 */
package com.gallenex.quran.ergonomic.player;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import java.io.File;

public class FileRenamerService extends Service{
	
	private final String extension = "mp3";

	private static Thread renamerThread;

	@Override
	public IBinder onBind(Intent intent)
	{
		return null;
	}
	
	@Override
	public void onCreate()
	{
		Log.e("FileRenamerService: ", "onCreate()");
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		Log.e("FileRenamerService: ", "onStartCommand()");
		
		// A start made after an earlier pass was killed scans every folder again. Files already
		// renamed no longer end in mp3, so they are skipped.
		if(renamerThread != null && renamerThread.isAlive()){
			return START_NOT_STICKY;
		}

		startRenaming();
		
		return START_NOT_STICKY; // The System Won't Try To Restart
	}
	
	@Override
	public void onDestroy(){}
	
	
	// Renames every .mp3 file in the qari folders to .qmp
	private void startRenaming()
	{
		renamerThread = new Thread(
	                new Runnable() {
	                    @Override
	                    public void run() {
	for(int i=0; i<DelayedTaskScheduler.qariFolders.length; i++){
		File qari = new File(DelayedTaskScheduler.storagePath + "/QuranEP/" + DelayedTaskScheduler.qariFolders[i]);
		File[] surahs = qari.listFiles();
		// listFiles returns null when a folder is missing or unreadable, so that qari folder is
		// skipped.
		if(surahs != null){
			for(int j=0; j<surahs.length; j++){
				// Compares the last three characters of the path and then cuts four to drop the
				// dot as well; for example, /x/001.mp3 becomes /x/001.qmp.
				if(surahs[j].getAbsolutePath().substring(surahs[j].getAbsolutePath().length() - 3).equals(extension)){
					String newStr = surahs[j].getAbsolutePath().substring(0, surahs[j].getAbsolutePath().length() - 4) + "." + "qmp";
					// The boolean result of renameTo is ignored, so a failed rename leaves the
					// file as mp3 until a later pass.
					surahs[j].renameTo(new File(newStr));//Renamed
				}
			}
		}
	}
	// stopSelf is called from the worker thread once every folder has been scanned.
	stopSelf();
	                    }
	                }
	            );
		
		renamerThread.start();
	}
}
