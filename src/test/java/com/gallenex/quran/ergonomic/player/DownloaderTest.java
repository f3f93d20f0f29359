/*
 * Robolectric tests of the audio downloader, driven through the player's Download panel, that
 * check which files land in storage, how many requests the local host receives, and the
 * notification and dialogs. setUp starts the host once per JVM, then clears its held path, its
 * request counters, the files it served and the service's stopRequested flag; tearDown stops any
 * download a failed test left running. The host's threads and the tests talk through system
 * properties: the host root and port, a path the host holds back, and per-path hit counters.
 * Robolectric does not run started services, so the tests build and start the service from the
 * intent the player started. They also advance the main looper's clock to run the downloader's
 * delayed steps.
 */
package com.gallenex.quran.ergonomic.player;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.NumberPicker;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.stream.Collectors;
import java.util.stream.Stream;

// The downloader as a user drives it from the player's Download menu. The audio host
// https://www.everyayah.com/data/... is routed to a local server serving the files a test wrote (others: 404).
@RunWith(RobolectricTestRunner.class)
public class DownloaderTest {

	/**
	 * Id of the downloader's notification, read by notification() to tell whether one is showing.
	 */
	private static final int NOTIFICATION_ID = 33355471;
	/**
	 * Host folder of the qari most tests use; stored() turns it into a qari number by its place in
	 * qariFolders.
	 */
	private static final String ALAFASY = "Alafasy_128kbps";
	/**
	 * Set by startPlayer; chooseDownload and download open the menu on it.
	 */
	private PlayerActivity player;

	@Before
	public void setUp() throws Exception {
		TestSupport.reset();
		startAudioHost();
		// Clears any path a previous test told the host to hold back.
		System.clearProperty("qmp.host.hold");
		TestSupport.setStatic(QuranPlayerDownloaderService.class, "stopRequested", false); // in case a failed test left it
		// Removes every counter, both the total qmp.hits and each qmp.hits<path>, so that hits()
		// starts from zero.
		for (String key : System.getProperties().stringPropertyNames()) {
			if (key.startsWith("qmp.hits")) {
				System.clearProperty(key);
			}
		}
		// Deletes the files earlier tests served, so that unwritten paths answer 404. Walking in
		// reverse order deletes children before their folders, so each folder is empty when its
		// turn comes.
		File data = new File(System.getProperty("qmp.host.root"), "data");
		if (data.exists()) {
			try (Stream<Path> all = Files.walk(data.toPath())) {
				all.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
			}
		}
	}

	// a failed test may leave a download running: stop it, so that the next test starts clean
	@After
	public void tearDown() throws Exception {
		if (QuranPlayerDownloaderService.downloading) {
			QuranPlayerDownloaderService.stopDownloads();
			awaitDownloaderIdle();
		}
	}

	// user paths
	@Test
	public void thisSuraOnWifiStoresEveryAyaUnderANotificationAndThePlayerPlaysIt() throws Exception {
		// This sura resolves to the current sura, and serveSura108 serves its ayas 1 to 3.
		DelayedTaskScheduler.currentSura = 108;
		Map<File, byte[]> served = serveSura108(ALAFASY);
		wifi();
		startPlayer();
		chooseDownload(2); // This sura

		// The notification is checked while the downloader still runs, and it must be gone once
		// the downloader is idle.
		TestSupport.waitFor(() -> served.keySet().stream().allMatch(DownloaderTest::landed));
		assertNotNull(notification());
		awaitDownloaderIdle();
		assertNull(notification());
		assertStored(served);

		File aya1 = TestSupport.storedAya(108, 1, 1);
		// ShadowMediaPlayer needs media info registered for a data source before it can prepare
		// it: here a 4000 ms duration and no preparation delay.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(aya1.getAbsolutePath()), new ShadowMediaPlayer.MediaInfo(4000, 0));
		player.findViewById(R.id.play_pause_button).performClick();
		assertTrue(PlayerActivity.mediaPlayer.isPlaying());
	}

	@Test
	public void onMobileDataItAsksFirstAndStopLeavesNoFile() throws Exception {
		// Every qari's 1:1 is served, so a download started by mistake would find files and fail
		// the checks below.
		for (String folder : DelayedTaskScheduler.qariFolders) {
			serve(folder, 1, 1);
		}
		startPlayer();
		chooseDownload(5); // This aya by every qari

		TestSupport.waitFor(() -> "Downloads will use mobile data. Continue?".equals(latestMessage()));
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		awaitDownloaderIdle();
		assertEquals("[]", storedFiles().toString());
		// An empty path reads the total counter qmp.hits.
		assertEquals(0, hits(""));
		assertNull(notification());
	}

