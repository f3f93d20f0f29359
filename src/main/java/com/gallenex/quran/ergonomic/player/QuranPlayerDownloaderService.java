/*
 * Downloads recitation audio files one at a time into local storage as a background Android
 * service, reporting progress through an ongoing notification and the player screen. A start
 * request resets the shared static counters, then by downloadMode runs a prepare method on
 * downloadThread that fills the parallel urls and filePaths queues. startNextDownload takes the
 * head entry and spawns fileDownloadThread; when that transfer succeeds, is skipped or hits an
 * error, startNextDownload runs again until the queue is empty. Nearly all state is static so
 * receivers, the player activity and worker threads share it, and it relies on serviceInstance and
 * mainHandler from onCreate.
 */
package com.gallenex.quran.ergonomic.player;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.StatFs;
import android.util.Log;
import android.widget.RemoteViews;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * The service is never bound, because onBind returns null, so it lives only through start
 * requests. It becomes a foreground service when the first prepared queue item calls
 * showNotification.
 */
public class QuranPlayerDownloaderService extends Service
{
  /**
   * These are the download queues. urls and filePaths are parallel lists whose index 0 is always
   * the item being fetched, so entries must be added and removed in pairs. errorFlagPaths collects
   * the paths of the .srvrerr flag files written for skipped items.
   */
  private static List<String> urls, filePaths, errorFlagPaths;
  /**
   * This is true from a start request until removeAndClearDownloads. While it is set,
   * onStartCommand only brings the UI back and startDownloads refuses to begin another run.
   */
  public static boolean downloading;
  /**
   * When set, a target .qmp file that already exists and has no .incmplt marker beside it is
   * counted as done without being fetched again.
   */
  public static boolean skipExisting = true;
  /**
   * These are the first and last aya numbers, both inclusive, that prepareAyaRange queues for mode
   * 2.
   */
  public static int rangeStart = 1;
  public static int rangeEnd = 1;
  /**
   * These are the first and last sura numbers, both inclusive, that prepareSuraRangeAyas queues
   * for mode 4. They are 1-based and index ayaCounts as sura-1.
   */
  public static int suraStart = 1;
  public static int suraEnd = 1;
  /**
   * This is the thread running the current single-file transfer. stopDownloads and the network
   * receiver check whether it is alive to decide between flagging a stop and acting directly.
   */
  private static Thread fileDownloadThread;
  /**
   * These are the byte counters for the current file and the done/total item counts shown in the
   * notification. errorType is set just before handleDownloadError: 1 means a network failure, 2
   * means a storage failure, and 0 means any other IOException.
   */
  private static int currentBytes, currentFileSize, completedCount, totalCount, errorType; 
  /**
   * The running transfer polls this flag through cancelIfStopRequested at its start and after
   * every chunk. When it is set, the queue is emptied and the run ends.
   */
  private static boolean stopRequested;  
  /**
   * This flag, like waitingForNetwork and connectionErrorFlag, holds a status message in the
   * notification by pausing the periodic progress refresh. updateProgressNotification clears all
   * three.
   */
  private static boolean skippedAyaFlag; 
  /**
   * This is the thread that runs a prepare method and then the first startNextDownload.
   * waitAndThenClearDownloads polls it so the queue is not cleared while it is still being filled.
   */
  private static Thread downloadThread;      
  public static boolean downloadCancelled;

  /**
   * Setting this forces the next updateNotification call past its 500 ms throttle, so status
   * changes are not lost between periodic refreshes.
   */
  private static boolean notificationDue;
  /**
   * Counts .incmplt markers created and not yet removed. A retry or a wait for network decrements
   * it because the next attempt creates the marker again. Only a start request resets it, so the
   * final toast can report it after removeAndClearDownloads.
   */
  private static int incompleteCount;
  /**
   * These fields are the speed sampling state used by updateSpeed. sampleStartNanos of 0 means no
   * sample window is open.
   */
  static long speedBytesPerSec;
  static long bytesAtSampleStart;
  static long bytesAtSampleEnd;
  static long elapsedNanos;
  static long sampleStartNanos;
  static long lastNotifyNanos;
  /**
   * Holds the queue path of the item in progress, and every notification builder slices its aya
   * label from it. It starts empty, so the notification helpers need startNextDownload to have set
   * it first.
   */
  static String currentAyaName = "";
  /**
   * Set by the first startNextDownload of a run so the periodic refresh loop starts only once.
   * Clearing it in removeAndClearDownloads ends that loop.
   */
  private static boolean downloadStarted;
  private static boolean waitingForNetwork;
  private static boolean connectionErrorFlag;
  /**
   * Running byte total across all files of the run, used only as the input to the speed samples.
   */
  private static long totalBytesDownloaded;
  /**
   * Selects what gets queued. 1 is the current aya, 2 is an aya range, 3 is every aya of the
   * current sura, 4 is a sura range, 5 is all 114 suras, 6 is the current aya for every qari, 7 is
   * the current sura for every entry of qariIds, 8 is the current sura for each entry of
   * selectedParts, and 9 is the selected suras for the selected qaris. 0 means none.
   */
  public static int downloadMode;
  /**
   * The selected lists feed modes 8 and 9. Their values are passed straight into the
   * DelayedTaskScheduler URL and path helpers, and selectedSuras values are 1-based sura numbers.
   */
  public static List<Integer> selectedParts = new ArrayList<Integer>();
  public static List<Integer> selectedQaris = new ArrayList<Integer>();
  public static List<Integer> selectedSuras = new ArrayList<Integer>();
  /**
   * Set in onCreate. Static code reaches the service through this field for notifications, strings
   * and system services, so almost every static path fails if the service was never created.
   */
  public static QuranPlayerDownloaderService serviceInstance;
  /**
   * Main-thread handler. Toasts and activity calls from the worker threads are posted through it.
   */
  public static Handler mainHandler;
  /**
   * Ensures showNotification runs once per run. The prepare loops check it on every item, and
   * start requests and removeAndClearDownloads reset it.
   */
  private boolean notificationShown = false;
  /**
   * Counts consecutive network retries for the head item. It is reset once a read succeeds or the
   * item is skipped.
   */
  private static int attempts;

  /**
   * The same id is used by startForeground, notify and cancel, so every update replaces the one
   * ongoing notification.
   */
  private final int notificationId = 33355471;
  private NotificationManager notificationManager = null;
  private RemoteViews remoteViews = null;
  static String channelId = "qmp_messages";
  private Notification notification = null;
  /**
   * When true, every new run clears mobileDataConfirmed, so the mobile data warning is shown again
   * for each run.
   */
  public static boolean resetConfirmation = true;
  /**
   * Once true, checkMobileDataAllowed lets downloads proceed on mobile data without asking.
   */
  public static boolean mobileDataConfirmed;
  private static boolean networkReceiverGate = true; // prevents multiple calls when network connects


  /**
   * Resumes a run that stalled while waiting for network once connectivity returns. It restarts
   * only when a run is still marked downloading and neither worker thread is alive, so a second
   * transfer is never started beside a live one.
   */
  public static class NetworkChangeReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent) 
    {
      Log.e("qpds", "NetworkChangeReceiver.onReceive()");
      if(isNetworkAvailable() && networkReceiverGate)
      {
        // Reopens the gate 3 seconds later. Broadcasts arriving in that window are ignored because
        // the gate is closed two lines below.
        mainHandler.postDelayed(new Runnable(){@Override public void run(){networkReceiverGate = true;}}, 3000);

        // Because handleDownloadError leaves the head item queued when the network is missing,
        // startNextDownload retries that same item here.
        if(downloading && (fileDownloadThread == null || !fileDownloadThread.isAlive()) && (downloadThread == null || !downloadThread.isAlive()))
        {
          showToast("Starting downloads using "+getNetworkType()+"\n\nNote: Use notification button to stop or cancel.\n\n"+serviceInstance.getString(R.string.app_name));
          startNextDownload();
        }
        networkReceiverGate = false;
      }
    }
  }
  
// -----------------------------------------------------------------------------------------------------------------------
  @Override
  public IBinder onBind(Intent intent) 
  {
    return null; // We don't want to bind it, Just needs to run in the background..
  }
