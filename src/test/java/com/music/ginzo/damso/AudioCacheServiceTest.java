/*
 * Tests each cache job by sending commands through AudioCacheHost and checking service state,
 * cache files and the recorded broadcasts, against a local HTTP server started before each test.
 * Download tests need the server; save and load tests only need the named cache files; the parcel
 * test needs neither. The release latch is shared by the server's slow handler and tearDown, so a
 * held-open /slow body ends when the test does. Waiting on the host after a command is needed
 * wherever the result arrives off the command's own thread, such as a finished download or a
 * delete.
 */
package com.music.ginzo.damso;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Environment;
import android.os.Parcel;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * Each job through AudioCacheHost, against an HTTP server that answers a path with its own name
 * as the body, .html paths as text/html, and /slow paths with a body that stops halfway until the
 * test ends.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

  private final AudioCacheHost host = new AudioCacheHost();
  /**
   * Counted down only in tearDown; a /slow handler blocks on it between the two halves of its
   * body.
   */
  private final CountDownLatch release = new CountDownLatch(1);
  private HttpServer server;
  /**
   * Server origin without a trailing slash, so a test appends a path such as "/a.mp3" to form a
   * URI.
   */
  private String base;

  @Before
  public void setUp() throws Exception {
    // Port 0 lets the system pick a free port, so parallel runs don't collide; the real port is
    // read back once the server has started.
    server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    // A pool that adds threads as needed lets a /slow exchange sit blocked without holding up
    // other requests to the same server.
    server.setExecutor(Executors.newCachedThreadPool());
    server.createContext("/", exchange -> {
      final String path = exchange.getRequestURI().getPath();
      final byte[] body = path.getBytes(StandardCharsets.UTF_8);
      final boolean slow = path.startsWith("/slow");
      exchange.getResponseHeaders().set("Content-Type", path.endsWith(".html") ? "text/html" : "audio/mpeg");
      // A slow response declares twice the body length: "/slow.mp3" is 9 bytes, so 18 are
      // announced but only 9 arrive at first, which leaves the download running.
      exchange.sendResponseHeaders(200, slow ? 2 * body.length : body.length);
      try(OutputStream out = exchange.getResponseBody()){
        out.write(body);
        out.flush();
        // The second half is written only if the latch opens within 20 seconds; on a timeout the
        // body stays short of its declared length.
        if(slow && release.await(20, TimeUnit.SECONDS)) out.write(body);
      }catch(InterruptedException e){
        Thread.currentThread().interrupt();
      }
    });
    server.start();
    base = "http://127.0.0.1:" + server.getAddress().getPort();
    // The host is started and sent START only after the server is listening and base is set.
    host.start();
    host.run("START");
  }

  @After
  public void tearDown(){
    // Opening the latch before stopping lets any blocked /slow handler return instead of waiting
    // out its timeout.
    release.countDown();
    server.stop(0);
  }

  /**
   * Scans every recorded broadcast and keeps the latest match, so a repeated action yields its
   * newest intent; returns null if none matched.
   */
  private Intent last(String action){
    Intent found = null;
    for(Intent intent : host.broadcasts) if(intent.getAction().equals(action)) found = intent;
    return found;
  }

  private File file(String uri){
    return new File(host.service.getFilePath(uri));
  }

  @Test
  public void downloadsEachUriIntoItsFileAndAnswersACachedOneFromTheCache() throws Exception {
    // Each entry is a path, optionally followed by more command words; only the first word is the
    // URI path, and an entry ending in "true" must produce an AUTOPLAY extra of true.
    for(String name : new String[]{"/a.mp3 false true", "/b.mp3"}){
      host.run("DOWNLOAD " + base + name);
      host.await(true);
      final String uri = base + name.split(" ")[0];
      assertEquals(ItemStatus.DOWNLOADED, host.service.getStatus(uri));
      // The server's body is the path itself, so the file must contain exactly "/a.mp3" or
      // "/b.mp3".
      assertEquals(name.split(" ")[0], new String(Files.readAllBytes(file(uri).toPath()), StandardCharsets.UTF_8));
      final Intent downloaded = last("com.music.ginzo.damso.AudioCache.broadcast.DOWNLOADED");
      assertEquals(uri, downloaded.getStringExtra("com.music.ginzo.damso.extra.FROM_URI"));
      assertEquals(name.endsWith("true"), downloaded.getBooleanExtra("com.music.ginzo.damso.extra.AUTOPLAY", false));
    }

    // A second request for a downloaded URI is answered from the cache and leaves the status READY
    // rather than DOWNLOADED.
    host.run("DOWNLOAD " + base + "/a.mp3");
    assertEquals(file(base + "/a.mp3").getPath(), last("com.music.ginzo.damso.AudioCache.broadcast.ALREADY_IN_CACHE").getStringExtra("com.music.ginzo.damso.extra.TO_PATH"));
    assertEquals(ItemStatus.READY, host.service.getStatus(base + "/a.mp3"));
  }

  @Test
  public void refusesAnHtmlAnswerWithAnErrorAndNoFile() throws Exception {
    // The server labels .html paths text/html, and the service must reject that answer.
    host.run("DOWNLOAD " + base + "/page.html");
    assertEquals(ItemStatus.ERROR, host.service.getStatus(base + "/page.html"));
    assertEquals(base + "/page.html", last("com.music.ginzo.damso.AudioCache.broadcast.ERROR").getStringExtra("com.music.ginzo.damso.extra.FILE"));
    assertFalse(file(base + "/page.html").exists());
  }

  @Test
  public void cancelsARunningDownloadAndRemovesItsPartialFile() throws Exception {
    host.run("DOWNLOAD " + base + "/slow.mp3");
    // DOWNLOADING can be read right after the command because the slow body is held half sent
    // until tearDown.
    assertEquals(ItemStatus.DOWNLOADING, host.service.getStatus(base + "/slow.mp3"));
    host.run("cancelDownload " + base + "/slow.mp3");
    // Cancellation completes asynchronously, so the test polls for CANCELLED before checking that
    // the partial file is gone.
    host.await(() -> host.service.getStatus(base + "/slow.mp3") == ItemStatus.CANCELLED);
    assertEquals(ItemStatus.CANCELLED, host.service.getStatus(base + "/slow.mp3"));
    assertFalse(file(base + "/slow.mp3").exists());
  }

  @Test
  public void deletesADownloadedFile() throws Exception {
    host.run("DOWNLOAD " + base + "/a.mp3");
    host.await(true);
    final File downloaded = file(base + "/a.mp3");
    // After the delete, the entry stays present with status READY but is no longer marked
    // downloaded.
    host.run("DELETE " + base + "/a.mp3");
    host.await(() -> last("com.music.ginzo.damso.AudioCache.broadcast.DELETED") != null);
    assertFalse(downloaded.exists());
    assertEquals(ItemStatus.READY, host.service.getStatus(base + "/a.mp3"));
    assertFalse(host.service.isDownloaded(base + "/a.mp3"));

    // A delete that ends after the service is destroyed still removes its file.
    host.run("DOWNLOAD " + base + "/b.mp3");
    host.await(true);
    final File late = file(base + "/b.mp3");
    host.service.deleteCachedFile(base + "/b.mp3");
    // onDestroy runs right after the delete is requested, and the DELETED broadcast for b.mp3 must
    // still arrive and the file must still be removed.
    host.service.onDestroy();
    host.await(() -> base.concat("/b.mp3").equals(last("com.music.ginzo.damso.AudioCache.broadcast.DELETED").getStringExtra("com.music.ginzo.damso.extra.FROM_URI")));
    assertFalse(late.exists());
  }

  @Test
  public void loadBringsBackEachFieldThatSaveWrote() throws Exception {
    // The space in the path checks that a file path round-trips through save and load unchanged.
    host.service.setFilePath("uri", "/music/a b.mp3");
    host.service.setDownloaded("uri", true);
    host.service.setItem("uri", 42, ItemStatus.READY);
    host.run("SAVE_CACHE songs.dat");
    // These changes after the save must be undone by loading the same file.
    host.service.setItem("uri", 7, ItemStatus.ERROR);
    host.service.setDownloaded("uri", false);
    host.run("LOAD_CACHE songs.dat");
    final CacheItem item = host.service.getItem("uri");
    assertEquals(ItemStatus.READY, item.status);
    assertTrue(item.downloaded);
    assertEquals("/music/a b.mp3", item.filePath);
    assertEquals(42, item.progress);
  }

  @Test
  public void loadCacheDeferredSavesTheCurrentFileThenLoadsTheNewOne() throws Exception {
    host.run("LOAD_CACHE one.dat");
    host.run("setStatus uri READY");
    // The previous cache file is saved before two.dat loads; two.dat doesn't exist yet, so "uri"
    // is missing after the load, and SAVED must come before LOADED.
    host.run("loadCacheDeferred two.dat");
    assertEquals("two.dat", host.service.cacheFile);
    assertFalse(host.service.contains("uri"));
    assertTrue(host.broadcasts.indexOf(last("com.music.ginzo.damso.AudioCache.broadcast.SAVED"))
        < host.broadcasts.indexOf(last("com.music.ginzo.damso.AudioCache.broadcast.LOADED")));
    // Switching back to one.dat shows that the deferred save wrote "uri" into the previous file.
    host.run("loadCacheDeferred one.dat");
    assertEquals(ItemStatus.READY, host.service.getStatus("uri"));
  }

  @Test
  public void stopSavesUnderTheNameLastLoaded() throws Exception {
    host.run("LOAD_CACHE songs.dat");
    host.run("setStatus uri READY");
    // STOP must write to songs.dat, the last name loaded, so the reload below finds "uri" READY.
    host.run("STOP");
    host.run("LOAD_CACHE songs.dat");
    assertEquals(ItemStatus.READY, host.service.getStatus("uri"));
  }

  @Test
  public void setStatusIsBroadcastAndToldToTheClientListener() throws Exception {
    host.run("setStatus uri QUEUED");
    final Intent change = last("com.music.ginzo.damso.AudioCache.broadcast.STATUS_CHANGE");
    assertEquals("uri", change.getStringExtra("com.music.ginzo.damso.extra.FILE"));
    assertEquals("QUEUED", change.getStringExtra("com.music.ginzo.damso.extra.STATUS"));
    // The client listener receives each status change as the URI and the status name joined by one
    // space.
    assertEquals("uri QUEUED", host.statuses.get(host.statuses.size() - 1));
  }

  @Test
  public void aParcelKeepsEveryEntryAndField(){
    final AudioCacheMap map = new AudioCacheMap();
    map.setItem("first", 42, ItemStatus.DOWNLOADED);
    map.setDownloaded("first", true);
    map.setFilePath("first", "/music/first.mp3");
    // "second" has only a status set, so the copy must keep an entry whose other fields were never
    // set.
    map.setStatus("second", ItemStatus.CANCELLED);
    final Parcel parcel = Parcel.obtain();
    map.writeToParcel(parcel, 0);
    // The parcel is rewound so the reading starts at the first byte written.
    parcel.setDataPosition(0);
    final AudioCacheMap copy = AudioCacheMap.CREATOR.createFromParcel(parcel);
    assertEquals(map.items.keySet(), copy.items.keySet());
    for(String uri : map.items.keySet()){
      assertEquals(map.getStatus(uri), copy.getStatus(uri));
      assertEquals(map.isDownloaded(uri), copy.isDownloaded(uri));
      assertEquals(map.getFilePath(uri), copy.getFilePath(uri));
      assertEquals(map.getItem(uri).progress, copy.getItem(uri).progress);
    }
  }

  @Test
  public void receiversDropResultsForAnotherFile() throws Exception {
    final AudioCacheMap other = new AudioCacheMap();
    other.setStatus("uri", ItemStatus.READY);
    // Loader and saver results name other.dat, not the service's cache file, so the service must
    // ignore them: no entry is taken and no LOADED or SAVED is broadcast.
    host.app.sendBroadcast(new Intent("com.music.ginzo.damso.AudioCacheLoader.broadcast.LOADED").addCategory(Intent.CATEGORY_DEFAULT)
        .putExtra("com.music.ginzo.damso.extra.FILENAME", "other.dat").putExtra("com.music.ginzo.damso.extra.AUDIO_CACHE", other));
    host.app.sendBroadcast(new Intent("com.music.ginzo.damso.AudioCacheSaver.broadcast.SAVED").addCategory(Intent.CATEGORY_DEFAULT)
        .putExtra("com.music.ginzo.damso.extra.FILENAME", "other.dat"));
    host.await(false);
    assertFalse(host.service.contains("uri"));
    assertNull(last("com.music.ginzo.damso.AudioCache.broadcast.LOADED"));
    assertNull(last("com.music.ginzo.damso.AudioCache.broadcast.SAVED"));
  }

  @Test
  public void aFailedSaveStillStartsThePendingLoad() throws Exception {
    host.run("LOAD_CACHE one.dat");
    // A folder in the place of the file makes the save fail.
    assertTrue(host.app.getFileStreamPath("one.dat").mkdir());
    host.run("loadCacheDeferred two.dat");
    assertNotNull(last("com.music.ginzo.damso.AudioCacheSaver.broadcast.ERROR"));
    // Despite the saver's ERROR broadcast, the pending load still runs and switches the cache file
    // to two.dat.
    assertEquals("two.dat", host.service.cacheFile);
  }

  @Test
  public void aCorruptCacheFileGivesAnErrorAndAMissingOneLoadsEmpty() throws Exception {
    host.service.setStatus("uri", ItemStatus.READY);
    Files.write(host.app.getFileStreamPath("bad.dat").toPath(), "not a cache".getBytes(StandardCharsets.UTF_8));
    host.run("LOAD_CACHE bad.dat");
    assertNotNull(last("com.music.ginzo.damso.AudioCache.broadcast.ERROR"));
    // A load that fails leaves the current entries in place.
    assertTrue(host.service.contains("uri"));
    host.run("LOAD_CACHE missing.dat");
    // A missing file counts as an empty cache: the load succeeds and replaces the entries, so
    // "uri" disappears.
    assertEquals("missing.dat", last("com.music.ginzo.damso.AudioCache.broadcast.LOADED").getStringExtra("com.music.ginzo.damso.extra.FILENAME"));
    assertFalse(host.service.contains("uri"));
  }

  @Test
  public void downloadIsRefusedForAnEmptyUriOrUnmountedStorage(){
    assertFalse(host.service.download("", true, false));
    // Robolectric's shadow reports external storage as unmounted from here on, so download must
    // refuse and leave the status NONE.
    ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
    assertFalse(host.service.download(base + "/a.mp3", true, false));
    assertEquals(ItemStatus.NONE, host.service.getStatus(base + "/a.mp3"));
  }
}
