package com.music.ginzo.damso;

import android.os.Environment;

public class MediaStorage {

  /**
   * True while external storage is mounted for reading and writing.
   */
  public static boolean isAvailable(){
    return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
  }
}