// ----------------------------------------------------------------------------------------------------------------------
  @Override
  public void onConfigurationChanged(Configuration newConfig) 
  {
    super.onConfigurationChanged(newConfig);
  }
// -----------------------------------------------------------------------------------------
  @Override
  public void onCreate() 
  {
    Log.e("qdss: ", "onCreate()");
    serviceInstance = this;
    mainHandler = new Handler(Looper.getMainLooper());
  }
// -----------------------------------------------------------------------------------------
  @Override
  public void onDestroy() 
  {
    // Only cancels the notification. The static queues, flags and any worker threads are left
    // untouched.
    serviceInstance.removeNotification();
  }
// -------------------------------------------------------------------------------------------
  @Override
  public int onStartCommand( Intent intent, int flags, int startId ) 
  {
    Log.e("qdss: ", "onStartCommand()");

    // A start request during a run does not reset anything. It only shows the running downloads in
    // the player, launching it first if needed.
    if(downloading) 
    { 
      resumeDownloadUi(); 
      return START_NOT_STICKY; 
    }

    // RESET ALL COUNTERS BEFORE STARTING ANY OF THE BELOW CODES..
    totalBytesDownloaded = 0;
    speedBytesPerSec = 0;
    bytesAtSampleEnd = 0;
    bytesAtSampleStart = 0;
    attempts = 0;
    incompleteCount = 0;
    downloadStarted = false;
    // Set before the thread starts, so a start request arriving while the queue is still being
    // prepared takes the resume branch instead of starting a second run.
    if(resetConfirmation) mobileDataConfirmed = false;
    downloading = true;
    serviceInstance.notificationShown = false; 
    notificationDue = false;

    switch(downloadMode)
    {
      case 1:
        startSingleAya(); break;
      case 2:
        startSelectedAyas(); break;
      case 3:
        startWholeQari(); break;
      case 4:
        startSuraRangeAyas(); break;
      case 5:
        startWholeQuran(); break;
      case 6:
        startAllQarisAyas(); break;
      case 7:
        startQariGroupAyas(); break;
      case 8:
        startSelectedQariAyas(); break;
      case 9:
        startSelectedQarisSuras(); break;
    }
    return START_NOT_STICKY;
  }
//-----------------------------------------------------------------
  // Starts downloads on the already running service (modes 1 to 5 only)
  public static void startDownloads()
  {
    // These guards return without doing anything when there is no live service, no selected mode,
    // or a run already in progress.
    if(serviceInstance == null) return;
    if(downloadMode == 0) return;
    if(downloading) return;

    // Repeats the reset in onStartCommand. Any new counter must be reset in both places.
    totalBytesDownloaded = 0;
    speedBytesPerSec = 0;
    bytesAtSampleEnd = 0;
    bytesAtSampleStart = 0;
    attempts = 0;
    incompleteCount = 0;
    downloadStarted = false;
    if(resetConfirmation) mobileDataConfirmed = false;
    downloading = true;
    serviceInstance.notificationShown = false; 
    notificationDue = false;

    switch(downloadMode)
    {
      case 1:
        serviceInstance.startSingleAya(); break;
      case 2:
        serviceInstance.startSelectedAyas(); break;
      case 3:
        serviceInstance.startWholeQari(); break;
      case 4:
        serviceInstance.startSuraRangeAyas(); break;
      case 5:
        serviceInstance.startWholeQuran(); break;
    }
  }
//-----------------------------------------------------------------
  public void notifyPlayerAfterDelay()
  {
    // Polls about once a second until a PlayerActivity instance exists, then hides its overlay and
    // refreshes its download state. It is used after the final cleanup when the player may have
    // been closed.
    mainHandler.post(new Runnable() {@Override public void run()
    {
      DelayedTaskScheduler.schedule(1000, new DelayedTaskScheduler.DelayedTaskCallback(){@Override public void onDelayed()
      {
        mainHandler.post(new Runnable(){public void run()
        {
          if(PlayerActivity.instance != null) 
          { 
            if(PlayerActivity.overlayShown) PlayerActivity.instance.hideOverlay();
            PlayerActivity.instance.updateDownloadState();
          }
          else notifyPlayerAfterDelay();
        }});
      }});
    }});
  }
// -----------------------------------------------------------------
  private void startSingleAya() 
  {
    Log.e("qdss", "startDownloaderWithMode1()");
    // Preparation runs off the main thread. If it fails, downloading is cleared and no transfer
    // starts.
    downloadThread = new Thread(new Runnable() {public void run()
    {
      if(prepareSingleAya())
      {
        // totalCount is fixed at the queue size before the first transfer and serves as the
        // denominator of the done/total text and the overall progress bar.
        totalCount = filePaths.size();
        startNextDownload();
      }
      else downloading = false;
    }}); downloadThread.start();
  }
// -----------------------------------------------------------------
  public static boolean prepareSingleAya()
  {
    Log.e("qpds", "prepareSingleAyaName()");
    // The lists are created on first use and cleared on later runs, so the same instances are
    // shared across runs.
    if(urls != null) { urls.clear(); filePaths.clear(); errorFlagPaths.clear(); }
    else
    {
      urls = new ArrayList<String>(); 
      filePaths = new ArrayList<String>(); 
      errorFlagPaths = new ArrayList<String>();
    }

    String url = "https://www.everyayah.com/data/"+DelayedTaskScheduler.qariUrl();
    // A null path aborts preparation with nothing queued, and the caller then clears downloading.
    String filePath = DelayedTaskScheduler.ayaPath(DelayedTaskScheduler.currentAya); if(filePath == null) return false;
    // The foreground notification appears only once a valid item exists, which keeps empty or
    // failed preparations from showing it.
    if(!serviceInstance.notificationShown) { serviceInstance.showNotification(); serviceInstance.notificationShown = true; }
    addAya(url, filePath);
    return true;
  }
// -----------------------------------------------------------------
  public static void startNextDownload()
  {
    // If mobile data is not yet confirmed, this returns and the queue stays as it is. Nothing in
    // this method retries afterwards.
    if(!serviceInstance.checkMobileDataAllowed()) return;

    if(urls.size() > 0 )
    {
      currentAyaName = filePaths.get(0);
      // The saved name is the queued path with its last four characters replaced by .qmp.
      // startDownloadThread strips that suffix again when it derives the folder.
      startDownloadThread(urls.get(0),
        filePaths.get(0).substring(0,filePaths.get(0).length()-4)+".qmp");

      // The refresh loop is scheduled only once per run. Later calls come from each finished
      // transfer.
      if(!downloadStarted) { scheduleProgressUpdates(); downloadStarted = true; }
    }
    else
    {
      // An empty queue means the run is over. notificationDue together with a reset
      // lastNotifyNanos moves updateNotification's throttle baseline, then the full bars are drawn
      // and cleanup follows a second later.
      notificationDue = true;
      lastNotifyNanos = 300000000;
      updateCompleteNotification();
      finishAfterDelay();
    }
  }
// -----------------------------------------------------------------
  private void startAllQarisAyas() 
  {
    Log.e("qdss", "startDownloaderWithMode1()");
    downloadThread = new Thread(new Runnable() {public void run()
    {
      if(prepareAllQarisAyas())
      {
        totalCount = filePaths.size();
        startNextDownload();
      }
      else downloading = false;
    }}); downloadThread.start();
  }
// -----------------------------------------------------------------
  public static boolean prepareAllQarisAyas()
  {
    Log.e("qpds", "prepareSingleAyaNameOfAllQaris()");
    if(urls != null) { urls.clear(); filePaths.clear(); errorFlagPaths.clear(); }
    else
    {
      urls = new ArrayList<String>(); 
      filePaths = new ArrayList<String>(); 
      errorFlagPaths = new ArrayList<String>();
    }

    // Queues one entry per qari in qariNames for the current aya, using 1-based qari numbers.
    // Three qari names give three entries.
    for(int i = 0; i < DelayedTaskScheduler.qariNames.length; i++)
    {
      String url = "https://www.everyayah.com/data/"+DelayedTaskScheduler.qariUrl(i+1);
      String filePath = DelayedTaskScheduler.ayaPath(DelayedTaskScheduler.currentAya, i+1); if(filePath == null) return false;
      if(!serviceInstance.notificationShown) { serviceInstance.showNotification(); serviceInstance.notificationShown = true; }
      addAya(url, filePath);
    }
    return true;
  }
