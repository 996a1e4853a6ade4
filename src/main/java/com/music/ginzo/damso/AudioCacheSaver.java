package com.music.ginzo.damso;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * Writes the AUDIO_CACHE map off the main thread to FILENAME among the app's private files, one
 * item a line: URI, status, downloaded, progress and file path, split by tabs. Answers with a
 * SAVED or ERROR broadcast for FILENAME.
 */
public class AudioCacheSaver extends Service {

  @Override
  public IBinder onBind(Intent intent){
    return null;
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId){
    final AudioCacheMap cache = (AudioCacheMap) intent.getParcelableExtra("com.music.ginzo.damso.extra.AUDIO_CACHE");
    final String filename = intent.getStringExtra("com.music.ginzo.damso.extra.FILENAME");

    new Thread(new Runnable(){
      @Override public void run(){
        String action = "com.music.ginzo.damso.AudioCacheSaver.broadcast.SAVED";
        try(Writer writer = new OutputStreamWriter(openFileOutput(filename, MODE_PRIVATE), StandardCharsets.UTF_8)){
          for(Map.Entry<String, CacheItem> entry : cache.items.entrySet()){
            final CacheItem item = entry.getValue();
            writer.write(entry.getKey() + "\t" + item.status.name() + "\t" + item.downloaded + "\t" + item.progress + "\t" + item.filePath + "\n");
          }
        }catch(Exception e){
          action = "com.music.ginzo.damso.AudioCacheSaver.broadcast.ERROR";
        }

        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(action);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

        broadcastIntent.putExtra("com.music.ginzo.damso.extra.FILENAME", filename);

        sendBroadcast(broadcastIntent);
      }
    }).start();
    return Service.START_NOT_STICKY;
  }
}
