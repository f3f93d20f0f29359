/*
 * Maps the widget's previous-sura button onto the player. With no PlayerActivity instance, the
 * activity is launched and told, through static action code 1, which button caused the launch.
 * With a ready instance, the previous-sura handler is called straight away. With an unready
 * instance, the tap does nothing.
 */
package com.gallenex.quran.ergonomic.player;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

public class WidgetInterfaceServicePreviousSura extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        Log.e("WidgetInterfaceServicePreviousSura: ","onCreate()");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.e("WidgetInterfaceServicePreviousSura: ","onStartCommand()");

        // check if player activity is running
        if (PlayerActivity.instance == null) {

            startPlayerActivity();

        } else {

            if (PlayerActivity.isReady()) {
                // Receives null in place of a clicked view, because the call comes from the widget
                // path.
                PlayerActivity.instance.previousSuraButtonClicked(null);
            }
        }

        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {

    }

    /**
     * Explicit launch with NEW_TASK, which is needed from a service, and CLEAR_TOP for any
     * existing PlayerActivity in the task.
     */
    private void startPlayerActivity() {
        Log.e("WidgetInterfaceServicePreviousSura: ","startPlayerActivity()");

        Intent startIntent=new Intent();
        startIntent.setClassName("com.gallenex.quran.ergonomic.player","com.gallenex.quran.ergonomic.player.PlayerActivity");
        startIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_NEW_TASK);

        PlayerActivity.startedFromWidget = true;
        // Code 1 marks a previous-sura launch; the lowest of the codes used by the widget
        // services.
        PlayerActivity.widgetAction = 1;

        getApplicationContext().startActivity(startIntent);
    }
}
