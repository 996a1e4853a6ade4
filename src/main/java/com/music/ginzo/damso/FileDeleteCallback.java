package com.music.ginzo.damso;

/**
 * Told on the main thread how a FileDeleteTask went.
 */
public interface FileDeleteCallback {
  void processFileDeleted(boolean result, int filesDeleted, String[] filenames, String error);
}