//------------------------------------------------------------------------------
  @TargetApi(Build.VERSION_CODES.O)
  private static void createNotificationChannel(Context context)
  {
    // The channel is created on every showNotification call. Its sound is off, so the frequent
    // progress updates stay silent, and its badge is disabled.
    NotificationChannel notificationChannel = new NotificationChannel(channelId, "General", NotificationManager.IMPORTANCE_DEFAULT);
    notificationChannel.setDescription("Quran Multi Player Downloader Service");
    notificationChannel.setSound(null, null);
    notificationChannel.setShowBadge(false);
    NotificationManager notificationManager = context.getSystemService(NotificationManager.class);
    notificationManager.createNotificationChannel(notificationChannel);
  }
  // -------------------------------------------------------------------------------------------------------
  private void showNotification()
  {
    Log.e("qdss", "displayNotification()");

    // Below codes for Android OREO 8+ version..
    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
    {
      createNotificationChannel(this);
      remoteViews = new RemoteViews(getPackageName(), R.layout.downloader_notification_layout);
      notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
      Intent intent = new Intent(serviceInstance.getApplicationContext(), QuranPlayerDownloaderService.DownloaderNotificationBodyReceiver.class);
      // Tapping the notification body goes to DownloaderNotificationBodyReceiver, which brings the
      // player forward.
      PendingIntent pendingIntent = PendingIntent.getBroadcast(serviceInstance.getApplicationContext(), 0, intent, 0);
      PendingIntent actionPendingIntent = PendingIntent.getBroadcast(serviceInstance.getApplicationContext(), 0, new Intent(serviceInstance.getApplicationContext(), QuranPlayerDownloaderService.DownloaderNotificationExitReceiver.class), 0);
      // The stop button sends a broadcast to DownloaderNotificationExitReceiver, which calls
      // stopDownloads.
      remoteViews.setOnClickPendingIntent(R.id.downloader_notification_stop_button, actionPendingIntent);

      remoteViews.setTextViewText(R.id.downloader_notification_aya_textview, "");
      remoteViews.setTextViewText(R.id.downloader_notification_ayas_textview, "");
      // Both bars start indeterminate and the texts start empty until the first real update
      // replaces the views.
      remoteViews.setProgressBar(R.id.downloader_notification_aya_progressbar, 10, 1, true);
      remoteViews.setProgressBar(R.id.downloader_notification_ayas_progressbar, 10, 1, true);
      Notification.Builder builder = new Notification.Builder(
          this.getApplicationContext(), channelId)
          .setContentIntent(pendingIntent)
          .setSmallIcon(R.drawable.ic_notification);
      builder.setCustomContentView(remoteViews);
      builder.setAutoCancel(false);
      builder.setOngoing(true);
      notification = builder.build();
      // Promoting the service to the foreground with this notification keeps it running during
      // long downloads. Later updates reuse the same notification object.
      startForeground(notificationId, notification);
    }
    else
    {
      remoteViews = new RemoteViews(getPackageName(), R.layout.downloader_notification_layout);
      notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE );
      notification = new Notification();
      notification.icon = R.drawable.ic_notification;
      notification.tickerText = getString(R.string.app_name);
      notification.contentView = remoteViews; 
      notification.flags |= Notification.FLAG_NO_CLEAR; // Make it on going.. for notification bar not to clear it
      notification.flags |= Notification.FLAG_ONGOING_EVENT;
      notification.defaults |= 0x40;
      notification.contentIntent = PendingIntent.getBroadcast(serviceInstance.getApplicationContext(), 0, new Intent(serviceInstance.getApplicationContext(), DownloaderNotificationBodyReceiver.class), 0);
      PendingIntent actionPendingIntent = PendingIntent.getBroadcast(serviceInstance.getApplicationContext(), 0, new Intent(serviceInstance.getApplicationContext(), DownloaderNotificationExitReceiver.class), 0);
      remoteViews.setOnClickPendingIntent(R.id.downloader_notification_stop_button, actionPendingIntent);

      remoteViews.setTextViewText(R.id.downloader_notification_aya_textview, "");
      remoteViews.setTextViewText(R.id.downloader_notification_ayas_textview, "");
      remoteViews.setProgressBar(R.id.downloader_notification_aya_progressbar, 10, 1, true);
      remoteViews.setProgressBar(R.id.downloader_notification_ayas_progressbar, 10, 1, true);
        // Uses the same id as the Android 8 branch, so updateNotification and removeNotification
        // work the same on both paths.
        startForeground(notificationId, notification);
    }
  }
// --------------------------------------------------------------------------------------------------
  public static class DownloaderNotificationExitReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent) 
    {
      Log.e("dne: ", "Exit command onReceive()..");
      stopDownloads();
    }
  }
// -----------------------------------------------------------------
  public static class DownloaderNotificationBodyReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent) 
    {
      Log.e("dnbexit: ", "onReceive()..");
      // Any NullPointerException is swallowed, such as one raised when the service or handler is
      // already gone, so a tap then does nothing.
      try 
      {
        // If the player already exists, it is asked to react through the main handler. Otherwise
        // it is launched and then polled until it appears.
        if(PlayerActivity.instance != null) openPlayerFromNotification();
        else 
        {
          serviceInstance.startPlayerActivity();
          backToPlayerDelayed();
        }
      }
      catch(NullPointerException npex) {}
    }
  }
// -----------------------------------------------------------------
  private void showMobileDataWarning()
  {
    // Asks the user, through the player, whether to use mobile data. If no player instance exists
    // it is started, and the request is repeated each second until one does.
    mainHandler.post(new Runnable() {@Override public void run()
    {
      if(PlayerActivity.instance != null) 
      { 
        if(PlayerActivity.overlayShown) PlayerActivity.instance.hideOverlay();
        PlayerActivity.instance.showMobileDataConfirmation();
      }
      else { startPlayerActivity(); repeatMobileDataWarning(); }
    }});
  }
// -----------------------------------------------------------------
  private void repeatMobileDataWarning()
  {
    // Each retry waits about one second through DelayedTaskScheduler and then re-checks on the
    // main thread. This loop continues for as long as no player instance appears.
    mainHandler.post(new Runnable() {@Override public void run()
    {
      DelayedTaskScheduler.schedule(1000, new DelayedTaskScheduler.DelayedTaskCallback(){@Override public void onDelayed()
      {
        mainHandler.post(new Runnable(){public void run()
        {
          if(PlayerActivity.instance != null) 
          { 
            if(PlayerActivity.overlayShown) PlayerActivity.instance.hideOverlay();
            PlayerActivity.instance.showMobileDataConfirmation();
          }
          else repeatMobileDataWarning();
        }});
      }});
    }});
  }
// -----------------------------------------------------------------
  private boolean checkMobileDataAllowed()
  {
    if(mobileDataConfirmed) return true; // ok, continue..
    else
    {
      // Only the exact text "Mobile Data" from getNetworkType blocks the run. Wi-Fi and "Unknown"
      // both pass, so renaming that text changes this check.
      if(getNetworkType().equals("Mobile Data"))
      {
        showMobileDataWarning();
        return false; // stop downloads..
      }
    }
    return true;
  }
// --------------------------------------------------------------------------------------------------
  private static void showErrorInPlayer()
  {
    // Reports a fatal download error in the player, starting it and retrying each second when it
    // is not open.
    mainHandler.post(new Runnable() {@Override public void run()
    {
      if(PlayerActivity.instance != null) 
      { 
        if(PlayerActivity.overlayShown) PlayerActivity.instance.hideOverlay();
        PlayerActivity.instance.showDownloadError();
      }
      else { serviceInstance.startPlayerActivity(); repeatShowError(); }
    }});
  }
// --------------------------------------------------------------------------------------------------
  private static void repeatShowError()
  {
    mainHandler.post(new Runnable() {@Override public void run()
    {
      DelayedTaskScheduler.schedule(1000, new DelayedTaskScheduler.DelayedTaskCallback(){@Override public void onDelayed()
      {
        mainHandler.post(new Runnable(){public void run()
        {
          if(PlayerActivity.instance != null) 
          { 
            if(PlayerActivity.overlayShown) PlayerActivity.instance.hideOverlay();
            PlayerActivity.instance.showDownloadError();
          }
          else repeatShowError();
        }});
      }});
    }});
  }
