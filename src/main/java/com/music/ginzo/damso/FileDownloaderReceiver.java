/*
 * Turns FileDownloader's progress and result broadcasts into cache updates and service broadcasts,
 * keyed by the source URI in FROM_URI. A URI that is null, empty or not in the cache is ignored.
 * Progress and success set the item's status and are re-announced with the target path, and
 * success also marks the item downloaded. Cancellation only sets CANCELLED. Errors set ERROR and
 * relay the message when one is given.
 */
package com.music.ginzo.damso;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class FileDownloaderReceiver extends BroadcastReceiver {

  final AudioCacheService service;

  public FileDownloaderReceiver(final AudioCacheService service){

    super();

    this.service = service;
  }

  @Override
  public void onReceive(Context context, Intent intent){
    final String action = intent.getAction();
      if("com.music.ginzo.damso.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
        String from = intent.getStringExtra("com.music.ginzo.damso.extra.FROM_URI");
        // service.cache is read without a null check. This relies on onDestroy unregistering this
        // receiver before the cache is dropped.
        if (from != null && from.length() > 0 && service.cache.contains(from)) {

          String filename = intent.getStringExtra("com.music.ginzo.damso.extra.TO_PATH");

          service.cache.setStatus(from, ItemStatus.DOWNLOADING);

          service.broadcastDownloading(from, filename);
        }
      }
      if("com.music.ginzo.damso.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
        String from = intent.getStringExtra("com.music.ginzo.damso.extra.FROM_URI");
        if (from != null && from.length() > 0 && service.cache.contains(from)) {

          String filename = intent.getStringExtra("com.music.ginzo.damso.extra.TO_PATH");

          service.cache.setDownloaded(from, true);
          service.cache.setStatus(from, ItemStatus.DOWNLOADED);

          boolean autoplay = intent.getBooleanExtra("com.music.ginzo.damso.extra.AUTOPLAY", false);

          service.broadcastDownloaded(from, filename, autoplay);
        }
      }else if("com.music.ginzo.damso.FileDownloader.broadcast.CANCELLED".equals(action)) {
        String from = intent.getStringExtra("com.music.ginzo.damso.extra.FROM_URI");
        if (from != null && from.length() > 0 && service.cache.contains(from)) {

          service.cache.setStatus(from, ItemStatus.CANCELLED);
        }
      }else if("com.music.ginzo.damso.FileDownloader.broadcast.ERROR".equals(action)) {
        String from = intent.getStringExtra("com.music.ginzo.damso.extra.FROM_URI");
        if (from != null && from.length() > 0 && service.cache.contains(from)) {

          service.cache.setStatus(from, ItemStatus.ERROR);

          // A non-empty ERROR_MESSAGE is relayed together with the URI; otherwise the generic
          // error carries an empty file name.
          String error = intent.getStringExtra("com.music.ginzo.damso.extra.ERROR_MESSAGE");
          if(error != null && error.length() > 0)
            service.broadcastErrorMessage(from, error);
          else
            service.broadcastError();
        }
      }
  }

}
