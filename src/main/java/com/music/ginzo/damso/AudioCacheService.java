/*
 * Runs the audio cache as an Android service. It holds an AudioCache map of download entries and
 * forwards every AudioCache call to it. It drives three helper services by intent: a file
 * downloader, a cache saver and a cache loader. Their results come back as broadcasts to three
 * receivers registered in onCreate, which update this service's package-private fields and
 * re-broadcast them under its own AudioCache.broadcast actions. loadingFile, savingFile and
 * pendingFile record the load or save in flight, so duplicates are skipped and a load of another
 * cache file waits for the current one to be saved. onDestroy unregisters the receivers, saves the
 * cache and drops it, after which the delegating methods return empty defaults.
 */
package com.music.ginzo.damso;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import java.io.File;
import java.util.ArrayList;

public class AudioCacheService extends Service implements AudioCache {

  /**
   * Name of the cache file last loaded successfully. The loader receiver sets it, onDestroy saves
   * to it and loadCacheDeferred compares against it.
   */
  String cacheFile = "";
  /**
   * File whose load is in flight, or empty once onCreate or a result resets it. The loader
   * receiver ignores results for any other name.
   */
  String loadingFile;

  /**
   * File whose save is in flight, or empty. saveCache skips a second save of this same name.
   */
  String savingFile;

  /**
   * File to load once the current save ends. loadCacheDeferred sets it and the saver receiver
   * consumes it.
   */
  String pendingFile = "";

  CacheListener listener;

  /**
   * The loader receiver replaces this map and onDestroy sets it to null, which is why each
   * delegating method below checks it for null.
   */
  AudioCache cache = new AudioCacheMap();

  private final Handler handler = new Handler();
  boolean loading = false;
  boolean saving = false;

  public AudioCacheService() { super(); }

  private FileDownloaderReceiver downloaderReceiver;
  private AudioCacheSaverReceiver saverReceiver;
  private AudioCacheLoaderReceiver loaderReceiver;

  @Override
  public final CacheItem getItem(String from){
    return cache != null? cache.getItem(from) : CacheItem.empty();
  }
  @Override
  public final String getCacheDirectory(){
    return cache != null? cache.getCacheDirectory() : "";
  }
  @Override
  public final void setListener(CacheListener listener){
    this.listener = listener;
  }
  @Override
  public final void setProgress(String from, int progress){
    if(cache != null) cache.setProgress(from, progress);
  }
  @Override
  public final void setItem(String from, int progress, ItemStatus status){
    if(cache != null) cache.setItem(from, progress, status);
  }
  @Override
  public final void setStatus(String from, ItemStatus status){
    if(cache != null) cache.setStatus(from, status);
  }
  @Override
  public final void setFilePath(String from, String path){
    if(cache != null) cache.setFilePath(from, path);
  }
  @Override
  public final void setDownloaded(String from, boolean downloaded){
    if(cache != null) cache.setDownloaded(from, downloaded);
  }

  /**
   * The broadcast methods are called by the three receivers to relay results under this service's
   * own actions. Each adds CATEGORY_DEFAULT, which a receiving filter must list for the intent to
   * match.
   */
  void broadcastCancelled(String file) {
    final Intent broadcastIntent = new Intent();
    broadcastIntent.setAction("com.music.ginzo.damso.AudioCache.broadcast.CANCELLED");
    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

    broadcastIntent.putExtra("com.music.ginzo.damso.extra.FILENAME", file);

    sendBroadcast(broadcastIntent);
  }

  void broadcastLoaded(String file) {
    final Intent broadcastIntent = new Intent();
    broadcastIntent.setAction("com.music.ginzo.damso.AudioCache.broadcast.LOADED");
    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

    broadcastIntent.putExtra("com.music.ginzo.damso.extra.FILENAME", file);

    sendBroadcast(broadcastIntent);
  }

  void broadcastSaved(String file) {
    final Intent broadcastIntent = new Intent();
    broadcastIntent.setAction("com.music.ginzo.damso.AudioCache.broadcast.SAVED");
    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

    broadcastIntent.putExtra("com.music.ginzo.damso.extra.FILENAME", file);

    sendBroadcast(broadcastIntent);
  }