// --------------------------------------------------------------------------------------------------
  private static void openPlayerFromNotification()
  {
    // Posts to the main thread before touching the activity, because this path also starts an
    // activity when the player is missing.
    mainHandler.post(new Runnable() {@Override public void run()
    {
      if(PlayerActivity.instance != null) PlayerActivity.instance.onDownloaderNotificationClick();
      else { serviceInstance.startPlayerActivity(); backToPlayerDelayed(); }
    }});
  }
// --------------------------------------------------------------------------------------------------
  private static void backToPlayerDelayed()
  {
    // Retries every second until the launched PlayerActivity registers its instance.
    mainHandler.post(new Runnable() {@Override public void run()
    {
      DelayedTaskScheduler.schedule(1000, new DelayedTaskScheduler.DelayedTaskCallback(){@Override public void onDelayed()
      {
        mainHandler.post(new Runnable(){public void run()
        {
          if(PlayerActivity.instance != null) PlayerActivity.instance.onDownloaderNotificationClick();
          else backToPlayerDelayed();
        }});
      }});
    }});
  }
// --------------------------------------------------------------------------------------------------
  private static boolean isNetworkAvailable()
  {
    // Returns false when the service is not running. A network that is still connecting counts as
    // available.
    boolean hasNetwork = false;
    if(serviceInstance != null)
    {
      ConnectivityManager connManager =
          (ConnectivityManager) serviceInstance.getSystemService( Context.CONNECTIVITY_SERVICE );
      NetworkInfo networkInfo = connManager.getActiveNetworkInfo();
      if (networkInfo != null && networkInfo.isConnectedOrConnecting()) 
      {
        hasNetwork = true;
      }
    }
    return hasNetwork;
  }
// --------------------------------------------------------------------------------------------------
  private static String getNetworkType()
  {
    // Wi-Fi is checked first, so when both Wi-Fi and mobile data are up the result is "Wi-Fi" and
    // the mobile data warning is not triggered.
    ConnectivityManager connManager = (ConnectivityManager) serviceInstance.getSystemService( Context.CONNECTIVITY_SERVICE );
    NetworkInfo wifiInfo = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
    NetworkInfo mobileInfo = connManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
    String networkType = "Unknown";
    if (wifiInfo != null && wifiInfo.isConnectedOrConnecting()) networkType = "Wi-Fi";
    else if (mobileInfo != null && mobileInfo.isConnectedOrConnecting()) networkType = "Mobile Data";
    return networkType;
  } 
