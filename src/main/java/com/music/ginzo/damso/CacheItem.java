package com.music.ginzo.damso;

/**
 * One entry of the cache, kept under its source URI.
 */
public class CacheItem {

  public ItemStatus status = ItemStatus.NONE;
  public boolean downloaded = false;
  public String filePath = "";
  public int progress = 0;

  public static CacheItem empty(){
    return new CacheItem();
  }
}
