package com.music.ginzo.damso;

/**
 * Where one cached item stands, from NONE for an unknown URI to READY for a file that is cached or
 * was deleted.
 */
public enum ItemStatus {
  NONE, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, READY
}
