/*
 * Runs AudioCacheService and its worker services inside a single Robolectric test. run() registers
 * a printing receiver, feeds each command to run(String) and prints the final record of every URI
 * named. run(String) turns a command into a start intent for the service or a direct method call,
 * then waits. await(BooleanSupplier) is the pump: it hands each queued startService intent to one
 * instance per service class, idles the main looper so that broadcasts reach their receivers, and
 * polls the condition. The receiver, the listener and the waits share the broadcasts, named and
 * service fields.
 */
package com.music.ginzo.damso;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;

/**
 * Start example: plays Android's part for AudioCacheService under Robolectric and runs the
 * commands of -Dcommands, split by ';'. It marks external storage mounted in place of the device,
 * starts each service that the code hands to startService, delivers broadcasts, prints them with
 * each status that the client's listener is told, and at the end prints each URI named.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheHost {

  final Application app = RuntimeEnvironment.getApplication();
  /**
   * Every broadcast seen, in arrival order. STOP scans this list from a saved index.
   */
  final List<Intent> broadcasts = new ArrayList<>();
  final List<String> statuses = new ArrayList<>();
  /**
   * Each URI appears once, in the order it was first named. Both the waits and the final printout
   * use it.
   */
  final Set<String> named = new LinkedHashSet<>();
  /**
   * One instance per class name, so that a later intent, such as a FileDownloader CANCEL, reaches
   * the same object and its in-memory state.
   */
  private final Map<String, Service> started = new HashMap<>();
  /**
   * A single counter for both the commands sent to the service and the delivered intents.
   */
  private int startId = 0;
  AudioCacheService service;
  /**
   * Starts true, so the first command creates the service.
   */
  private boolean stopped = true;

  @Test
  public void run() throws Exception {
    start();
    // The default is "START". Empty pieces, such as the one in "A;;B", are skipped.
    for(String command : System.getProperty("commands", "START").split(";")){
      if(command.trim().length() > 0) run(command.trim());
    }
    // Also waits for DOWNLOADING to end before the records are printed.
    await(true);
    for(String uri : named){
      System.out.println(uri + ": status " + service.getStatus(uri) + ", downloaded " + service.isDownloaded(uri)
          + ", path " + service.getFilePath(uri) + ", name " + service.getFileName(uri));
    }
  }

  void start(){
    // Makes Environment report storage as mounted, which is what MediaStorage.isAvailable checks.
    ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    final IntentFilter filter = new IntentFilter();
    // Lists both the AudioCache broadcasts and the worker broadcasts, so the printout shows each
    // step along the way.
    for(String action : new String[]{
        "com.music.ginzo.damso.AudioCache.broadcast.ALREADY_IN_CACHE", "com.music.ginzo.damso.AudioCache.broadcast.CANCELLED",
        "com.music.ginzo.damso.AudioCache.broadcast.DELETED", "com.music.ginzo.damso.AudioCache.broadcast.DOWNLOADED",
        "com.music.ginzo.damso.AudioCache.broadcast.DOWNLOADING", "com.music.ginzo.damso.AudioCache.broadcast.ERROR",
        "com.music.ginzo.damso.AudioCache.broadcast.LOADED", "com.music.ginzo.damso.AudioCache.broadcast.SAVED",
        "com.music.ginzo.damso.AudioCache.broadcast.STATUS_CHANGE", "com.music.ginzo.damso.AudioCacheLoader.broadcast.ERROR",
        "com.music.ginzo.damso.AudioCacheLoader.broadcast.LOADED", "com.music.ginzo.damso.AudioCacheSaver.broadcast.ERROR",
        "com.music.ginzo.damso.AudioCacheSaver.broadcast.SAVED", "com.music.ginzo.damso.FileDownloader.broadcast.CANCELLED",
        "com.music.ginzo.damso.FileDownloader.broadcast.DOWNLOADED", "com.music.ginzo.damso.FileDownloader.broadcast.DOWNLOADING",
        "com.music.ginzo.damso.FileDownloader.broadcast.ERROR"}) filter.addAction(action);
    // Required because every one of these broadcasts adds CATEGORY_DEFAULT, and a filter matches
    // only if it holds each category of the intent.
    filter.addCategory(Intent.CATEGORY_DEFAULT);
    app.registerReceiver(new BroadcastReceiver(){
      @Override public void onReceive(Context context, Intent intent){
        broadcasts.add(intent);
        final StringBuilder line = new StringBuilder("broadcast " + intent.getAction());
        final Bundle extras = intent.getExtras();
        if(extras != null) for(String key : extras.keySet()) line.append(' ').append(key).append('=').append(extras.get(key));
        System.out.println(line);
      }
    }, filter, Context.RECEIVER_NOT_EXPORTED);
  }

  /** A new AudioCacheService, created and bound as Android does on the first command. */
  private void create(){
    service = ((ServiceBinder) Robolectric.buildService(AudioCacheService.class).create().get().onBind(new Intent())).getService();
    // Set again on each new service, so status changes are still printed after a STOP.
    service.setListener(new CacheListener(){
      @Override public void onStatusChange(String item, ItemStatus status){
        statuses.add(item + " " + status);
        System.out.println("status " + item + " " + status);
      }
    });
    stopped = false;
  }

  void run(String command) throws Exception {
    System.out.println("> " + command);
    final String[] words = command.split("\\s+");
    // Set to "" when the command has no argument.
    final String first = words.length > 1 ? words[1] : "";
    // After STOP, the next command builds a new service, so its in-memory cache starts fresh.
    if(stopped) create();
    Intent intent = null;
    switch(words[0]){
      case "START":
        intent = new Intent("com.music.ginzo.damso.AudioCache.action.START");
        break;
      case "SET_ITEM":
        intent = new Intent("com.music.ginzo.damso.AudioCache.action.SET_ITEM");
        break;
      case "LOAD_CACHE":
        intent = new Intent("com.music.ginzo.damso.AudioCache.action.LOAD_CACHE").putExtra("com.music.ginzo.damso.extra.FILENAME", first);
        break;
      case "SAVE_CACHE":
        intent = new Intent("com.music.ginzo.damso.AudioCache.action.SAVE_CACHE").putExtra("com.music.ginzo.damso.extra.FILENAME", first);
        break;
      case "DOWNLOAD":
        named.add(first);
        // Both flags are optional. Anything other than "true", ignoring case, gives false, so
        // "DOWNLOAD u true" sets OVERWRITE only.
        intent = new Intent("com.music.ginzo.damso.AudioCache.action.DOWNLOAD").putExtra("com.music.ginzo.damso.extra.FROM_URI", first)
            .putExtra("com.music.ginzo.damso.extra.OVERWRITE", words.length > 2 && Boolean.parseBoolean(words[2]))
            .putExtra("com.music.ginzo.damso.extra.AUTOPLAY", words.length > 3 && Boolean.parseBoolean(words[3]));
        break;
      case "DELETE":
        named.add(first);
        intent = new Intent("com.music.ginzo.damso.AudioCache.action.DELETE").putExtra("com.music.ginzo.damso.extra.FROM_URI", first);
        break;
      case "loadCacheDeferred":
        // Direct calls leave intent null, so onStartCommand is skipped for them.
        service.loadCacheDeferred(first);
        break;
      case "cancelDownload":
        named.add(first);
        service.cancelDownload(first);
        break;
      case "setStatus":
        named.add(first);
        // An unknown status name or a missing word throws and fails the test.
        service.setStatus(first, ItemStatus.valueOf(words[2]));
        break;
      case "STOP":
        await(true);
        // Only broadcasts after this index count as replies to the save.
        final int seen = broadcasts.size();
        service.onDestroy();
        stopped = true;
        // While saving is still set, waits for an AudioCacheSaver reply naming savingFile. The
        // return then skips the waits at the end of run.
        if(service.saving) await(() -> {
          for(Intent broadcast : broadcasts.subList(seen, broadcasts.size())){
            if(broadcast.getAction().startsWith("com.music.ginzo.damso.AudioCacheSaver.broadcast.")
                && service.savingFile.equals(broadcast.getStringExtra("com.music.ginzo.damso.extra.FILENAME"))) return true;
          }
          return false;
        });
        return;
      default:
        throw new IllegalArgumentException("Unknown command: " + command);
    }
    if(intent != null) service.onStartCommand(intent, 0, ++startId);
    // Does not wait for DOWNLOADING, so a following cancelDownload can reach a transfer that is
    // still running.
    await(false);
    // DELETE also waits until the URI no longer reads as downloaded.
    if(words[0].equals("DELETE")) await(() -> !service.isDownloaded(first));
  }

  /** Waits until the service neither loads nor saves and no URI named is QUEUED, or DOWNLOADING when all is asked. */
  void await(final boolean all) throws Exception {
    await(() -> {
      if(service.loading || service.saving) return false;
      for(String uri : named){
        final ItemStatus status = service.getStatus(uri);
        if(status == ItemStatus.QUEUED || (all && status == ItemStatus.DOWNLOADING)) return false;
      }
      return true;
    });
  }

  void await(BooleanSupplier done) throws Exception {
    // Polls every 10 ms and returns after 20 seconds even if the condition was never met.
    for(long end = System.currentTimeMillis() + 20000; ; Thread.sleep(10)){
      // Each intent reaches the one instance of its class through a parcel, as Android hands it on.
      for(Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ){
        // The parcel round trip gives the target its own unparcelled extras, so an AudioCacheMap
        // arrives as a copy and not as the sender's object.
        final Parcel parcel = Parcel.obtain();
        intent.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        final Intent delivered = Intent.CREATOR.createFromParcel(parcel);
        parcel.recycle();
        // Without this class loader, getParcelableExtra could not find AudioCacheMap's CREATOR.
        delivered.setExtrasClassLoader(AudioCacheMap.class.getClassLoader());
        final String name = delivered.getComponent().getClassName();
        Service target = started.get(name);
        if(target == null){
          // Created on the first intent for a class, then reused.
          target = Robolectric.buildService(Class.forName(name).asSubclass(Service.class)).create().get();
          started.put(name, target);
        }
        target.onStartCommand(delivered, 0, ++startId);
      }
      // Runs the queued main-looper work, which includes delivering broadcasts that worker threads
      // sent to the registered receivers.
      shadowOf(Looper.getMainLooper()).idle();
      if(done.getAsBoolean() || System.currentTimeMillis() > end) return;
    }
  }
}
