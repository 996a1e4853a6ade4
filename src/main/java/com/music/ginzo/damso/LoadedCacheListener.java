package com.music.ginzo.damso;

/**
 * The CacheMapListener of a cache that the loader receiver put in place.
 */
public class LoadedCacheListener extends CacheMapListener {

  public LoadedCacheListener(final AudioCacheLoaderReceiver receiver){
    super(receiver.service);
  }
}
