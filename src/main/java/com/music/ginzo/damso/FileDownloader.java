package com.music.ginzo.damso;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI to TO_PATH, each download on a thread of its own so that downloads and a
 * CANCEL run beside each other. Broadcasts DOWNLOADING when the transfer starts, then DOWNLOADED,
 * CANCELLED or ERROR; after CANCELLED or ERROR no file of its own is left.
 */
public class FileDownloader extends Service {

  /**
   * The connection of each running download and the file of each download, by source URI. CANCEL
   * takes the connection out, which tells the download that it was cancelled.
   */
  private final Map<String, HttpURLConnection> running = new ConcurrentHashMap<>();
  private final Map<String, File> files = new ConcurrentHashMap<>();

  @Override
  public IBinder onBind(Intent intent){
    return null;
  }

  @Override
  public int onStartCommand(final Intent intent, int flags, int startId){
    final String from = intent.getStringExtra("com.music.ginzo.damso.extra.FROM_URI");
    if("com.music.ginzo.damso.FileDownloader.action.CANCEL".equals(intent.getAction())){
      final HttpURLConnection connection = from != null ? running.remove(from) : null;
      if(connection != null){
        files.remove(from).delete();

        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.music.ginzo.damso.FileDownloader.broadcast.CANCELLED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.music.ginzo.damso.extra.FROM_URI", from);
        sendBroadcast(broadcastIntent);

        // disconnect can wait for the read in progress, so it runs beside it rather than here.
        new Thread(new Runnable(){
          @Override public void run(){
            connection.disconnect();
          }
        }).start();
      }
    }else{
      new Thread(new Runnable(){
        @Override public void run(){
          download(from, intent);
        }
      }).start();
    }
    return Service.START_NOT_STICKY;
  }

  private void download(String from, Intent intent){
    final String to = intent.getStringExtra("com.music.ginzo.damso.extra.TO_PATH");
    final boolean autoplay = intent.getBooleanExtra("com.music.ginzo.damso.extra.AUTOPLAY", false);
    final ArrayList<String> unacceptable = intent.getStringArrayListExtra("com.music.ginzo.damso.extra.UNACCEPTABLE_MIME_TYPES");
    final File file = new File(to);
    if(file.exists() && !intent.getBooleanExtra("com.music.ginzo.damso.extra.OVERWRITE", false)){
      broadcastError(from, "File exists: " + to);
      return;
    }
    boolean created = false;
    HttpURLConnection connection = null;
    try{
      connection = (HttpURLConnection) new URL(from).openConnection();
      files.put(from, file);
      running.put(from, connection);
      connection.setRequestProperty("Accept", intent.getStringExtra("com.music.ginzo.damso.extra.ACCEPT_HEADER"));
      final int code = connection.getResponseCode();
      if(code < 200 || code >= 300) throw new Exception("HTTP " + code);
      final String type = connection.getContentType();
      final String mimeType = type != null ? type.split(";")[0].trim() : "";
      if(unacceptable != null && unacceptable.contains(mimeType)) throw new Exception("Unacceptable type " + mimeType);

      final Intent downloading = new Intent();
      downloading.setAction("com.music.ginzo.damso.FileDownloader.broadcast.DOWNLOADING");
      downloading.addCategory(Intent.CATEGORY_DEFAULT);
      downloading.putExtra("com.music.ginzo.damso.extra.FROM_URI", from);
      downloading.putExtra("com.music.ginzo.damso.extra.TO_PATH", to);
      sendBroadcast(downloading);

      created = true;
      try(InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)){
        final byte[] buffer = new byte[8192];
        for(int read; (read = in.read(buffer)) != -1; ) out.write(buffer, 0, read);
      }
      if(!running.remove(from, connection)) throw new Exception("Cancelled");

      final Intent downloaded = new Intent();
      downloaded.setAction("com.music.ginzo.damso.FileDownloader.broadcast.DOWNLOADED");
      downloaded.addCategory(Intent.CATEGORY_DEFAULT);
      downloaded.putExtra("com.music.ginzo.damso.extra.FROM_URI", from);
      downloaded.putExtra("com.music.ginzo.damso.extra.TO_PATH", to);
      downloaded.putExtra("com.music.ginzo.damso.extra.AUTOPLAY", autoplay);
      sendBroadcast(downloaded);
    }catch(Exception e){
      if(created) file.delete();
      // A connection that is no longer in the map was cancelled, and CANCEL has answered for it.
      if(connection == null || running.remove(from, connection)) broadcastError(from, e.toString());
    }
  }

  private void broadcastError(String from, String message){
    final Intent broadcastIntent = new Intent();
    broadcastIntent.setAction("com.music.ginzo.damso.FileDownloader.broadcast.ERROR");
    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

    broadcastIntent.putExtra("com.music.ginzo.damso.extra.FROM_URI", from);
    broadcastIntent.putExtra("com.music.ginzo.damso.extra.ERROR_MESSAGE", message);

    sendBroadcast(broadcastIntent);
  }
}
