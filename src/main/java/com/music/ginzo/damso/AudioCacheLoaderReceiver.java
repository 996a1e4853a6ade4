/*
 * Handles the loader service's result broadcasts, but only for the file named in the service's
 * loadingFile. Results for any other filename are ignored. On success it swaps the received map in
 * as the service's cache, attaches a listener and re-announces the load. On cancel or error it
 * only re-announces. Every matched case ends by clearing the loading state.
 */
package com.music.ginzo.damso;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AudioCacheLoaderReceiver extends BroadcastReceiver {

  final AudioCacheService service;

  public AudioCacheLoaderReceiver(final AudioCacheService service){
    super();

    this.service = service;
  }

  @Override
  public void onReceive(Context context, Intent intent){
    final String action = intent.getAction();
    if("com.music.ginzo.damso.AudioCacheLoader.broadcast.LOADED".equals(action)) {
      final String filename = intent.getStringExtra("com.music.ginzo.damso.extra.FILENAME");

      // Matching loadingFile drops results of an older load whose file was replaced by a newer
      // loadCache request.
      if(filename != null && filename.equals(service.loadingFile)) {

        service.cacheFile = filename;

        service.cache = (AudioCacheMap) intent.getParcelableExtra("com.music.ginzo.damso.extra.AUDIO_CACHE");
        if(filename.equals(service.pendingFile)) service.pendingFile = "";

        service.cache.setListener(new LoadedCacheListener(this));
        service.broadcastLoaded(filename);

        service.loading = false;
        service.loadingFile = "";
      }
    }else if("com.music.ginzo.damso.AudioCacheLoader.broadcast.CANCELLED".equals(action)){
      final String filename = intent.getStringExtra("com.music.ginzo.damso.extra.FILENAME");
      if(filename != null && filename.equals(service.loadingFile)) {
        service.broadcastCancelled(filename);

        service.loading = false;
        service.loadingFile = "";
      }
    }else if("com.music.ginzo.damso.AudioCacheLoader.broadcast.ERROR".equals(action)){
      final String filename = intent.getStringExtra("com.music.ginzo.damso.extra.FILENAME");
      if(filename != null && filename.equals(service.loadingFile)) {
        service.broadcastError();
        service.loading = false;
        service.loadingFile = "";
      }
    }
  }

}
