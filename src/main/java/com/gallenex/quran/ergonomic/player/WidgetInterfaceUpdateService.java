/*
 * Refreshes every app widget each time the service is started, unless a caller has set
 * skipNextUpdate to suppress one refresh. onCreate stores the instance and its application
 * context, which onStartCommand then uses for the refresh.
 */
package com.gallenex.quran.ergonomic.player;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

public class WidgetInterfaceUpdateService extends Service {

    private static WidgetInterfaceUpdateService instance;
    private static Context appContext;
    /**
     * One-shot flag set by other code; a start that finds it true clears it, so exactly one
     * refresh is skipped per setting.
     */
    public static boolean skipNextUpdate;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        Log.e("WidgetInterfaceUpdateService: ","onCreate()");

        instance = this;
        // Assigned in onCreate, which always runs before onStartCommand, so it is set when the
        // refresh uses it.
        appContext = instance.getApplicationContext();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.e("WidgetInterfaceUpdateService: ","onStartCommand()");

        if (skipNextUpdate) {
            skipNextUpdate = false;
        } else {
            QuranPlayerAlafasyAppWidgetProvider.forceUpdateWidgets(appContext);
        }

        // Sticky, so Android recreates the service after it is killed and may call this with a
        // null intent; the intent is not read here.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {

    }
}