// --------------------------------------------------------------------------------------------------
  private static void showToast(final String msg)
  {
    // Worker threads call this method, so the toast is posted to the main looper.
    mainHandler.post(new Runnable() {@Override public void run()
    {
      Toast.makeText(serviceInstance.getApplicationContext(), msg, Toast.LENGTH_LONG).show();
    }});
  }

  /**
   * Used when a stop is requested during a network retry. Cleanup runs one second later instead of
   * from the failing transfer thread.
   */
  public static void clearDownloadsDelayed()
  {
    Log.e("qpds", "waitAndThenCallRemvoeAndClearDownloadsAtLast()");
    mainHandler.post(new Runnable() {@Override public void run()
    {
      DelayedTaskScheduler.schedule(1000, new DelayedTaskScheduler.DelayedTaskCallback(){@Override public void onDelayed()
      {
      removeAndClearDownloads();
      }});
    }});
  }

  /**
   * Called when a start request arrives during a run. It shows the downloads-running state in the
   * player, or launches the player and retries until it appears.
   */
  private void resumeDownloadUi()
  {
    if(PlayerActivity.instance != null) 
    { 
      if(PlayerActivity.overlayShown) PlayerActivity.instance.hideOverlay();
      PlayerActivity.instance.showDownloadsRunning();
    }
    else 
    { 
      startPlayerActivity(); // start PlayerActivity..
      retryUpdatePlayer();
    } 
  }

  /**
   * Called at the start of each transfer and after every chunk. On a stop it empties all three
   * queues and runs the full cleanup, and the caller must then return at once.
   */
  private static boolean cancelIfStopRequested()
  {
    if(stopRequested)
    {
      if(filePaths.size() > 0) {filePaths.clear(); urls.clear(); errorFlagPaths.clear();}
      removeAndClearDownloads();
      return true;
    }
    return false;
  }

  /**
   * Decides what follows a failed transfer from errorType. The outcomes are a retry after 20
   * seconds, skipping the head item, waiting for network, or ending the run.
   */
  private static void handleDownloadError()
  {
    Log.e("qpds", "handleWhenDownloadFailed()..");
    if(errorType == 1)  // Network Error
    {
      if(isNetworkAvailable())
      {
        Log.e("qpds", "Network available..");
        // Trace with failures before any data arrives: attempts 0, 1 and 2 each schedule a retry
        // and raise the count, and a failure at 3 skips the item, so each item gets four tries. A
        // successful first read resets the count.
        if(attempts < 3)
        {
          notificationDue = true;
          lastNotifyNanos = 300000000;
          updateConnectionErrorNotification();
          // A stop requested during this retry path is not retried; cleanup runs one second later.
          if(stopRequested) { clearDownloadsDelayed(); return; }
          // The retry creates the .incmplt marker again and counts it again, so the earlier count
          // is taken back here.
          incompleteCount--;
          mainHandler.post( new Runnable() {public void run()
          {
            // The retry starts 20 seconds later, and only if the failed transfer thread has
            // already ended, so two transfers never run together.
            DelayedTaskScheduler.schedule(20000, new DelayedTaskScheduler.DelayedTaskCallback(){@Override public void onDelayed()
            {
              Log.e("qpds", "Attempt: "+attempts);
              if(fileDownloadThread != null && !fileDownloadThread.isAlive()) startNextDownload(); // Try downloading once again
            }});
          }});
          // The count is raised after scheduling, so the toast shows the number of the attempt
          // about to run.
          attempts++;
          showToast("Connection Error occured!\nWaiting 20 seconds...\nAttempt: "+attempts+"\n"+serviceInstance.getString(R.string.app_name));
          return;
        }
        else
        {
          File flagFile = null;
          try
          {
            // The flag path matches the .qmp path plus .srvrerr that the transfer thread uses, so
            // a later successful download of the same item deletes this flag.
            flagFile = new File(filePaths.get(0).substring(0,filePaths.get(0).length()-4)+".qmp.srvrerr");
            flagFile.createNewFile();
          } catch (IOException e) { e.printStackTrace(); Log.e("qpds", "IOException - When creating file flag for Server Error - "+filePaths.get(0)); }
          // If createNewFile throws, the path is still recorded, because the File object already
          // exists.
          errorFlagPaths.add(flagFile.getAbsolutePath());
          showCurrentAyaInPlayer(urls.get(0));
          showToast("Last Aya was skipped incomplete, Now trying with next Aya..\n\n"+serviceInstance.getString(R.string.app_name));
          notificationDue = true;
          lastNotifyNanos = 300000000;
          updateSkippedNotification();
          // A skipped item counts as completed so the done/total counter still reaches the total.
          // Its .incmplt marker remains and is counted in the final toast.
          completedCount++;
          filePaths.remove(0);
          urls.remove(0);
          attempts = 0;
          startNextDownload();
          return;
        }
      }
      else
      {
        // With no network the head item stays queued and no retry is scheduled.
        // NetworkChangeReceiver resumes the run once connectivity returns.
        Log.e("qpds", "Network NOT available..");
        networkReceiverGate = true; // enable networkReceiverGate again, ready for network reconnection broadcasts..
        // Keeping this set is what lets NetworkChangeReceiver's condition pass on reconnection.
        downloading = true;
        incompleteCount--;
        showToast("Waiting for Network...!\n\n"+serviceInstance.getString(R.string.app_name));
        notificationDue = true;
        lastNotifyNanos = 300000000;
        updateWaitingNotification();
      }
    }
    else if(errorType == 2)
    {
      // A storage failure ends the run. Fewer than 1024 free bytes, for example 512, produces the
      // insufficient-space message, and anything more produces the generic write error.
      if(freeSpace(DelayedTaskScheduler.dataRoot) < 1024) showToast("Insufficient space in "+DelayedTaskScheduler.dataRoot+"\n\nPlease set a Data Location with sufficient space and try again.\n\n"+serviceInstance.getString(R.string.app_name));
      else showToast("Unknown error occured while attempting to write to "+DelayedTaskScheduler.dataRoot+"\n\n"+serviceInstance.getString(R.string.app_name));
      // Storage errors are fatal for the whole queue, so the stop flag is set and the cleanup runs
      // immediately on this thread.
      stopRequested = true; // Downloading cannot succeed, so stop any more..
      cancelIfStopRequested(); // This will clear downloads..
      showErrorInPlayer();
    }
    else
    {
      // Cannot continue..
      showToast("Unknown error occured while trying to download "+urls.get(0)+"\n\n"+serviceInstance.getString(R.string.app_name));
      // Errors of any other type, including a failure to create the marker file, end the run in
      // the same way as storage errors.
      stopRequested = true;
      cancelIfStopRequested();
      showErrorInPlayer();
    }
  }

  /**
   * Mode 2 queues the aya range from rangeStart to rangeEnd on its own thread, then starts the
   * first transfer.
   */
  private void startSelectedAyas() 
  {
    Log.e("qdss", "startDownloaderWithMode2()");
    downloadThread = new Thread(new Runnable() {public void run()
    {
      if(prepareAyaRange())
      {
        totalCount = filePaths.size();
        startNextDownload();
      }
      else downloading = false;
    }}); downloadThread.start();
  }
  // -----------------------------------------------------------------
  public static boolean prepareAyaRange()
  {
    Log.e("qpds", "prepareSelectedAyaNames()");
    if(urls != null) { urls.clear(); filePaths.clear(); errorFlagPaths.clear(); }
    else
    {
      urls = new ArrayList<String>(); 
      filePaths = new ArrayList<String>(); 
      errorFlagPaths = new ArrayList<String>();
    }
    // The range is inclusive. For example, rangeStart 3 and rangeEnd 5 queue three items, and a
    // start above the end queues nothing, so the run finishes immediately.
    for(int i = rangeStart; i <= rangeEnd; i++)
    {
      String url = "https://www.everyayah.com/data/"+DelayedTaskScheduler.ayaUrl(i);
      String filePath = DelayedTaskScheduler.ayaPath(i); if(filePath == null) return false;
      if(!serviceInstance.notificationShown) { serviceInstance.showNotification(); serviceInstance.notificationShown = true; }
      addAya(url, filePath);
    }
    return true;
  }
  // -----------------------------------------------------------------
  public static boolean prepareSelectedQarisAyas()
  {
    if(urls != null) { urls.clear(); filePaths.clear(); errorFlagPaths.clear(); }
    else
    {
      urls = new ArrayList<String>(); 
      filePaths = new ArrayList<String>(); 
      errorFlagPaths = new ArrayList<String>();
    }
    for(int i = 1; i <= DelayedTaskScheduler.ayaCounts [DelayedTaskScheduler.currentSura-1]; i++)
    {
      String url = "https://www.everyayah.com/data/"+ DelayedTaskScheduler.ayaUrl(i);
      String filePath = DelayedTaskScheduler.ayaPath(i); if(filePath == null) return false;
      if(!serviceInstance.notificationShown) { serviceInstance.showNotification(); serviceInstance.notificationShown = true; }
      addAya(url, filePath);
    }
    return true;
  }
  // -----------------------------------------------------------------
  public static boolean prepareQariGroupAyas()
  {
    if(urls != null) { urls.clear(); filePaths.clear(); errorFlagPaths.clear(); }
    else
    {
      urls = new ArrayList<String>(); 
      filePaths = new ArrayList<String>(); 
      errorFlagPaths = new ArrayList<String>();
    }
    for(int j = 0; j < DelayedTaskScheduler.qariIds.length; j++) 
    {
      for(int i = 1; i <= DelayedTaskScheduler.ayaCounts [DelayedTaskScheduler.currentSura-1]; i++)
      {
        String url = "https://www.everyayah.com/data/"+ DelayedTaskScheduler.ayaUrl(i, j+1); 
        String filePath = DelayedTaskScheduler.ayaPath(i, j+1); if(filePath == null) return false;
        if(!serviceInstance.notificationShown) { serviceInstance.showNotification(); serviceInstance.notificationShown = true; }
        addAya(url, filePath);
      }
    }
    return true;
  }
  // -----------------------------------------------------------------
  public static boolean prepareSelectedQariSuraAyas()
  {
    if(urls != null) { urls.clear(); filePaths.clear(); errorFlagPaths.clear(); }
    else
    {
      urls = new ArrayList<String>(); 
      filePaths = new ArrayList<String>(); 
      errorFlagPaths = new ArrayList<String>();
    }
    for(int j = 0; j < selectedParts.size(); j++)
    {
      for(int i = 1; i <= DelayedTaskScheduler.ayaCounts [DelayedTaskScheduler.currentSura-1]; i++)
      {
        String url = "https://www.everyayah.com/data/"+
            DelayedTaskScheduler.ayaUrl(i, selectedParts.get(j));
        String filePath = DelayedTaskScheduler.ayaPath(i, selectedParts.get(j)); if(filePath == null) return false;
        if(!serviceInstance.notificationShown) { serviceInstance.showNotification(); serviceInstance.notificationShown = true; }
        addAya(url, filePath);
      }
    }
    return true;
  }
  // -----------------------------------------------------------------
  public static boolean prepareSuraRangeAyas()
  {
    Log.e("qpds", "prepareSelectedSurasAyaNames()");
    if(urls != null) { urls.clear(); filePaths.clear(); errorFlagPaths.clear(); }
    else
    {
      urls = new ArrayList<String>(); 
      filePaths = new ArrayList<String>(); 
      errorFlagPaths = new ArrayList<String>();
    }
    for(int i = suraStart; i <= suraEnd; i++)
    {
      for(int j = 1; j <= DelayedTaskScheduler.ayaCounts [i-1]; j++)
      {
        String url = "https://www.everyayah.com/data/"+ DelayedTaskScheduler.suraAyaUrl(i, j);
        String filePath = DelayedTaskScheduler.suraAyaPath(i, j); if(filePath == null) return false;
        if(!serviceInstance.notificationShown) { serviceInstance.showNotification(); serviceInstance.notificationShown = true; }
        addAya(url, filePath);
      }
    }
    return true;
  }
  // -----------------------------------------------------------------
  public static boolean prepareSelectedQarisSurasAyas()
  {
    Log.e("qpds", "prepareSelectedSurasAyaNames()");
    if(urls != null) { urls.clear(); filePaths.clear(); errorFlagPaths.clear(); }
    else
    {
      urls = new ArrayList<String>(); 
      filePaths = new ArrayList<String>(); 
      errorFlagPaths = new ArrayList<String>();
    }
    // The queue is ordered by qari, then sura, then aya. Its size is the number of selected qaris
    // times the summed aya counts of the selected suras.
    for(int i = 0; i < selectedQaris.size(); i++)
    {
      for(int j = 0; j < selectedSuras.size(); j++)
      {
        for(int k = 1; k <= DelayedTaskScheduler.ayaCounts[selectedSuras.get(j)-1]; k++)
        {
          String url = "https://www.everyayah.com/data/"+ DelayedTaskScheduler.suraAyaUrl(selectedSuras.get(j), k, selectedQaris.get(i));
          String filePath = DelayedTaskScheduler.suraAyaPath(selectedSuras.get(j), k, selectedQaris.get(i)); if(filePath == null) return false;
          if(!serviceInstance.notificationShown) { serviceInstance.showNotification(); serviceInstance.notificationShown = true; }
          addAya(url, filePath);
        }
      }
    }
    return true;
  }
  // -----------------------------------------------------------------
  public static boolean prepareWholeQuranAyas()
  {
    Log.e("qpds", "prepareWholeQuranAyaNames()");
    if(urls != null) { urls.clear(); filePaths.clear(); errorFlagPaths.clear(); }
    else
    {
      urls = new ArrayList<String>(); 
      filePaths = new ArrayList<String>(); 
      errorFlagPaths = new ArrayList<String>();
    }
    for(int i = 1; i <= 114; i++)
    {
      for(int j = 1; j <= DelayedTaskScheduler.ayaCounts[i-1]; j++)
      {
        String url = "https://www.everyayah.com/data/"+ DelayedTaskScheduler.suraAyaUrl(i, j);
        String filePath = DelayedTaskScheduler.suraAyaPath(i, j); if(filePath == null) return false;
        if(!serviceInstance.notificationShown) { serviceInstance.showNotification(); serviceInstance.notificationShown = true; }
        addAya(url, filePath);
      }
    }
    return true;
  }
  // -----------------------------------------------------------------
  public static void addAya(String url, String filePath)
  {
    // Appends to both parallel lists together, keeping their indexes aligned. errorFlagPaths is
    // not touched here.
    urls.add(url); filePaths.add(filePath);
  }
  // -----------------------------------------------------------------
  public static void removeAndClearDownloads()
  {
    // Ends the run and resets all shared state. The thread references are only dropped, not
    // interrupted. downloadMode returns to 0, so startDownloads does nothing until a mode is
    // chosen again.
    Log.e("qpds", "remvoeAndClearDownloads()");
    downloadThread = null; fileDownloadThread = null;
    if(filePaths.size() != 0) { filePaths.clear(); urls.clear(); errorFlagPaths.clear(); }
    downloading = false;
    stopRequested = false;
    downloadStarted = false;
    downloadCancelled = false;
    downloadMode = 0;
    serviceInstance.resetCounters();
    serviceInstance.notificationShown = false;
    // stopForeground(true) takes the notification down with the foreground state.
    // removeNotification then cancels the same id explicitly.
    serviceInstance.stopForeground(true);
    serviceInstance.removeNotification();
  }
  // -----------------------------------------------------------------
  private void resetCounters()
  {
    // Clears the per-run progress counters. incompleteCount is left alone so finishAfterDelay's
    // toast can still report it.
    currentBytes = 0;
    currentFileSize = 0;
    completedCount = 0;
    totalCount = 0;
  }
  // ------------------------------------------------------------------
  private void removeNotification()
  {
    Log.e("qpds", "clearNotification()...");
    // The manager is fetched here when showNotification never ran, for example when a run ends
    // before anything was queued.
    if(notificationManager == null) notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
    if(notification != null) notification.defaults = 0;
    notificationManager.cancel(notificationId);
  }
  // ------------------------------------------------------------------
  private static void startDownloadThread(final String url, final String filePath)
  {
    // Runs one transfer on a fresh thread. When it finishes it calls startNextDownload, which
    // starts the next thread from inside this one, so the queue advances as a chain of short-lived
    // threads.
    fileDownloadThread = new Thread(new Runnable() {public void run()
    {
      // -----------------------------------------------------------
      if(cancelIfStopRequested()) return;
      if(skipExisting)
      {
        // A leftover .incmplt marker shows an earlier attempt was cut short, so such files are
        // downloaded again even when skipExisting is set.
        if(new File(filePath).exists() && !new File(filePath + ".incmplt").exists())
        {
          ++completedCount;
          if(urls.size() == 1) currentAyaName = urls.get(0);
          updateFileDoneNotification();
          // The head is removed before continuing so index 0 points to the next item.
          filePaths.remove(0); urls.remove(0);
          startNextDownload(); 
          return;
        }
      }
      File incompleteFile;
      File flagFile;
      try
      {
        // ---------------------------------------------------------------------------
        File qariFolder = new File(filePath.substring(0,filePath.length()-11));
        // The folder is the path minus its last 11 characters: a separator, the six-character name
        // and the four-character .qmp suffix. The path must keep that shape.
        if(!qariFolder.isDirectory())
        {
          if(!qariFolder.mkdirs())
          {
            // Failing to create the folder ends the whole run, since later items would land in the
            // same place.
            showToast("Download terminated!\nCould not create root folder for Qari.\n\n"+serviceInstance.getString(R.string.app_name));
            removeAndClearDownloads();
            showErrorInPlayer();
            return;
          }
        }
        // The marker is created before connecting, so a crash or kill mid-download leaves it
        // behind and skipExisting will not trust the partial file.
        incompleteFile = new File(filePath+ ".incmplt");
        flagFile = new File(filePath+ ".srvrerr");
        incompleteFile.createNewFile();
        ++incompleteCount;
        URL fileUrl = new URL(url);
        InputStream input = null;
        OutputStream output = null;
        try  
        {
          URLConnection urlConnection = fileUrl.openConnection();
          // Both connect and read give up after 10 seconds, and either failure is reported as a
          // network error.
          urlConnection.setConnectTimeout( 10000 );
          urlConnection.setReadTimeout( 10000 );
          urlConnection.connect();
          // URLConnection reports -1 when the server sends no length, and that value then appears
          // in the size text and as the progress maximum.
          currentFileSize = urlConnection.getContentLength();
          input = new BufferedInputStream(urlConnection.getInputStream());
        }
        catch(IOException tmpioex) 
        { 
          Log.e("qpds", "IOException - openConnection()"); 
          tmpioex.printStackTrace(); 
          errorType = 1; // Network type error..
          handleDownloadError(); 
          return;
        }
        try
        {
          // Opening the output truncates any partial file from an earlier attempt, so each try
          // starts from byte zero.
          output = new FileOutputStream(filePath);
        }
        catch(IOException tmpioex) 
        { 
          Log.e("qpds", "IOException - openConnection()"); 
          errorType = 2; // Storage/write fail error..
          handleDownloadError(); 
          input.close();
          return;
        }
        // Data is copied in 1 KB chunks, and the progress and stop checks run once per chunk.
        byte data[] = new byte[1024]; 
        currentBytes = 0;
        int count = 0;
        try
        {
          // The first read is done separately, so the retry counter is reset only after the
          // connection has actually delivered a response.
          count = input.read(data);
        }
        catch(IOException tmpioex) 
        { 
          Log.e("qpds", "IOException - openConnection()"); 
          errorType = 1; // connection failed..
          handleDownloadError();          
          output.close();
          input.close();
          return;
        }
        attempts = 0;
        while (count != -1)
        {
          // totalBytesDownloaded feeds the speed samples, while currentBytes drives the per-file
          // bar.
          currentBytes += count; totalBytesDownloaded += count;
          try
          {
            output.write(data, 0, count);
          }
          catch(IOException tmpioex)
          {
            Log.e("qpds", "IOException - output.write()"); 
            errorType = 2; // Storage/write fail error..
            handleDownloadError(); 
            output.close();
            input.close();
            return;
          }
          try
          {
            count = input.read(data);
          }
          catch(IOException tmpioex) 
          { 
            Log.e("qpds", "IOException - input.read()"); 
            errorType = 1; // connection failed..
            handleDownloadError();          
            output.flush();
            output.close();
            input.close();
            return;
          }
          // Called on every chunk. updateNotification's throttle keeps the real redraws to about
          // twice a second.
          updateProgressNotification();
          // Checked after each chunk, so a stop takes effect within one 1 KB read.
          if(cancelIfStopRequested()) { output.flush(); output.close(); input.close(); return; }
        }
        output.flush();
        output.close();
        input.close();
      }
      catch(IOException ioex)
      {
        Log.e("qpds", "IOException - executeDownload()");
        // This catch covers the marker, URL, stream-close and other IOExceptions not caught by the
        // inner handlers.
        errorType = 0; // undentified error..
        handleDownloadError();
        return;
      }
      // Deleting the marker is what marks the .qmp file as complete for later skipExisting checks.
      if(incompleteFile.delete()) --incompleteCount;
      // Removes a .srvrerr flag left by an earlier skipped attempt on this item, now that the file
      // downloaded completely.
      if(flagFile.exists()) flagFile.delete();
      ++completedCount; // this is like, aya has been downloaded.. so increase
      notificationDue = true;
      updateFileDoneNotification();
      // Guarded because a concurrent stop may already have emptied the queue.
      if(urls.size() > 0) { urls.remove(0); filePaths.remove(0); }
      startNextDownload(); // just a recursive 
    }}); fileDownloadThread.start();
  }
  // -----------------------------------------------------------------
  private static void updateSpeed()
  {
    // Opens a sample window when none is open. Once at least one second has passed, the speed is
    // the bytes counted over that window. For example, 250000 bytes in the window displays as
    // 244KB/Sec.
    if(sampleStartNanos == 0)
    {
      sampleStartNanos = System.nanoTime();
      bytesAtSampleStart = totalBytesDownloaded;
    }
    else
    {
      elapsedNanos = System.nanoTime() - sampleStartNanos;
      if(elapsedNanos >= 1_000_000_000L)
      {
        sampleStartNanos = 0;
        bytesAtSampleEnd = totalBytesDownloaded;
        speedBytesPerSec = (bytesAtSampleEnd - bytesAtSampleStart);
      }
    }
  }
  // -----------------------------------------------------------------
  private void updateNotification(String ayaTextview, String ayasTextview, int progressMax, int progress, boolean indeterminate,
      int ayasProgressMax, int ayasProgress, boolean ayasIndeterminate)
  {
    // The speed is sampled on every call, including the throttled ones that draw nothing.
    updateSpeed();
    // Redraws when forced or when more than 500 ms have passed, but never within 100 ms of the
    // last draw. A forced update that hits the 100 ms limit keeps notificationDue set and draws on
    // a later call.
    if(notificationDue || (System.nanoTime() - lastNotifyNanos > 500000000L))
    {
      if(System.nanoTime() - lastNotifyNanos > 100000000L) 
      {
        lastNotifyNanos = System.nanoTime();
        // The views are rebuilt on each draw and the stop button is wired up again, so each notify
        // sends a complete layout.
        remoteViews = new RemoteViews(getPackageName(), R.layout.downloader_notification_layout);
        PendingIntent actionPendingIntent = PendingIntent.getBroadcast(serviceInstance.getApplicationContext(), 0, new Intent(serviceInstance.getApplicationContext(), DownloaderNotificationExitReceiver.class), 0);
        remoteViews.setOnClickPendingIntent(R.id.downloader_notification_stop_button, actionPendingIntent);
        remoteViews.setTextViewText(R.id.downloader_notification_aya_textview, ayaTextview);
        remoteViews.setTextViewText(R.id.downloader_notification_ayas_textview,
            ayasTextview+" - "+getString(R.string.app_name));
        remoteViews.setProgressBar(R.id.downloader_notification_aya_progressbar, progressMax, progress, indeterminate);
        remoteViews.setProgressBar(R.id.downloader_notification_ayas_progressbar, ayasProgressMax, ayasProgress, ayasIndeterminate);
        // This relies on notification and notificationManager set by showNotification, so updates
        // must come after the first prepared item.
        notification.contentView = remoteViews;
        notificationManager.notify(notificationId, notification);
        notificationDue = false;
      }
    }
  }
  // -----------------------------------------------------------------
  private static void updateProgressNotification()
  {
    // Any normal progress update ends a waiting, connection-error or skipped status, which lets
    // the periodic refresh draw again.
    waitingForNetwork = false; connectionErrorFlag = false; skippedAyaFlag = false;
    // The aya label comes from the six characters before the last four of the path, split three
    // and three. A name ending in 002255 plus a four-character extension shows as 002:255.
    String suraAyaDigits = currentAyaName.substring(currentAyaName.length()-10, currentAyaName.length()-4);
    String ayaText = suraAyaDigits.substring(0,3)+":"+suraAyaDigits.substring(3);
    // The text shows the bytes received against the file size, with the speed appended, for
    // example "1.5MB/3MB 244KB/Sec".
    String progressText = formatSize(currentBytes) + "/" + formatSize(currentFileSize);
    progressText = ayaText + " " + progressText;
    progressText = progressText+" "+formatBytes(speedBytesPerSec)+"/Sec";
    serviceInstance.updateNotification(progressText, String.valueOf(completedCount)+"/"+String.valueOf(totalCount), 
        currentFileSize, currentBytes, false, totalCount, completedCount, false);
  }
  // -----------------------------------------------------------------
  private static void updateFileDoneNotification()
  {
    // Fills the per-file bar to the file size regardless of how many bytes were counted, because
    // this also runs for skipped existing files.
    String suraAyaDigits = currentAyaName.substring(currentAyaName.length()-10, currentAyaName.length()-4);
    String ayaText = suraAyaDigits.substring(0,3)+":"+suraAyaDigits.substring(3);
    String progressText = formatSize(currentBytes) + "/" + formatSize(currentFileSize);
    progressText = ayaText + " " + progressText;
    progressText = progressText+" "+formatBytes(speedBytesPerSec)+"/Sec";
    serviceInstance.updateNotification(progressText, String.valueOf(completedCount)+"/"+String.valueOf(totalCount),
      currentFileSize, currentFileSize, false, totalCount, completedCount, false);
  }
  // -----------------------------------------------------------------
  private static void updateCompleteNotification()
  {
    // Both bars are drawn full, the file bar as 10 of 10 and the overall bar as total of total.
    String suraAyaDigits = currentAyaName.substring(currentAyaName.length()-10, currentAyaName.length()-4);
    String ayaText = suraAyaDigits.substring(0,3)+":"+suraAyaDigits.substring(3);
    serviceInstance.updateNotification(ayaText, String.valueOf(totalCount)+"/"+String.valueOf(totalCount),
      10, 10, false, totalCount, totalCount, false);
  }
  // -----------------------------------------------------------------------------------------------------------------
  private static void updateSkippedNotification()
  {
    // Setting the flag stops scheduleProgressUpdates from overwriting this message until the next
    // transfer reports progress.
    skippedAyaFlag = true;
    String suraAyaDigits = currentAyaName.substring(currentAyaName.length()-10, currentAyaName.length()-4);
    String ayaText = suraAyaDigits.substring(0,3)+":"+suraAyaDigits.substring(3);
    ayaText += " Last Aya was skipped incomplete!";
    serviceInstance.updateNotification(ayaText, String.valueOf(completedCount)+"/"+String.valueOf(totalCount), 
        currentFileSize, currentBytes, false, totalCount, completedCount, false);
  }
  // -----------------------------------------------------------------------------------------------------------------
  private static void updateWaitingNotification()
  {
    // Holds the waiting message on screen while the queue waits for NetworkChangeReceiver.
    waitingForNetwork = true;
    String suraAyaDigits = currentAyaName.substring(currentAyaName.length()-10, currentAyaName.length()-4);
    String ayaText = suraAyaDigits.substring(0,3)+":"+suraAyaDigits.substring(3);
    ayaText += " Waiting for network";
    serviceInstance.updateNotification(ayaText, String.valueOf(completedCount)+"/"+String.valueOf(totalCount), 
        currentFileSize, currentBytes, false, totalCount, completedCount, false);
  }
  // -----------------------------------------------------------------------------------------------------------------
  private static void updateConnectionErrorNotification()
  {
    // Holds the connection error message during the 20-second wait before a retry.
    connectionErrorFlag = true;
    String suraAyaDigits = currentAyaName.substring(currentAyaName.length()-10, currentAyaName.length()-4);
    String ayaText = suraAyaDigits.substring(0,3)+":"+suraAyaDigits.substring(3);
    ayaText += " Connection Error";
    serviceInstance.updateNotification(ayaText, String.valueOf(completedCount)+"/"+String.valueOf(totalCount), 
        currentFileSize, currentBytes, false, totalCount, completedCount, false);
  }
