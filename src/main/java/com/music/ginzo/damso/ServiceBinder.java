package com.music.ginzo.damso;

import android.os.Binder;

/**
 * Hands a bound client the service itself.
 */
public class ServiceBinder extends Binder {

  private final AudioCacheService service;

  public ServiceBinder(final AudioCacheService service){
    this.service = service;
  }

  public AudioCacheService getService(){
    return service;
  }
}