	@Test
	public void anAyaTheHostLacksIsTriedAgainEvery20sThenSkippedWithAFlag() throws Exception {
		DelayedTaskScheduler.currentSura = 108;
		Map<File, byte[]> served = new LinkedHashMap<>();
		for (String folder : DelayedTaskScheduler.qariFolders) {
			served.putAll(serveSura108(folder));
		}
		// That qari's 108:2 is removed from the host so that the host answers 404, and it is
		// removed from the expected map so that assertStored checks only the ayas that can land.
		String path = "/data/Husary_128kbps/108002.mp3";
		new File(System.getProperty("qmp.host.root") + path).delete();
		served.remove(stored("Husary_128kbps", 108, 2));
		wifi();
		startPlayer();
		chooseDownload(6); // This sura by every qari

		// Each round waits for the nth request for the missing aya and for its thread to end.
		// Idling the looper runs what the failure posted without moving the clock. The retry must
		// then fall exactly 20 s later: the same thread is still there after 19 999 ms, and a new
		// one appears after 1 more ms.
		for (int tries = 1; tries <= 3; tries++) {
			final int n = tries;
			TestSupport.waitFor(() -> hits(path) == n && !fileThread().isAlive());
			Thread failed = fileThread();
			shadowOf(Looper.getMainLooper()).idle();
			idleFor(19_999);
			assertSame(failed, fileThread()); // not tried again yet
			idleFor(1);
			assertNotSame(failed, fileThread());
		}
		TestSupport.waitFor(() -> served.keySet().stream().allMatch(DownloaderTest::landed));
		awaitDownloaderIdle();
		// The three retries checked above plus the last try, which gives up, make 4 requests.
		assertEquals(4, hits(path));
		assertStored(served);
		File folder = stored("Husary_128kbps", 108, 2).getParentFile();
		// The skipped aya leaves no .qmp, only a .srvrerr flag where it would have been stored.
		assertFalse(new File(folder, "108002.qmp").exists());
		assertTrue(new File(folder, "108002.qmp.srvrerr").exists());
		assertEquals("Aya 108:002 could not be downloaded and was skipped.", latestMessage());
	}

	@Test
	public void withStorageRemovedNothingStarts() throws Exception {
		serve(ALAFASY, 1, 1);
		wifi();
		startPlayer();
		// Storage is removed after the player has started, just before the download is chosen.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		ServiceController<QuranPlayerDownloaderService> service = chooseDownload(0); // This aya

		// The service ends its run without touching the host or storage.
		TestSupport.waitFor(() -> !QuranPlayerDownloaderService.downloading);
		assertEquals("[]", storedFiles().toString());
		assertEquals(0, hits(""));
		assertNull(notification());
		service.destroy(); // no notification was ever built
	}

	// a network change while an aya is on its way starts no second download beside it
	@Test
	public void aNetworkChangeDuringADownloadStartsNoSecondOne() throws Exception {
		DelayedTaskScheduler.currentSura = 108;
		Map<File, byte[]> served = serveSura108(ALAFASY);
		String held = "/data/Alafasy_128kbps/108002.mp3";
		// Holding aya 2 keeps the download in the middle of a file when the connectivity broadcast
		// arrives.
		System.setProperty("qmp.host.hold", held);
		TestSupport.setStatic(QuranPlayerDownloaderService.class, "networkReceiverGate", true);
		wifi();
		startPlayer();
		chooseDownload(2); // This sura

		TestSupport.waitFor(() -> hits(held) == 1);
		TestSupport.context().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		shadowOf(Looper.getMainLooper()).idle();
		System.clearProperty("qmp.host.hold");
		awaitDownloaderIdle();
		// Three requests in all, one per aya, show that the broadcast started no second request
		// for any aya.
		assertEquals(3, hits(""));
		assertStored(served);
	}

