package com.music.ginzo.damso;

import android.os.AsyncTask;

import java.io.File;
import java.util.ArrayList;

/**
 * Deletes the given paths off the main thread, then tells the callback on the main thread whether
 * every one went, how many files were removed, their names and the error, if any.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Void> {

  private final FileDeleteCallback callback;
  private final ArrayList<String> deleted = new ArrayList<>();
  private String error = null;

  public FileDeleteTask(final FileDeleteCallback callback){
    super();

    this.callback = callback;
  }

  @Override
  protected Void doInBackground(String... paths){
    for(String path : paths){
      final File file = new File(path);
      if(file.delete()) deleted.add(file.getName());
      else error = "Could not delete " + path;
    }
    return null;
  }

  @Override
  protected void onPostExecute(Void unused){
    callback.processFileDeleted(error == null, deleted.size(), deleted.toArray(new String[0]), error);
  }
}