// -----------------------------------------------------------------
  public static long freeSpace(String path) 
  {
    // The block size is cast to long before multiplying, so large volumes do not overflow int
    // arithmetic.
    StatFs stat = new StatFs(path);
    return (long) stat.getBlockSize() * stat.getAvailableBlocks();
  }
// ---------------------------------------------------------------
  public static String formatBytes(long bytes)
  {
    // Uses the largest unit that is at least 1, with fewer decimals for smaller units. For
    // example, 1572864 gives 1.5MB, 3072 gives 3KB, and 500 gives 500.0Bytes.
    double kilobytes = bytes / 1024.0;
    double megabytes = kilobytes / 1024;
    double gigabytes = megabytes / 1024;
    if(gigabytes >= 1) return new DecimalFormat("#.##").format(gigabytes)+"GB";
    else if(megabytes >= 1) return new DecimalFormat("#.#").format(megabytes)+"MB";
    else if(kilobytes >= 1) return new DecimalFormat("#").format(kilobytes)+"KB";
    else return (double) bytes+"Bytes";
  }
  // ---------------------------------------------------------------
  private static String formatSize(int bytes)
  {
    // Same scale as formatBytes but stops at megabytes and takes an int. A length of -1 from
    // URLConnection prints as -1.0Bytes.
    double kilobytes = bytes / 1024.0;
    double megabytes = kilobytes / 1024;
    if(megabytes >= 1) return new DecimalFormat("#.#").format(megabytes)+"MB";
    else if(kilobytes >= 1) return new DecimalFormat("#").format(kilobytes)+"KB";
    else return (double) bytes+"Bytes";
  }
  // -------------------------------------------------------------------------------------------------
  public void startPlayerActivity()
  {
    Log.e("qpds: ", "startPlayerActivity()");
    // Targets the player by explicit class name. FLAG_ACTIVITY_NEW_TASK is needed to start an
    // activity from a service context, and the other flags bring an existing instance to the
    // front.
    Intent intent = new Intent();
    intent.setClassName("com.gallenex.quran.ergonomic.player", "com.gallenex.quran.ergonomic.player.PlayerActivity");
    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
    getApplicationContext().startActivity(intent);
  }
  /**
   * Shows the skipped item in the player, starting it and retrying each second when it is not
   * open. The URL is passed, not the file path.
   */
  private static void showCurrentAyaInPlayer(final String url)
  {
    mainHandler.post(new Runnable() {public void run()
    {
      if(PlayerActivity.instance != null) { PlayerActivity.instance.showSkippedAya(url); }
      else { serviceInstance.startPlayerActivity(); showAyaInPlayerDelayed(url); }
    }});
  }

  private static void showAyaInPlayerDelayed(final String url)
  {
    mainHandler.post(new Runnable() {public void run() 
    {
      DelayedTaskScheduler.schedule(1000, new DelayedTaskScheduler.DelayedTaskCallback() {public void onDelayed()
      {
        mainHandler.post(new Runnable(){public void run()
        {
          if(PlayerActivity.instance != null) PlayerActivity.instance.showSkippedAya(url);
          else showAyaInPlayerDelayed(url);
        }});
      }});
    }});
  }
  // -------------------------------------------------------------------------------------------------
  public static void stopDownloads()
  {
    // A live transfer is only flagged, so it stops itself after its current chunk. A live
    // preparation thread is waited out through polling, and with neither running the state is
    // cleared at once.
    if(fileDownloadThread != null) 
    {
      if(fileDownloadThread.isAlive()) { if(!stopRequested) { stopRequested = true; showToast("Please wait..\nStopping downloads..!"); }}
      else if(downloadThread != null && downloadThread.isAlive()) waitAndThenClearDownloads();
      else removeAndClearDownloads(); 
    }
    else if(downloadThread != null && downloadThread.isAlive()) waitAndThenClearDownloads();
    else removeAndClearDownloads();
  }
