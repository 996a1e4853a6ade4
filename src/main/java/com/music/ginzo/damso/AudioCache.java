package com.music.ginzo.damso;

/**
 * Items of the audio cache, each kept under its source URI.
 */
public interface AudioCache {
  CacheItem getItem(String filename);
  String getCacheDirectory();
  void setListener(CacheListener listener);
  void setProgress(String filename, int progress);
  void setItem(String filename, int progress, ItemStatus status);
  void setStatus(String filename, ItemStatus status);
  void setFilePath(String filename, String path);
  void setDownloaded(String filename, boolean downloaded);
  boolean contains(String item);
  boolean isDownloaded(String item);
  ItemStatus getStatus(String item);
  String getFilePath(String item);
  String getFileName(String item);
  String generateFilePath(String item);
}
