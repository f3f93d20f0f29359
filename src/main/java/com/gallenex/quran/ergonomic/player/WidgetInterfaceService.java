/*
 * Handles a widget tap that should show the player. If no PlayerActivity instance exists, it
 * starts one marked as widget-launched with action code 6. Otherwise it clears the minimized flag
 * and, when the activity reports ready, brings it to the front. The behaviour matches
 * WidgetBodyInterfaceService step for step.
 */
package com.gallenex.quran.ergonomic.player;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

public class WidgetInterfaceService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        Log.e("WidgetInterfaceService: ","onCreate()");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.e("WidgetInterfaceService: ","onStartCommand()");

        // check if player activity is running
        if (PlayerActivity.instance == null) {
            Log.e("WidgetInterfaceService: ","Activity not alive, creating..");
            startPlayerActivity();
        } else {
            Log.e("WidgetInterfaceService: ","Activity alive, re-ordering...");
            reOrderPlayerActivity();
        }

        // No restart is requested, since each tap delivers its own start command.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {

    }

    /**
     * Uses an explicit component with NEW_TASK, which Android requires when a non-activity context
     * starts an activity. CLEAR_TOP removes activities above an existing PlayerActivity in its
     * task.
     */
    private void startPlayerActivity() {
        Log.e("WidgetInterfaceService: ","startPlayerActivity()");

        Intent startIntent=new Intent();
        startIntent.setClassName("com.gallenex.quran.ergonomic.player", "com.gallenex.quran.ergonomic.player.PlayerActivity");
        startIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_NEW_TASK);

        // The static flags travel to the activity in place of intent extras and must be written
        // before the start call.
        PlayerActivity.startedFromWidget = true;
        PlayerActivity.widgetAction = 6;

        getApplicationContext().startActivity(startIntent);
    }

    private void reOrderPlayerActivity() {
        Log.e("WidgetInterfaceService: ","reOrderPlayerActivity()");

        // Cleared even when the activity is not ready, so the flag is set right when it later
        // becomes ready.
        PlayerActivity.minimized = false;
        if (PlayerActivity.isReady()) {
            PlayerActivity.instance.bringToFront();
        }
    }
}