	@Test
	public void theNotificationsStopButtonStopsTheWholeQuran() throws Exception {
		// Sura 1's seven ayas are served so that the whole-Quran run has files to fetch.
		for (int aya = 1; aya <= 7; aya++) {
			serve(ALAFASY, 1, aya);
		}
		String held = "/data/Alafasy_128kbps/001002.mp3";
		System.setProperty("qmp.host.hold", held); // the host is slow to answer for 1:2
		wifi();
		startPlayer();
		chooseDownload(4); // The whole Quran

		// By the time the host holds 1:2, 1:1 has landed and the notification is up. The
		// notification's stop receiver is then fired directly by broadcast.
		TestSupport.waitFor(() -> hits(held) == 1);
		assertTrue(landed(stored(ALAFASY, 1, 1)));
		assertNotNull(notification());
		Context context = TestSupport.context();
		context.sendBroadcast(new Intent(context, QuranPlayerDownloaderService.DownloaderNotificationExitReceiver.class));
		shadowOf(Looper.getMainLooper()).idle();
		System.clearProperty("qmp.host.hold");
		TestSupport.waitFor(() -> !QuranPlayerDownloaderService.downloading);

		// Real and fake time both run on, so that any leftover thread or delayed task could make a
		// further request. Only 1:1 and 1:2 may have been asked for.
		Thread.sleep(300);
		idleFor(1000);
		assertEquals(2, hits(""));
		assertFalse(landed(stored(ALAFASY, 1, 2)));
		assertNull(notification());
	}

	@Test
	public void thePlayerRenamesPlacedMp3FilesToQmp() throws Exception {
		// Places a plain .mp3 at the path suraAyaPath gives for 1, 1, 1, where a user's copied
		// file would lie.
		File mp3 = new File(DelayedTaskScheduler.suraAyaPath(1, 1, 1));
		mp3.getParentFile().mkdirs();
		byte[] bytes = "a recitation copied by the user".getBytes("UTF-8");
		Files.write(mp3.toPath(), bytes);
		startPlayer();
		// The renamer the player started is built from its intent and run by hand; startCommand(0,
		// 1) passes no flags and start id 1.
		Robolectric.buildService(FileRenamerService.class, started(FileRenamerService.class)).create().startCommand(0, 1);

		File qmp = TestSupport.storedAya(1, 1, 1);
		// Done once the .qmp exists and the .mp3 is gone; the bytes must be unchanged.
		TestSupport.waitFor(() -> qmp.exists() && !mp3.exists());
		assertArrayEquals(bytes, Files.readAllBytes(qmp.toPath()));
	}

	// nothing checked (chosen qaris, chosen suras by chosen qaris) or a range from 3 to 2 (ayas, suras) starts
	// no download; one aya (from 2 to 2) and one chosen qari still download
	@Test
	public void thePanelStartsNoDownloadForAnEmptyChoiceOrAReversedRange() throws Exception {
		DelayedTaskScheduler.currentSura = 108;
		Map<File, byte[]> served = serveSura108(ALAFASY);
		wifi();
		startPlayer();
		// Drains the started-service intents up to and including the renamer's, so that the checks
		// below see only services the panel starts.
		started(FileRenamerService.class);
		// The slips in panel order are item 7 and item 8 with nothing checked, item 1 with its
		// pickers at 3 to 2, and item 3 at 3 to 2.
		for (int[] slip : new int[][]{{7}, {8}, {1, 3, 2}, {3, 3, 2}}) {
			download(slip);
			assertNull(shadowOf((Application) TestSupport.context()).getNextStartedService());
		}
		// Item 1 at 2 to 2 downloads only aya 2, so only the middle entry of the ordered map has
		// landed.
		download(1, 2, 2);
		chosenService().startCommand(0, 1);
		awaitDownloaderIdle();
		assertEquals(Arrays.asList(false, true, false), served.keySet().stream().map(DownloaderTest::landed).collect(Collectors.toList()));

		// Item 7 with its first qari checked downloads all three ayas.
		download(7, 1);
		chosenService().startCommand(0, 1);
		awaitDownloaderIdle();
		assertStored(served);
	}

	// helpers
	private void startPlayer() throws Exception {
		player = TestSupport.startPlayer();
	}

	// the user's choice: Download in the player's menu, then item index of the panel's nine modes;
	// Robolectric doesn't run started services, so the test runs the one the player started
	private ServiceController<QuranPlayerDownloaderService> chooseDownload(int index) {
		shadowOf(player).clickMenuItem(R.id.menu_download);
		AlertDialog panel = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Download", shadowOf(panel).getTitle().toString());
		shadowOf(panel.getListView()).performItemClick(index);
		// Returns the controller after onStartCommand, with no flags and start id 1.
		return chosenService().startCommand(0, 1);
	}

