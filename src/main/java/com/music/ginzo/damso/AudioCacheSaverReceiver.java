/*
 * Handles the saver service's result broadcasts, but only for the file named in the service's
 * savingFile; any other filename is ignored. Saved, cancelled and error outcomes all follow the
 * same path. Each is re-announced, the saving state is cleared, and then pendingFile is loaded if
 * one is queued. That last step completes the save-then-load sequence that loadCacheDeferred
 * starts.
 */
package com.music.ginzo.damso;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AudioCacheSaverReceiver extends BroadcastReceiver {

  final AudioCacheService service;

  public AudioCacheSaverReceiver(final AudioCacheService service){
    super();

    this.service = service;
  }

  @Override
  public void onReceive(Context context, Intent intent){
    final String action = intent.getAction();
    if("com.music.ginzo.damso.AudioCacheSaver.broadcast.SAVED".equals(action)) {
      final String filename = intent.getStringExtra("com.music.ginzo.damso.extra.FILENAME");
      if(filename != null && filename.equals(service.savingFile)) {

        service.broadcastSaved(filename);
        // savingFile is cleared before any pending load starts, so a later saveCache of the same
        // name is not skipped by its duplicate check.
        service.saving = false;
        service.savingFile = "";

        // Example: with cacheFile "a.dat" and a deferred request for "b.dat", the load of "b.dat"
        // starts here once saving "a.dat" has ended.
        if(service.pendingFile != null && service.pendingFile.length() > 0) {
          service.loadCache(service.pendingFile);
          service.pendingFile = "";
        }
      }
    }else if("com.music.ginzo.damso.AudioCacheSaver.broadcast.CANCELLED".equals(action)){
      final String filename = intent.getStringExtra("com.music.ginzo.damso.extra.FILENAME");
      if(filename != null && filename.equals(service.savingFile)) {
        service.broadcastCancelled(filename);

        service.saving = false;
        service.savingFile = "";

        if(service.pendingFile != null && service.pendingFile.length() > 0) {
          service.loadCache(service.pendingFile);
          service.pendingFile = "";
        }
      }
    }else if("com.music.ginzo.damso.AudioCacheSaver.broadcast.ERROR".equals(action)){
      final String filename = intent.getStringExtra("com.music.ginzo.damso.extra.FILENAME");
      if(filename != null && filename.equals(service.savingFile)) {
        service.broadcastError();

        service.saving = false;
        service.savingFile = "";

        if(service.pendingFile != null && service.pendingFile.length() > 0) {
          service.loadCache(service.pendingFile);
          service.pendingFile = "";
        }
      }
    }
  }

}