  /**
   * Uses the same ERROR action as broadcastFileError and broadcastErrorMessage, but with an empty
   * FILE extra. The receivers use it for load, save and message-less download errors.
   */
  void broadcastError() {
    final Intent broadcastIntent = new Intent();
    broadcastIntent.setAction("com.music.ginzo.damso.AudioCache.broadcast.ERROR");
    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

    broadcastIntent.putExtra("com.music.ginzo.damso.extra.FILE", "");

    sendBroadcast(broadcastIntent);
  }

  void broadcastFileError(String filename) {
    final Intent broadcastIntent = new Intent();
    broadcastIntent.setAction("com.music.ginzo.damso.AudioCache.broadcast.ERROR");
    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

    broadcastIntent.putExtra("com.music.ginzo.damso.extra.FILE", filename);

    sendBroadcast(broadcastIntent);
  }

  void broadcastStatusChange(String filename, ItemStatus status) {
    final Intent broadcastIntent = new Intent();
    broadcastIntent.setAction("com.music.ginzo.damso.AudioCache.broadcast.STATUS_CHANGE");
    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

    // The status travels as its enum name, so status must not be null.
    broadcastIntent.putExtra("com.music.ginzo.damso.extra.STATUS", status.name());

    broadcastIntent.putExtra("com.music.ginzo.damso.extra.FILE", filename);

    sendBroadcast(broadcastIntent);
  }

  void broadcastErrorMessage(String filename, String message) {
    final Intent broadcastIntent = new Intent();
    broadcastIntent.setAction("com.music.ginzo.damso.AudioCache.broadcast.ERROR");
    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

    broadcastIntent.putExtra("com.music.ginzo.damso.extra.ERROR_MESSAGE", message);
    broadcastIntent.putExtra("com.music.ginzo.damso.extra.FILE", filename);

    sendBroadcast(broadcastIntent);
  }

  void broadcastDownloading(String from, String filename) {
    final Intent broadcastIntent = new Intent();
    broadcastIntent.setAction("com.music.ginzo.damso.AudioCache.broadcast.DOWNLOADING");
    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

    broadcastIntent.putExtra("com.music.ginzo.damso.extra.FROM_URI", from);

    broadcastIntent.putExtra("com.music.ginzo.damso.extra.TO_PATH", filename);

    sendBroadcast(broadcastIntent);
  }

  void broadcastDownloaded(String from, String filename, boolean autoplay) {
    final Intent broadcastIntent = new Intent();
    broadcastIntent.setAction("com.music.ginzo.damso.AudioCache.broadcast.DOWNLOADED");
    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

    broadcastIntent.putExtra("com.music.ginzo.damso.extra.FROM_URI", from);

    broadcastIntent.putExtra("com.music.ginzo.damso.extra.TO_PATH", filename);

    broadcastIntent.putExtra("com.music.ginzo.damso.extra.AUTOPLAY", autoplay);

    sendBroadcast(broadcastIntent);
  }

  void broadcastDeleted(String from, String filename) {
    final Intent broadcastIntent = new Intent();
    broadcastIntent.setAction("com.music.ginzo.damso.AudioCache.broadcast.DELETED");
    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

    broadcastIntent.putExtra("com.music.ginzo.damso.extra.FROM_URI", from);

    broadcastIntent.putExtra("com.music.ginzo.damso.extra.TO_PATH", filename);

    sendBroadcast(broadcastIntent);
  }

  @Override
  public IBinder onBind(Intent intent){
    return new ServiceBinder(this);
  }