// ---------------------------------------------------------------------------------------------------------
  private void retryUpdatePlayer()
  {
    // Polls about once a second until the launched PlayerActivity exists, then shows the running
    // downloads in it.
    DelayedTaskScheduler.schedule(1000, new DelayedTaskScheduler.DelayedTaskCallback() {public void onDelayed()
    {
      if(PlayerActivity.instance != null)
      {
        if(PlayerActivity.overlayShown) PlayerActivity.instance.hideOverlay();
        PlayerActivity.instance.showDownloadsRunning();
      }
      else { retryUpdatePlayer(); }
    }});
  }
// ---------------------------------------------------------------------------------------------------------
  private static void waitAndThenClearDownloads()
  {
    Log.e("qpds", "waitAndThenCallRemvoeAndClearDownloads()");
    // Re-checks every 500 ms and clears only after the prepare thread ends, so clearing cannot
    // race with that thread still adding items.
    if(downloadThread.isAlive()) 
    {
      mainHandler.post(new Runnable() {@Override public void run()
      {
        DelayedTaskScheduler.schedule(500, new DelayedTaskScheduler.DelayedTaskCallback(){@Override public void onDelayed() {waitAndThenClearDownloads();}});
      }});
    }
    else removeAndClearDownloads();
  }
// ---------------------------------------------------------------------------------------------------------
  private static void finishAfterDelay()
  {
    // Waits one second after the queue empties, clears all state, refreshes the player and reports
    // how many .incmplt markers remain.
    Log.e("qpds", "waitAndThenCallRemvoeAndClearDownloadsAtLast()");
    mainHandler.post(new Runnable() {@Override public void run() 
    {
      DelayedTaskScheduler.schedule(1000, new DelayedTaskScheduler.DelayedTaskCallback(){@Override public void onDelayed() 
      {
        removeAndClearDownloads();
        serviceInstance.notifyPlayerAfterDelay();
        showToast("Downloads finished!\n\nIncomplete Ayas: "+incompleteCount+"\n\n"+serviceInstance.getString(R.string.app_name));
      }});
    }});
  }
  /**
   * Refreshes progress every 1.5 seconds while downloadStarted stays true, skipping the refresh
   * while a status message is held. It reschedules itself, and stops once removeAndClearDownloads
   * clears the flag.
   */
  private static void scheduleProgressUpdates()
  {
    mainHandler.post(new Runnable() {@Override public void run()
    {
      DelayedTaskScheduler.schedule(1500, new DelayedTaskScheduler.DelayedTaskCallback(){@Override public void onDelayed() 
      {
        if(downloadStarted) { if(!waitingForNetwork && !connectionErrorFlag && !skippedAyaFlag) 
        {
          updateProgressNotification();
        }scheduleProgressUpdates();}
      }});
    }});
  }
 /**
  * Mode 4 prepares the sura range on its own thread, then records totalCount and starts the first
  * transfer.
  */
 private void startSuraRangeAyas()
  {
    Log.e("qpds", "startDownloaderWithMode4()");
    downloadThread = new Thread(new Runnable() {public void run()
    {
      if(prepareSuraRangeAyas())
      {
        totalCount = filePaths.size();
        startNextDownload();
      }
      else downloading = false;
    }}); downloadThread.start();
  }
