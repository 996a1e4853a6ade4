package com.music.ginzo.damso;

/**
 * Told each time the status of an item, named by its source URI, is set.
 */
public interface CacheListener {
  void onStatusChange(String item, ItemStatus status);
}