  private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter){
    // From API 33, a dynamically registered receiver must say whether it is exported.
    // RECEIVER_NOT_EXPORTED limits these receivers to broadcasts from this app.
    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
      registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
    } else {
      registerReceiver(receiver, filter);
    }
  }

  @Override
  public void onCreate(){
    // A null cache or the shared EMPTY map is replaced by a fresh map, so the listener below goes
    // onto a map this service owns.
    if(cache == null || cache == AudioCacheMap.EMPTY) cache = new AudioCacheMap();
    cache.setListener(new CacheMapListener(this));

    // Each receiver is created and registered at most once while its field is null; onDestroy
    // unregisters it and nulls the field again.
    if(downloaderReceiver == null) {
      final IntentFilter filter = new IntentFilter("com.music.ginzo.damso.FileDownloader.broadcast.DOWNLOADED");
      filter.addAction("com.music.ginzo.damso.FileDownloader.broadcast.DOWNLOADING");
      filter.addAction("com.music.ginzo.damso.FileDownloader.broadcast.CANCELLED");
      filter.addAction("com.music.ginzo.damso.FileDownloader.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      downloaderReceiver = new FileDownloaderReceiver(this);
      if (downloaderReceiver != null) {
        registerAppReceiver(downloaderReceiver, filter);
      }
    }

    if(saverReceiver == null) {
      final IntentFilter filter = new IntentFilter("com.music.ginzo.damso.AudioCacheSaver.broadcast.SAVED");
      filter.addAction("com.music.ginzo.damso.AudioCacheSaver.broadcast.CANCELLED");
      filter.addAction("com.music.ginzo.damso.AudioCacheSaver.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      saverReceiver = new AudioCacheSaverReceiver(this);
      if (saverReceiver != null) {
        registerAppReceiver(saverReceiver, filter);
        // Registering the saver and loader receivers also resets the matching in-flight state to
        // idle.
        saving = false;
        savingFile = "";
      }
    }

    if(loaderReceiver == null) {
      final IntentFilter filter = new IntentFilter("com.music.ginzo.damso.AudioCacheLoader.broadcast.LOADED");
      filter.addAction("com.music.ginzo.damso.AudioCacheLoader.broadcast.CANCELLED");
      filter.addAction("com.music.ginzo.damso.AudioCacheLoader.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      loaderReceiver = new AudioCacheLoaderReceiver(this);
      if (loaderReceiver != null) {
        registerAppReceiver(loaderReceiver, filter);
        loading = false;
        loadingFile = "";
      }
    }
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId){
    // Dispatches on the action. START and SET_ITEM do nothing beyond starting the service, and an
    // unknown action is ignored.
    final String action = intent.getAction();
    if(action.equals("com.music.ginzo.damso.AudioCache.action.START")){
    }else if(action.equals("com.music.ginzo.damso.AudioCache.action.SAVE_CACHE")){
      String filename = intent.getStringExtra("com.music.ginzo.damso.extra.FILENAME");
      // A missing or empty FILENAME falls back to the default cache file name, for both saving and
      // loading.
      if(filename == null || filename.length() == 0) filename = "com.music.ginzo.damso_cache.dat";
      saveCache(filename);
    }else if(action.equals("com.music.ginzo.damso.AudioCache.action.LOAD_CACHE")){
      String filename = intent.getStringExtra("com.music.ginzo.damso.extra.FILENAME");
      if(filename == null || filename.length() == 0) filename = "com.music.ginzo.damso_cache.dat";
      loadCache(filename);
    }else if(action.equals("com.music.ginzo.damso.AudioCache.action.SET_ITEM")){
    }else if(action.equals("com.music.ginzo.damso.AudioCache.action.DOWNLOAD")){
      final String from = intent.getStringExtra("com.music.ginzo.damso.extra.FROM_URI");
      boolean overwrite = intent.getBooleanExtra("com.music.ginzo.damso.extra.OVERWRITE", false);
      boolean autoplay = intent.getBooleanExtra("com.music.ginzo.damso.extra.AUTOPLAY", false);
      download(from, overwrite, autoplay);
    }else if(action.equals("com.music.ginzo.damso.AudioCache.action.DELETE")){
      final String from = intent.getStringExtra("com.music.ginzo.damso.extra.FROM_URI");
      deleteCachedFile(from);
    }
    // With START_NOT_STICKY, the system does not recreate the service after its process is killed
    // unless a new start request arrives.
    return Service.START_NOT_STICKY;
  }

  @Override
  public boolean onUnbind(Intent intent){
    return true;   // Ensures onRebind() is called when a client re-binds.
  }

  @Override
  public void onDestroy(){
    // Receivers are unregistered first, so no helper result reaches this service once its cache is
    // dropped below.
    if(downloaderReceiver != null){
      unregisterReceiver(downloaderReceiver);
      downloaderReceiver = null;
    }
    if(saverReceiver != null){
      unregisterReceiver(saverReceiver);
      saverReceiver = null;
      saving = false;
      savingFile = "";
    }
    if(loaderReceiver != null){
      unregisterReceiver(loaderReceiver);
      loaderReceiver = null;
      loading = false;
      loadingFile = "";
    }

    // savingFile was cleared just above, so this save is not skipped as a duplicate of an
    // unfinished one. It must run before cache is set to null, because saveCache does nothing
    // without a cache.
    saveCache(cacheFile);

    if(cache != null) cache.setListener(null);
    cache = null;
  }

  @Override
  public final boolean contains(String item){ return cache != null ? cache.contains(item) : false; }
  @Override
  public final boolean isDownloaded(String item){ return cache != null ? cache.isDownloaded(item) : false; }
  @Override
  public final ItemStatus getStatus(String item){ return cache != null ? cache.getStatus(item) : ItemStatus.NONE; }
  @Override
  public final String getFilePath(String item){ return cache != null ? cache.getFilePath(item) : ""; }
  @Override
  public final String getFileName(String item){ return cache != null ? cache.getFileName(item) : ""; }
  @Override
  public final String generateFilePath(String item){ return cache != null ? cache.generateFilePath(item) : ""; }
  /**
   * Returns true when the item is reported as already cached or the download was handed to
   * FileDownloader. Returns false with no cache, a null or empty URI, or unavailable media
   * storage.
   */
  public final boolean download(String from, boolean overwrite, boolean autoplay){

    if(cache != null && from != null && from.length() > 0) {
      // An already downloaded file that still exists is reported as cached instead of downloaded again
      if(!overwrite && cache.isDownloaded(from)) {
        String filename = cache.getFilePath(from);
        // If the recorded file is gone from disk, control falls through and the item is downloaded
        // again.
        if(new File(filename).exists()) {
          cache.setStatus(from, ItemStatus.READY);

          final Intent broadcastIntent = new Intent();
          broadcastIntent.setAction("com.music.ginzo.damso.AudioCache.broadcast.ALREADY_IN_CACHE");
          broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

          broadcastIntent.putExtra("com.music.ginzo.damso.extra.FROM_URI", from);

          broadcastIntent.putExtra("com.music.ginzo.damso.extra.TO_PATH", filename);

          broadcastIntent.putExtra("com.music.ginzo.damso.extra.AUTOPLAY", autoplay);

          sendBroadcast(broadcastIntent);

          return true;
        }
      }
      if(MediaStorage.isAvailable()) {
        cache.setStatus(from, ItemStatus.QUEUED);

        // The cache directory is created before a path inside it is generated and stored for this
        // URI, and that stored path becomes TO_PATH.
        new File(cache.getCacheDirectory()).mkdirs();

        cache.setFilePath(from, cache.generateFilePath(from));

        // FileDownloader reports back by broadcast to FileDownloaderReceiver. That receiver moves
        // the item from QUEUED to DOWNLOADING, then to DOWNLOADED, CANCELLED or ERROR.
        final Intent downloadIntent = new Intent(this, FileDownloader.class);
        downloadIntent.putExtra("com.music.ginzo.damso.extra.FROM_URI", from);
        downloadIntent.putExtra("com.music.ginzo.damso.extra.TO_PATH", cache.getFilePath(from));
        downloadIntent.putExtra("com.music.ginzo.damso.extra.ACCEPT_HEADER", "audio/*");
        downloadIntent.putExtra("com.music.ginzo.damso.extra.AUTOPLAY", autoplay);
        downloadIntent.putExtra("com.music.ginzo.damso.extra.OVERWRITE", false);

        final ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
        unacceptableMimeTypes.add("text/html");
        downloadIntent.putStringArrayListExtra("com.music.ginzo.damso.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);

        startService(downloadIntent);

        return true;
      }
    }
    return false;
  }

  public final boolean deleteCachedFile(final String from){
    // Returns false with no cache, a null or empty URI, unavailable storage or an item not marked
    // downloaded. Otherwise it returns true, even though deletion finishes later on a background
    // task.
    if(cache == null || from == null || from.length() == 0 || !MediaStorage.isAvailable() || !cache.isDownloaded(from)) return false;

    final String filename = cache.getFilePath(from);

    if(filename != null && filename.length() > 0){
      if(new File(filename).exists()){
        new FileDeleteTask(new FileDeleteCallback(){
          @Override public void processFileDeleted(final boolean result, final int filesDeleted, final String[] filenames, final String error){

            // Success needs at least one file deleted; any other outcome is broadcast as a file
            // error for this path.
            if(result && filesDeleted > 0){

              // The service's own setters skip the cache once onDestroy has dropped it.
              setDownloaded(from, false);
              setStatus(from, ItemStatus.READY);

              broadcastDeleted(from, filename);

              return;
            }

            broadcastFileError(filename);
          }
        }
        ).execute(filename);
      }else{

        // A file already missing from disk only needs its entry reset, done synchronously and with
        // no broadcast.
        cache.setDownloaded(from, false);
        cache.setStatus(from, ItemStatus.READY);
      }
    }
    return true;
  }

  final void loadCache(String filename){

    // A repeat request for the file already loading is dropped. A different file replaces
    // loadingFile, so the loader receiver then ignores the older load's results.
    if(filename != null && filename.length() > 0 && cache != null && !filename.equals(loadingFile)){

      final Intent loaderIntent = new Intent(this, AudioCacheLoader.class);

      loaderIntent.putExtra("com.music.ginzo.damso.extra.FILENAME", filename);
      // cacheFile is not changed here; the loader receiver sets it only when the load succeeds.
      loading = true;
      loadingFile = filename;

      startService(loaderIntent);

      // Clearing a matching pendingFile stops the saver receiver from starting the same load a
      // second time.
      if(filename.equals(pendingFile)) pendingFile = "";
    }
  }
  /**
   * Loads at once when no cache file has been loaded yet, and only clears pendingFile when
   * filename is already current. Otherwise it saves first. Example: with cacheFile "a.dat" and a
   * request for "b.dat", pendingFile becomes "b.dat" and "a.dat" is saved; the saver receiver
   * loads "b.dat" when that save ends.
   */
  public final void loadCacheDeferred(String filename){
    if(filename != null && filename.length() > 0){
      if(cacheFile == null || cacheFile.length() == 0) loadCache(filename);
      else if(!filename.equals(cacheFile)){
        // The current cache is saved first; the pending file is loaded once saving ends
        pendingFile = filename;
        saveCache(cacheFile);
      }else{
        pendingFile = "";
      }
    }
  }

  private void saveCache(String filename){
    // Skipped with no cache or while this same file is being saved. A save under a different name
    // overwrites savingFile.
    if(filename != null && filename.length() > 0 && cache != null && !filename.equals(savingFile)){
      final Intent saverIntent = new Intent(this, AudioCacheSaver.class);
      // The whole map goes to AudioCacheSaver as a Parcelable extra, so cache must be an
      // AudioCacheMap here.
      saverIntent.putExtra("com.music.ginzo.damso.extra.AUDIO_CACHE", (AudioCacheMap) cache);
      saverIntent.putExtra("com.music.ginzo.damso.extra.FILENAME", filename);

      saving = true;
      savingFile = filename;
      startService(saverIntent);
    }
  }

  /**
   * Only an item whose status is DOWNLOADING gets a CANCEL request to FileDownloader. The
   * downloader's CANCELLED broadcast then sets its status.
   */
  public final void cancelDownload(String from){
    if(cache != null && from != null && from.length() > 0) {
      final ItemStatus status = cache.getStatus(from);

      if (status == ItemStatus.QUEUED) {
        // Queued downloads are not cancelled here
      } else if (status == ItemStatus.DOWNLOADING) {

        final Intent downloadIntent = new Intent("com.music.ginzo.damso.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);

        downloadIntent.putExtra("com.music.ginzo.damso.extra.FROM_URI", from);

        startService(downloadIntent);
      }
    }
  }
}