// -----------------------------------------------------------------------------------------
  private void startSelectedQarisSuras() 
  {
    Log.e("qpds", "startDownloaderWithMode4()");
    downloadThread = new Thread(new Runnable() {public void run()
    {
      if(prepareSelectedQarisSurasAyas())
      {
        totalCount = filePaths.size();
        startNextDownload();
      }
      else downloading = false;
    }}); downloadThread.start();
  }
// -----------------------------------------------------------------------------------------
  private void startWholeQuran() 
  {
    Log.e("qpds", "startDownloaderWithMode5()");
    downloadThread = new Thread(new Runnable() {public void run()
    {
      if(prepareWholeQuranAyas())
      {
        totalCount = filePaths.size();
        startNextDownload();
      }
      else downloading = false;
    }}); downloadThread.start();
  }
// -----------------------------------------------------------------------------------------
  private void startSelectedQariAyas() 
  {
    downloadThread = new Thread(new Runnable() {public void run()
    {
      if(prepareSelectedQariSuraAyas())
      {
        totalCount = filePaths.size();
        startNextDownload();
      }
      else downloading = false;
    }}); downloadThread.start();
  }
// -----------------------------------------------------------------------------------------
  private void startQariGroupAyas() 
  {
    downloadThread = new Thread(new Runnable() {public void run()
    {
      if(prepareQariGroupAyas())
      {
        totalCount = filePaths.size();
        startNextDownload();
      }
      else downloading = false;
    }}); downloadThread.start();
  }
// -----------------------------------------------------------------------------------------
  private void startWholeQari() 
  {
    downloadThread = new Thread(new Runnable() {public void run()
    {
      if(prepareSelectedQarisAyas())
      {
        totalCount = filePaths.size();
        startNextDownload();
      }
      else downloading = false;
    }}); downloadThread.start();
  }
  // -----------------------------------------------------------------------------------------
  
}
