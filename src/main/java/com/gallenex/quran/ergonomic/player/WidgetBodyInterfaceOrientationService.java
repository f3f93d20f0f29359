/*
 * Refreshes the app widgets on a delayed cycle whenever this service is started or the device
 * configuration changes while it runs. Both entry points call scheduleWidgetUpdate, which keeps
 * one queued task and a refresh counter in static state shared by every instance. The queued
 * callback refreshes the widgets and then reschedules itself until three refreshes are done. A new
 * request arriving while a task is queued cancels it and restarts the count, so the latest request
 * always drives the cycle.
 */
package com.gallenex.quran.ergonomic.player;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.IBinder;
import android.util.Log;

public class WidgetBodyInterfaceOrientationService extends Service {

    /**
     * Refreshes done in the current cycle, from 0 to 3; the callback resets it to 0 when it finds
     * 3.
     */
    private static int updateAttempts;
    /**
     * Handle returned by DelayedTaskScheduler.schedule, kept so a newer request or onDestroy can
     * cancel the queued callback.
     */
    private static Runnable pendingUpdate;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        Log.e("WidgetBodyInterfaceOrientationService: ","onCreate()");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.e("WidgetBodyInterfaceOrientationService: ","onStartCommand()");

        // The application context is passed because the static callback keeps it after this
        // service instance may be gone.
        scheduleWidgetUpdate(getApplicationContext());

        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        if (pendingUpdate != null) {
            DelayedTaskScheduler.cancel(pendingUpdate);
            pendingUpdate = null;
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        Log.e("onConfigurationChanged(): ","onConfigurationChanged() \t SERVICE SERVICE SERVICE");

        super.onConfigurationChanged(newConfig);

        scheduleWidgetUpdate(getApplicationContext());
    }

    // refreshes the widgets up to three times, each after a 3 second delay
    private static void scheduleWidgetUpdate(final Context context) {
        // For example, a start followed one second later by a configuration change cancels the
        // first wait and counts three fresh refreshes from the second call. After a finished cycle
        // this still holds the spent task, so the next call passes through here and zeroes the
        // count.
        if (pendingUpdate != null) {
            DelayedTaskScheduler.cancel(pendingUpdate);
            pendingUpdate = null;
            updateAttempts = 0;
        }
        pendingUpdate = DelayedTaskScheduler.schedule(3000, new DelayedTaskScheduler.DelayedTaskCallback() {
            @Override
            public void onDelayed() {
                if (updateAttempts < 3) {
                    QuranPlayerAlafasyAppWidgetProvider.forceUpdateWidgets(context);
                    updateAttempts++;
                    // Clearing the handle first stops the recursive call from cancelling and
                    // zeroing, so the count carries over: refreshes at 3, 6 and 9 seconds, then
                    // the 12-second callback resets the count and stops.
                    pendingUpdate = null;
                    scheduleWidgetUpdate(context);
                } else {
                    updateAttempts = 0;
                }
            }
        });
    }

}
