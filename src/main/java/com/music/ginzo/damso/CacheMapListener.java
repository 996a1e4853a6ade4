package com.music.ginzo.damso;

/**
 * Passes each status change of the service's cache on as a STATUS_CHANGE broadcast and to the
 * client's listener, if one is set.
 */
public class CacheMapListener implements CacheListener {

  final AudioCacheService service;

  public CacheMapListener(final AudioCacheService service){
    this.service = service;
  }

  @Override
  public void onStatusChange(String item, ItemStatus status){
    service.broadcastStatusChange(item, status);
    if(service.listener != null) service.listener.onStatusChange(item, status);
  }
}