	// the panel item choice[0], then its Download: with its pickers set to from, to (choice[1], choice[2]),
	// or with the items numbered choice[1...] checked
	private void download(int... choice) {
		shadowOf(player).clickMenuItem(R.id.menu_download);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog().getListView()).performItemClick(choice[0]);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		for (int i = 1; i < choice.length; i++) {
			// A panel with a custom view holds its number pickers in order, from then to;
			// otherwise its list items are clicked by zero-based index.
			if (shadowOf(dialog).getView() instanceof ViewGroup) {
				((NumberPicker) ((ViewGroup) shadowOf(dialog).getView()).getChildAt(i - 1)).setValue(choice[i]);
			} else {
				shadowOf(dialog).clickOnItem(choice[i] - 1);
			}
		}
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Runs what Download posted on the main looper before the caller checks the started
		// services.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static ServiceController<QuranPlayerDownloaderService> chosenService() {
		// Fails the test if the player started no downloader service.
		return Robolectric.buildService(QuranPlayerDownloaderService.class, started(QuranPlayerDownloaderService.class)).create();
	}

	private static Intent started(Class<?> service) {
		// Each call takes intents off the queue, so the intents of other services met before the
		// match are dropped.
		for (Intent intent; (intent = shadowOf((Application) TestSupport.context()).getNextStartedService()) != null; ) {
			if (service.getName().equals(intent.getComponent().getClassName())) {
				return intent;
			}
		}
		fail(service.getSimpleName() + " was not started");
		return null;
	}

	private static void wifi() {
		ConnectivityManager manager = (ConnectivityManager) TestSupport.context().getSystemService(Context.CONNECTIVITY_SERVICE);
		// A connected wifi network, set as the active one. Without it the downloader asks before
		// using mobile data, as onMobileDataItAsksFirstAndStopLeavesNoFile shows.
		NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0,
				true, NetworkInfo.State.CONNECTED);
		shadowOf(manager).setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi);
		shadowOf(manager).setActiveNetworkInfo(wifi);
	}

	private static void idleFor(long ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	// runs the clock on until the downloader has cleared up
	private static void awaitDownloaderIdle() throws Exception {
		TestSupport.waitFor(() -> {
			// Every poll moves the fake clock on by 500 ms, so the downloader's delayed
			// main-thread steps, such as the 20 s retry, come due while the test waits.
			idleFor(500);
			return !QuranPlayerDownloaderService.downloading;
		});
	}

	private static Thread fileThread() throws Exception {
		// The thread field is private and static, so it is read by reflection with a null
		// receiver.
		Field field = QuranPlayerDownloaderService.class.getDeclaredField("fileDownloadThread");
		field.setAccessible(true);
		return (Thread) field.get(null);
	}

	private static Notification notification() {
		NotificationManager manager = (NotificationManager) TestSupport.context().getSystemService(Context.NOTIFICATION_SERVICE);
		return shadowOf(manager).getNotification(NOTIFICATION_ID);
	}

	private static String latestMessage() {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// Null when no dialog has been shown yet; String.valueOf turns a null message into "null".
		return dialog == null ? null : String.valueOf(shadowOf(dialog).getMessage());
	}

	private static File stored(String folder, int sura, int aya) {
		// qariFolders is numbered from 1, so the folder at index 0 is qari 1. A folder that is not
		// in the list gives qari 0.
		return TestSupport.storedAya(sura, aya, Arrays.asList(DelayedTaskScheduler.qariFolders).indexOf(folder) + 1);
	}

	// stored completely: the .qmp without the .incmplt that marks an unfinished download
	private static boolean landed(File qmp) {
		return qmp.exists() && !new File(qmp.getPath() + ".incmplt").exists();
	}

	private static void assertStored(Map<File, byte[]> expected) throws IOException {
		// Each expected file must have landed holding exactly the bytes the host served.
		for (Map.Entry<File, byte[]> entry : expected.entrySet()) {
			assertTrue(entry.getKey() + " landed", landed(entry.getKey()));
			assertArrayEquals(entry.getValue(), Files.readAllBytes(entry.getKey().toPath()));
		}
	}

	private static List<String> storedFiles() throws IOException {
		// Lists the files under storagePath/QuranEP as path strings. An absent folder gives an
		// empty list, which prints as "[]".
		File root = new File(DelayedTaskScheduler.storagePath, "QuranEP");
		if (!root.exists()) {
			return new ArrayList<String>();
		}
		try (Stream<Path> all = Files.walk(root.toPath())) {
			return all.filter(Files::isRegularFile).map(String::valueOf).collect(Collectors.toList());
		}
	}

	// the audio host
	private static Map<File, byte[]> serveSura108(String folder) throws IOException {
		// A LinkedHashMap keeps ayas 1, 2 and 3 in order, which the ordered landed check in the
		// panel test relies on.
		Map<File, byte[]> served = new LinkedHashMap<>();
		for (int aya = 1; aya <= 3; aya++) {
			served.put(stored(folder, 108, aya), serve(folder, 108, aya));
		}
		return served;
	}

	// writes the host's file data/<folder>/<SSS><AAA>.mp3 (a few KB, so it takes several reads)
	private static byte[] serve(String folder, int sura, int aya) throws IOException {
		// Sura 108 aya 2 gives 108002.mp3.
		String name = String.format("%03d%03d.mp3", sura, aya);
		StringBuilder body = new StringBuilder();
		// Folder, name and the current length are appended until the body reaches 3000 characters.
		// Each file's bytes therefore differ from every other file's, and a mixed-up file fails
		// the byte comparison.
		while (body.length() < 3000) {
			body.append(folder).append('/').append(name).append(body.length());
		}
		File file = new File(System.getProperty("qmp.host.root"), "data/" + folder + "/" + name);
		file.getParentFile().mkdirs();
		byte[] bytes = body.toString().getBytes("UTF-8");
		Files.write(file.toPath(), bytes);
		return bytes;
	}

	// requests the host got for a path ("": all paths)
	private static int hits(String path) {
		// Integer.getInteger reads the system property and gives 0 when it is unset.
		return Integer.getInteger("qmp.hits" + path, 0);
	}

	private static void hit(String path) {
		// The host answers requests on several threads at once, and each update is a read followed
		// by a write. System.class serves as the lock because System is loaded once per JVM and is
		// shared by every sandbox.
		synchronized (System.class) {
			for (String key : new String[]{"qmp.hits", "qmp.hits" + path}) {
				System.setProperty(key, String.valueOf(Integer.getInteger(key, 0) + 1));
			}
		}
	}

	// once per JVM: the URL factory can be set only once, and each sandbox has its own statics
	private static void startAudioHost() throws Exception {
		// A port already published means an earlier sandbox started the host.
		if (System.getProperty("qmp.host.port") != null) {
			return;
		}
		File root = Files.createTempDirectory("everyayah").toFile();
		// Port 0 lets the system pick a free port, which is read back below.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			String path = exchange.getRequestURI().getPath();
			hit(path);
			// A held path waits in 10 ms steps until the test clears the property, for at most
			// 1000 steps (about 10 s), or until the thread is interrupted.
			for (int i = 0; i < 1000 && path.equals(System.getProperty("qmp.host.hold")); i++) {
				try {
					Thread.sleep(10);
				} catch (InterruptedException e) {
					break;
				}
			}
			// The request path is resolved under the temp root. A missing file gets 404 with
			// length -1, which means no body.
			File file = new File(root, path);
			if (file.isFile()) {
				byte[] bytes = Files.readAllBytes(file.toPath());
				exchange.sendResponseHeaders(200, bytes.length);
				exchange.getResponseBody().write(bytes);
			} else {
				exchange.sendResponseHeaders(404, -1);
			}
			exchange.close();
		});
		// A cached pool lets other requests be answered while one is held.
		server.setExecutor(Executors.newCachedThreadPool());
		server.start();
		final int port = server.getAddress().getPort();
		// Only https gets this handler; returning null for other protocols leaves their default
		// handlers. Each https URL is opened as plain http on the local loopback at the host's
		// port, with the same path and query, bypassing any proxy.
		URL.setURLStreamHandlerFactory(protocol -> !"https".equals(protocol) ? null : new URLStreamHandler() {
			@Override
			protected URLConnection openConnection(URL u) throws IOException {
				return new URL("http", "127.0.0.1", port, u.getFile()).openConnection(Proxy.NO_PROXY);
			}
		});
		// The properties are published last, so the guard above skips only once the host is fully
		// set up.
		System.setProperty("qmp.host.root", root.getPath());
		System.setProperty("qmp.host.port", String.valueOf(port));
	}
}
