/*
 * Drives AudioCacheService under Robolectric through downloads, deletes, bound access, status
 * broadcasts, the size bound, and the loading, saving and merging of cache files. A loopback HTTP
 * server serves one fixed block of random bytes, and a local receiver collects every cache and
 * downloader broadcast into received. The until helper stands in for Android: it idles the main
 * looper and starts each service the code asked for, such as FileDownloader, AudioCacheSaver or
 * AudioCacheLoader. Every service controller is tracked so that tearDown can destroy it after
 * releasing any held response.
 */
package com.Free.Natural.Sounds.Ringtones.Effects.Kacer.Birds;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;

/**
 * AudioCacheService as Android starts and binds it, with its downloads served over loopback.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

	/**
	 * Prefixes that action and extra names are built from, for example EXTRA + "FROM_URI"; the
	 * built names have to equal the ones the service reads and broadcasts.
	 */
	private static final String EXTRA = "com.Free.Natural.Sounds.Ringtones.Effects.Kacer.Birds.extra.";
	private static final String CACHE = "com.Free.Natural.Sounds.Ringtones.Effects.Kacer.Birds.AudioCache.";
	private static final String DOWNLOADER = "com.Free.Natural.Sounds.Ringtones.Effects.Kacer.Birds.FileDownloader.broadcast.";
	/**
	 * 200000 bytes, so a /slow response sends 100000 of them and then holds.
	 */
	private static final byte[] AUDIO = new byte[200000];

	static {
		// A fixed seed gives every run the same bytes, and assertArrayEquals compares the stored
		// file against exactly what was served.
		new Random(7).nextBytes(AUDIO);
	}

	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Filled by receiver; await removes each intent it returns, so one broadcast is never matched
	 * twice.
	 */
	private final List<Intent> received = new ArrayList<>();
	private final List<ServiceController<?>> started = new ArrayList<>();
	/**
	 * Holds every /slow response halfway; counted down by a test, or in tearDown so no server
	 * thread stays blocked.
	 */
	private final CountDownLatch release = new CountDownLatch(1);
	private final BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			received.add(intent);
		}
	};
	private HttpServer server;
	private AudioCacheService service;

	@Before
	public void setUp() throws Exception {
		// Sets the mounted state that StorageState.isAvailable checks for, so downloads have
		// storage to write to.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// /missing* answers 404, /page* is HTML, /slow* stops halfway until the test releases it
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// A cached pool keeps serving other requests while a /slow handler blocks on release.
		server.setExecutor(Executors.newCachedThreadPool());
		server.createContext("/", exchange -> {
			String path = exchange.getRequestURI().getPath();
			// Only /page paths get text/html, which refusedDownloadsEndInAnErrorNamingTheItem
			// expects to be refused like a 404.
			exchange.getResponseHeaders().set("Content-Type", path.startsWith("/page") ? "text/html" : "audio/mpeg");
			if (path.startsWith("/missing")) {
				// A length of -1 sends the 404 with no body.
				exchange.sendResponseHeaders(404, -1);
			} else {
				// The full length is announced even for /slow, so the downloader knows the total;
				// stoppingTheDownloaderCancelsTheDownload checks the progress maximum against
				// AUDIO.length.
				exchange.sendResponseHeaders(200, AUDIO.length);
				OutputStream body = exchange.getResponseBody();
				int half = path.startsWith("/slow") ? AUDIO.length / 2 : AUDIO.length;
				body.write(AUDIO, 0, half);
				// Flushing pushes the first half out so the downloader can report PROGRESS while
				// the rest is held back.
				body.flush();
				if (half < AUDIO.length) {
					try {
						release.await();
					} catch (InterruptedException e) {
						Thread.currentThread().interrupt();
					}
					body.write(AUDIO, half, AUDIO.length - half);
				}
			}
			exchange.close();
		});
		server.start();

		// The downloader's PROGRESS and CANCELLED plus the eight cache broadcasts; the default
		// category is added so intents carrying it still match.
		IntentFilter filter = new IntentFilter(DOWNLOADER + "PROGRESS");
		filter.addAction(DOWNLOADER + "CANCELLED");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		for (String action : new String[] {"DOWNLOADING", "DOWNLOADED", "ALREADY_IN_CACHE", "ERROR", "DELETED", "STATUS_CHANGE", "SAVED", "LOADED"}) {
			filter.addAction(CACHE + "broadcast." + action);
		}
		LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
		// Only created, not started: tests call onStartCommand and the public methods directly.
		service = track(Robolectric.buildService(AudioCacheService.class).create()).get();
	}

	@After
	public void tearDown() {
		// Released before anything is stopped, so a handler still waiting on a /slow response can
		// finish.
		release.countDown();
		// Includes the controllers built in until and by the tests, not just the one from setUp.
		for (ServiceController<?> controller : started) {
			controller.destroy();
		}
		LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
		server.stop(0);
	}

	private <T extends Service> ServiceController<T> track(ServiceController<T> controller) {
		started.add(controller);
		return controller;
	}

	private String url(String path) {
		return "http://127.0.0.1:" + server.getAddress().getPort() + path;
	}

	// Makes a new, registered map the open cache, as a client that opens its cache file does
	private void open(String fileName) {
		// The map is registered before openCache is called; savedCacheOpensInANewServiceInstance
		// instead clears the registration, passes true and waits for LOADED.
		AudioCacheService.putCache(fileName, new AudioCacheMap(AudioCacheService.defaultCacheSize(), null));
		service.openCache(fileName, false);
	}

	private void command(String action, String extra, String value) {
		// For example, command("DELETE", "FROM_URI", url) delivers the action prefix plus
		// "action.DELETE" with one string extra, using start id 1.
		service.onStartCommand(new Intent(CACHE + "action." + action).putExtra(EXTRA + extra, value), 0, 1);
	}

	// Acts as Android until the condition holds: delivers what was posted to the main thread and
	// starts each service that the code started
	@SuppressWarnings("unchecked")
	private void until(BooleanSupplier condition) throws Exception {
		// At most 1000 rounds; rounds that only sleep take 10 ms each, so an idle wait gives up
		// after about ten seconds.
		for (int i = 0; i < 1000; i++) {
			// Local broadcasts and other posted work run on the main looper, so idling it is what
			// fills received before the condition is checked.
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return;
			}
			// Robolectric records startService calls without running them; each recorded intent is
			// taken here and run once.
			Intent next = shadowOf(app).getNextStartedService();
			if (next != null) {
				Class<? extends Service> type = (Class<? extends Service>) Class.forName(next.getComponent().getClassName());
				// Building with the started intent passes its extras to onStartCommand; tracking
				// it lets tearDown destroy it.
				track(Robolectric.buildService(type, next).create()).startCommand(0, 1);
			} else {
				// Nothing to run yet, so sleeping gives the server and any background download
				// time to progress.
				Thread.sleep(10);
			}
		}
		throw new AssertionError("timed out");
	}

	// The first broadcast of action that no earlier call returned
	private Intent await(String action) throws Exception {
		// A one-element array lets the lambda hand the matched intent back out.
		Intent[] found = new Intent[1];
		until(() -> {
			for (Intent intent : received) {
				if (action.equals(intent.getAction())) {
					found[0] = intent;
					// Removal returns true, which ends until, and keeps a second await for the
					// same action from returning this intent again.
					return received.remove(intent);
				}
			}
			return false;
		});
		return found[0];
	}

	private String download(String path) throws Exception {
		String url = url(path);
		// The return value tells whether the request was accepted; the file is only usable after
		// DOWNLOADED.
		assertTrue(service.download(url));
		await(CACHE + "broadcast.DOWNLOADED");
		return url;
	}

	// --- downloads ---

	@Test
	public void downloadFetchesTheFileAutoplaysSavesAndLeavesTheForeground() throws Exception {
		open("download.cache");
		String url = url("/birds.mp3");
		PendingIntent autoplay = PendingIntent.getBroadcast(app, 0, new Intent("autoplay"), PendingIntent.FLAG_IMMUTABLE);
		service.onStartCommand(new Intent(CACHE + "action.DOWNLOAD").putExtra(EXTRA + "FROM_URI", url)
				.putExtra(EXTRA + "AUTOPLAY", true).putExtra(EXTRA + "AUTOPLAY_INTENT", autoplay), 0, 1);
		// QUEUED is set before the looper has run or any downloader has been started.
		assertEquals(CacheItem.Status.QUEUED, service.getItem(url).status);

		assertEquals(url, await(CACHE + "broadcast.DOWNLOADING").getStringExtra(EXTRA + "FROM_URI"));
		Intent downloaded = await(CACHE + "broadcast.DOWNLOADED");
		String path = service.getItemPath(url);
		assertEquals(path, downloaded.getStringExtra(EXTRA + "TO_PATH"));
		// The stored file keeps the URL's .mp3 extension.
		assertTrue(path.endsWith(".mp3"));
		assertTrue(service.isCached(url));
		assertEquals(CacheItem.Status.DOWNLOADED, service.getItem(url).status);
		assertArrayEquals(AUDIO, Files.readAllBytes(new File(path).toPath()));
		// Local broadcasts do not appear in the application's broadcast list, so the first entry
		// there is the autoplay PendingIntent being sent.
		assertEquals("autoplay", shadowOf(app).getBroadcastIntents().get(0).getAction());

		// After the last running download ends, the open cache is saved under its file name and
		// the service leaves the foreground.
		assertEquals("download.cache", await(CACHE + "broadcast.SAVED").getStringExtra(EXTRA + "FILENAME"));
		assertTrue(shadowOf(service).isForegroundStopped());
	}

	@Test
	public void stoppingTheDownloaderCancelsTheDownload() throws Exception {
		open("cancel.cache");
		String url = url("/slow.mp3");
		service.download(url);
		// The downloader is started by hand, not in until, so the test holds its controller and
		// can destroy it mid-transfer.
		ServiceController<FileDownloader> downloader = track(Robolectric.buildService(FileDownloader.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1));
		await(DOWNLOADER + "PROGRESS");
		String path = service.getItemPath(url);
		// The partial file is already on disk while the server holds back the second half.
		assertTrue(new File(path).exists());
		Notification progress = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(R.id.audio_download_notification);
		assertEquals(AUDIO.length, progress.extras.getInt(Notification.EXTRA_PROGRESS_MAX));

		// Destroyed before the release so the transfer cannot finish first; releasing then
		// unblocks the read so the cancellation can end it.
		downloader.destroy();
		release.countDown();
		await(DOWNLOADER + "CANCELLED");
		// Cancelling removes the partly written file and marks the item CANCELLED.
		assertFalse(new File(path).exists());
		assertEquals(CacheItem.Status.CANCELLED, service.getItem(url).status);
	}

	@Test
	public void refusedDownloadsEndInAnErrorNamingTheItem() throws Exception {
		open("refused.cache");
		// A 404 and an HTML answer must both end in ERROR with the URL and a non-empty message.
		for (String path : new String[] {"/missing.mp3", "/page.mp3"}) {
			String url = url(path);
			service.download(url);
			Intent error = await(CACHE + "broadcast.ERROR");
			assertEquals(url, error.getStringExtra(EXTRA + "FILE"));
			assertTrue(error.getStringExtra(EXTRA + "ERROR_MESSAGE").length() > 0);
			assertEquals(CacheItem.Status.ERROR, service.getItem(url).status);
			assertFalse(service.isCached(url));
		}
	}

	@Test
	public void cachedFileIsNotFetchedAgainAndLeavesNoDownloadCounted() throws Exception {
		open("again.cache");
		String url = download("/again.mp3");
		await(CACHE + "broadcast.SAVED");

		// A request for a file already cached is still accepted but answered with ALREADY_IN_CACHE
		// and status READY, and no downloader is started.
		assertTrue(service.download(url));
		assertEquals(service.getItemPath(url), await(CACHE + "broadcast.ALREADY_IN_CACHE").getStringExtra(EXTRA + "TO_PATH"));
		assertEquals(CacheItem.Status.READY, service.getItem(url).status);
		assertNull(shadowOf(app).peekNextStartedService());

		// The next download to end is the last one again: the cache is saved
		download("/other.mp3");
		await(CACHE + "broadcast.SAVED");
		// If the cached request had been counted as a download, this save and the foreground stop
		// would not have followed the second download.
		assertTrue(shadowOf(service).isForegroundStopped());
	}

	// --- delete, bound items, status changes, size bound ---

	@Test
	public void deleteRemovesTheCachedFile() throws Exception {
		open("delete.cache");
		String url = download("/delete.mp3");
		String path = service.getItemPath(url);

		command("DELETE", "FROM_URI", url);
		Intent deleted = await(CACHE + "broadcast.DELETED");
		assertEquals(url, deleted.getStringExtra(EXTRA + "FROM_URI"));
		assertEquals(path, deleted.getStringExtra(EXTRA + "TO_PATH"));
		assertFalse(new File(path).exists());
		assertFalse(service.isCached(url));
		// The item stays in the map after a delete, reset to READY and no longer cached.
		assertEquals(CacheItem.Status.READY, service.getItem(url).status);
	}

	@Test
	public void deleteOfAGoneOrStuckFile() throws Exception {
		open("stuck.cache");
		String gone = url("/gone.mp3");
		// This item is marked downloaded and cached under a file name, but no file exists; the
		// delete still succeeds.
		service.setItemSizeAndState(gone, 5, CacheItem.Status.DOWNLOADED);
		service.setItemFlag(gone, true);
		service.cache.setFileName(gone, "gone.mp3");
		assertTrue(service.deleteCachedFile(gone));
		assertFalse(service.isCached(gone));
		assertEquals(CacheItem.Status.READY, service.getItem(gone).status);

		// A folder that holds a file cannot be deleted
		String stuck = url("/stuck.mp3");
		service.setItemFlag(stuck, true);
		service.cache.setFileName(stuck, "stuck");
		String path = service.getItemPath(stuck);
		// Creating path/inner makes the item's path a non-empty folder, which File.delete cannot
		// remove.
		assertTrue(new File(path, "inner").mkdirs());
		service.deleteCachedFile(stuck);
		Intent error = await(CACHE + "broadcast.ERROR");
		assertEquals(stuck, error.getStringExtra(EXTRA + "FILE"));
		assertEquals(app.getString(R.string.unable_to_delete_file, path), error.getStringExtra(EXTRA + "ERROR_MESSAGE"));
		// A failed delete leaves the item cached and sends ERROR with the resource message, never
		// DELETED.
		assertTrue(service.isCached(stuck));
		assertFalse(received.stream().anyMatch(intent -> intent.getAction().endsWith("DELETED")));
	}

	@Test
	@SuppressWarnings("unchecked")
	public void boundClientReadsAndSetsItems() {
		// The binder hands back the very service instance, so bound clients and commands share one
		// cache.
		AudioCacheService bound = ((LocalBinder<AudioCacheService>) service.onBind(new Intent(app, AudioCacheService.class))).getService();
		assertSame(service, bound);
		String url = url("/bound.mp3");
		assertFalse(bound.hasItem(url));
		// An item that was never set has an empty path rather than null.
		assertEquals("", bound.getItemPath(url));

		bound.setItemSizeAndState(url, 10, CacheItem.Status.QUEUED);
		bound.setItemSize(url, 20);
		bound.setItemState(url, CacheItem.Status.DOWNLOADED);
		bound.setItemFlag(url, true);
		assertTrue(bound.hasItem(url));
		assertTrue(bound.isCached(url));
		// setItemSize after setItemSizeAndState replaces the size, 10 becoming 20.
		assertEquals(20, bound.getItem(url).size);
		assertEquals(CacheItem.Status.DOWNLOADED, bound.getItem(url).status);
		assertEquals("", bound.getItemFileName(url));
		// The cache directory is AudioCache under the external storage root.
		assertEquals(new File(Environment.getExternalStorageDirectory(), "AudioCache").getPath(), bound.getCacheDirectory());
	}

	@Test
	public void statusChangesAreBroadcastAndMakeTheCacheSave() throws Exception {
		open("status.cache");
		// With no change since opening, a SAVE_CACHE that is limited to changes starts no saver.
		service.onStartCommand(new Intent(CACHE + "action.SAVE_CACHE").putExtra(EXTRA + "ONLY_IF_CHANGED", true), 0, 1);
		assertNull(shadowOf(app).peekNextStartedService());

		String url = url("/status.mp3");
		// Each state change is broadcast as STATUS_CHANGE, with the status name and the URL, and
		// marks the cache as changed.
		service.setItemState(url, CacheItem.Status.QUEUED);
		Intent change = await(CACHE + "broadcast.STATUS_CHANGE");
		assertEquals("QUEUED", change.getStringExtra(EXTRA + "STATUS"));
		assertEquals(url, change.getStringExtra(EXTRA + "FILE"));

		service.onStartCommand(new Intent(CACHE + "action.SAVE_CACHE").putExtra(EXTRA + "ONLY_IF_CHANGED", true), 0, 2);
		assertEquals("status.cache", await(CACHE + "broadcast.SAVED").getStringExtra(EXTRA + "FILENAME"));
		// A fresh map with room for 10 items reads the saved file back to prove the QUEUED state
		// was written.
		AudioCacheMap saved = new AudioCacheMap(10, null);
		saved.readFile(app, "status.cache");
		assertEquals(CacheItem.Status.QUEUED, saved.getItem(url).status);
	}

	@Test
	public void cachePastItsSizeDropsTheEldestItemAndItsFile() throws Exception {
		open("bound.cache");
		String first = download("/first.mp3");
		String path = service.getItemPath(first);
		// Adding defaultCacheSize() new, uncached keys after the download pushes the map one item
		// over its bound, so the first item, the eldest, is dropped and its file deleted.
		for (int i = 0; i < AudioCacheService.defaultCacheSize(); i++) {
			service.setItemFlag("key" + i, false);
		}
		Intent deleted = await(CACHE + "broadcast.DELETED");
		assertEquals(first, deleted.getStringExtra(EXTRA + "FROM_URI"));
		assertFalse(new File(path).exists());
		assertFalse(service.hasItem(first));
	}

	@Test
	public void smallMapDropsTheLeastRecentlyUsedItem() {
		List<String> dropped = new ArrayList<>();
		// With room for 2 items: after a and b, reading a makes b least recently used, so adding c
		// evicts b and the listener records it.
		AudioCacheMap map = new AudioCacheMap(2, (key, filePath, deleted) -> dropped.add(key));
		map.setCached("a", true);
		map.setFileName("a", "a.mp3");
		map.setCached("b", true);
		map.setFileName("b", "b.mp3");
		map.getItem("a");
		map.setSize("c", 1);
		assertTrue(map.contains("a"));
		assertFalse(map.contains("b"));
		assertEquals("b", dropped.get(0));
	}

	// --- cache files ---

	@Test
	public void loadReplacesTheOpenCacheWithTheFileAndKeepsNewerItems() throws Exception {
		open("load.cache");
		service.setItemSize("saved", 7);
		command("SAVE_CACHE", "FILENAME", "");
		await(CACHE + "broadcast.SAVED");
		AudioCacheMap before = service.cache;
		// Added after the save, so it is not in the file; the load must keep it alongside the
		// file's items.
		service.setItemSize("newer", 3);

		command("LOAD_CACHE", "FILENAME", "load.cache");
		assertEquals("load.cache", await(CACHE + "broadcast.LOADED").getStringExtra(EXTRA + "FILENAME"));
		// Loading builds a new map and registers it under the file name in place of the old one.
		assertNotSame(before, service.cache);
		assertSame(service.cache, AudioCacheService.getCache("load.cache"));
		assertEquals(7, service.getItem("saved").size);
		assertEquals(3, service.getItem("newer").size);
	}

	@Test
	public void loadOfAMissingFileOrOfAFileBeingSaved() throws Exception {
		// With no such file, the load ends in ERROR.
		command("LOAD_CACHE", "FILENAME", "missing.cache");
		await(CACHE + "broadcast.ERROR");

		open("busy.cache");
		service.setItemSize("item", 1);
		command("SAVE_CACHE", "FILENAME", "busy.cache");
		// Issued before the saver has run; only the saver is started, and LOADED follows SAVED, so
		// the load waits for the save to end.
		command("LOAD_CACHE", "FILENAME", "busy.cache");
		assertEquals(AudioCacheSaver.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
		assertNull(shadowOf(app).peekNextStartedService());
		track(Robolectric.buildService(AudioCacheSaver.class, new Intent(app, AudioCacheSaver.class)
				.putExtra(EXTRA + "FILENAME", "busy.cache")).create()).startCommand(0, 1);
		await(CACHE + "broadcast.SAVED");
		await(CACHE + "broadcast.LOADED");
	}

	@Test
	public void savedCacheOpensInANewServiceInstance() throws Exception {
		open("kept.cache");
		service.setItemSizeAndState("kept", 9, CacheItem.Status.DOWNLOADED);
		command("SAVE_CACHE", "FILENAME", "kept.cache");
		await(CACHE + "broadcast.SAVED");
		// Destroys the instance from setUp and drops the registration, so the new instance has to
		// read the saved file.
		started.remove(0).destroy();
		AudioCacheService.putCache("kept.cache", null);

		service = track(Robolectric.buildService(AudioCacheService.class).create()).get();
		service.openCache("kept.cache", true);
		// Set while the load is still pending; the test checks that the load keeps it.
		service.setItemSize("meanwhile", 1);
		await(CACHE + "broadcast.LOADED");
		assertEquals(9, service.getItem("kept").size);
		assertEquals(CacheItem.Status.DOWNLOADED, service.getItem("kept").status);
		assertTrue(service.hasItem("meanwhile"));
	}

	@Test
	public void mergeFoldsAFileIntoTheOpenCacheAndDeletesIt() throws Exception {
		open("merged.cache");
		service.setItemSize("merged", 4);
		command("SAVE_CACHE", "FILENAME", "merged.cache");
		await(CACHE + "broadcast.SAVED");
		// Unregistered so the loader reads merged.cache from its file rather than from memory.
		AudioCacheService.putCache("merged.cache", null);
		open("main.cache");

		app.startService(new Intent(app, AudioCacheLoader.class).putExtra(EXTRA + "FILENAME", "merged.cache")
				.putExtra(EXTRA + "MERGE_AND_DELETE", true));
		assertEquals("merged.cache", await(CACHE + "broadcast.LOADED").getStringExtra(EXTRA + "FILENAME"));
		assertEquals(4, service.getItem("merged").size);
		// Merging adds the file's items to the open main.cache map, registers no map under
		// merged.cache and deletes the file.
		assertSame(service.cache, AudioCacheService.getCache("main.cache"));
		assertNull(AudioCacheService.getCache("merged.cache"));
		until(() -> !app.getFileStreamPath("merged.cache").exists());

		app.startService(new Intent(app, AudioCacheLoader.class).putExtra(EXTRA + "FILENAME", "none.cache")
				.putExtra(EXTRA + "MERGE_AND_DELETE", true));
		// A merge of a file that does not exist is recorded as a notfound_ flag for that name in
		// the service's preferences.
		until(() -> app.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE).getBoolean("notfound_none.cache", false));
	}

	@Test
	public void downloadForAnotherCacheFileIsRecordedThere() throws Exception {
		open("queued.cache");
		String url = url("/elsewhere.mp3");
		PendingIntent autoplay = PendingIntent.getBroadcast(app, 0, new Intent("autoplay"), PendingIntent.FLAG_IMMUTABLE);
		service.enqueueDownload(url, false, true, autoplay);
		// The open cache changes before the download runs, yet the result must go to queued.cache,
		// where it was requested.
		open("current.cache");

		Intent downloaded = await(CACHE + "broadcast.DOWNLOADED");
		assertEquals(url, downloaded.getStringExtra(EXTRA + "FROM_URI"));
		assertFalse(service.hasItem(url));
		AudioCacheMap recorded = new AudioCacheMap(10, null);
		recorded.readFile(app, "queued.cache");
		assertTrue(recorded.isCached(url));
		assertEquals(CacheItem.Status.DOWNLOADED, recorded.getItem(url).status);
		// The file name recorded for the URL is the name of the file the download wrote.
		assertEquals(new File(downloaded.getStringExtra(EXTRA + "TO_PATH")).getName(), recorded.getFileName(url));
		assertEquals("autoplay", shadowOf(app).getBroadcastIntents().get(0).getAction());
	}
}
