/*
 * Restores an AudioCacheMap from the app's private text file on a worker thread. Each line is
 * parsed as five tab-separated fields into a CacheItem, which is stored under the first field. The
 * finished map or a failure goes back to the caller only by broadcast. The FILENAME extra is
 * echoed in every reply.
 */
package com.music.ginzo.damso;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

/**
 * Reads a file that AudioCacheSaver wrote, off the main thread, and broadcasts LOADED with the map
 * as AUDIO_CACHE. A file that does not exist yet loads as an empty map; one that can't be read or
 * parsed gives ERROR.
 */
public class AudioCacheLoader extends Service {

  /**
   * Returning null means binding gives no interface, so the loader is driven only through
   * startService intents.
   */
  @Override
  public IBinder onBind(Intent intent){
    return null;
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId){
    // Read before the thread starts, because every reply carries it so that receivers can match
    // the reply to their request.
    final String filename = intent.getStringExtra("com.music.ginzo.damso.extra.FILENAME");

    new Thread(new Runnable(){
      @Override public void run(){
        final Intent broadcastIntent = new Intent();
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.music.ginzo.damso.extra.FILENAME", filename);

        final AudioCacheMap cache = new AudioCacheMap();
        try{
          // When the file is missing, the read is skipped and the empty map still goes out as
          // LOADED.
          if(getFileStreamPath(filename).exists()){
            try(BufferedReader reader = new BufferedReader(new InputStreamReader(openFileInput(filename), StandardCharsets.UTF_8))){
              String line;
              while((line = reader.readLine()) != null){
                // The limit of 5 keeps any further tabs inside the path, so
                // "u\tREADY\ttrue\t100\t/a\tb" gives fields[4] = "/a\tb". A line with fewer
                // fields, including an empty one, throws and turns the whole load into ERROR.
                final String[] fields = line.split("\t", 5);
                final CacheItem item = CacheItem.empty();
                item.status = ItemStatus.valueOf(fields[1]);
                item.downloaded = Boolean.parseBoolean(fields[2]);
                item.progress = Integer.parseInt(fields[3]);
                item.filePath = fields[4];
                // If a URI appears on two lines, the later line's values win, and the entry keeps
                // the position of its first line.
                cache.items.put(fields[0], item);
              }
            }
          }
          // The action is set only after the whole file has parsed, so a partly read file is never
          // reported as LOADED.
          broadcastIntent.setAction("com.music.ginzo.damso.AudioCacheLoader.broadcast.LOADED");
          broadcastIntent.putExtra("com.music.ginzo.damso.extra.AUDIO_CACHE", cache);
        }catch(Exception e){
          broadcastIntent.setAction("com.music.ginzo.damso.AudioCacheLoader.broadcast.ERROR");
        }

        sendBroadcast(broadcastIntent);
      }
    }).start();
    // If the process dies, Android does not redeliver this intent, so no reply comes for it.
    return Service.START_NOT_STICKY;
  }
}
