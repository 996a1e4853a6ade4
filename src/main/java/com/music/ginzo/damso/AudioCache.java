/*
 * Declares the audio cache as a set of records keyed by source URI: each record holds a status, a
 * downloaded flag, a progress value and a file path, with setters and getters for each field and a
 * listener hook for status changes.
 */
package com.music.ginzo.damso;

/**
 * Items of the audio cache, each kept under its source URI.
 */
public interface AudioCache {
  CacheItem getItem(String from);
  String getCacheDirectory();
  void setListener(CacheListener listener);
  void setProgress(String from, int progress);
  void setItem(String from, int progress, ItemStatus status);
  void setStatus(String from, ItemStatus status);
  void setFilePath(String from, String path);
  void setDownloaded(String from, boolean downloaded);
  boolean contains(String item);
  boolean isDownloaded(String item);
  ItemStatus getStatus(String item);
  String getFilePath(String item);
  String getFileName(String item);
  String generateFilePath(String item);
}
