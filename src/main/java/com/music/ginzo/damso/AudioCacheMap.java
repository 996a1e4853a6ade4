/*
 * Keeps cache records in memory in insertion order, which is the order the saver writes lines and
 * writeToParcel writes records. Writes go through item(), and reads go through getItem(), which
 * hands back a fresh default without storing it, so lookups never grow the map. Only setItem and
 * setStatus notify the listener. writeToParcel and CREATOR must agree field by field on the record
 * layout.
 */
package com.music.ginzo.damso;

import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/**
 * AudioCache kept in memory, one CacheItem per source URI. A setter on an unknown URI creates its
 * item; a getter on one returns the fallback. The parcel carries every item, not the listener.
 */
public class AudioCacheMap implements AudioCache, Parcelable {

  public static final AudioCacheMap EMPTY = new AudioCacheMap();

  /**
   * Visible in the package so that AudioCacheLoader can fill it and AudioCacheSaver can walk it
   * directly.
   */
  final Map<String, CacheItem> items = new LinkedHashMap<>();

  /**
   * Not parcelled, so a map rebuilt by CREATOR has no listener until setListener is called.
   */
  private CacheListener listener;

  private CacheItem item(String from){
    CacheItem item = items.get(from);
    // Creates and stores a default record, so a setter on a new URI makes contains true for it
    // afterwards.
    if(item == null) items.put(from, item = CacheItem.empty());
    return item;
  }

  private void tellStatus(String from, ItemStatus status){
    if(listener != null) listener.onStatusChange(from, status);
  }

  @Override
  public CacheItem getItem(String from){
    CacheItem item = items.get(from);
    // The fallback is not stored, so changing its fields has no effect on the map. For example,
    // getItem("x").progress = 5 leaves contains("x") false.
    return item != null ? item : CacheItem.empty();
  }
  @Override
  public String getCacheDirectory(){
    // Built from the external storage root on every call. No directory is created here.
    return new File(Environment.getExternalStorageDirectory(), "Android/data/com.music.ginzo.damso/cache").getPath();
  }
  @Override
  public void setListener(CacheListener listener){
    this.listener = listener;
  }
  @Override
  public void setProgress(String from, int progress){
    // Progress, path and downloaded changes are stored without notifying the listener.
    item(from).progress = progress;
  }
  @Override
  public void setItem(String from, int progress, ItemStatus status){
    CacheItem item = item(from);
    item.progress = progress;
    item.status = status;
    // The listener is called after both fields are set, so it reads the new progress when it looks
    // the item up.
    tellStatus(from, status);
  }
  @Override
  public void setStatus(String from, ItemStatus status){
    item(from).status = status;
    tellStatus(from, status);
  }
  @Override
  public void setFilePath(String from, String path){
    item(from).filePath = path;
  }
  @Override
  public void setDownloaded(String from, boolean downloaded){
    item(from).downloaded = downloaded;
  }
  @Override
  public boolean contains(String item){ return items.containsKey(item); }
  @Override
  public boolean isDownloaded(String item){ return getItem(item).downloaded; }
  @Override
  public ItemStatus getStatus(String item){ return getItem(item).status; }
  @Override
  public String getFilePath(String item){ return getItem(item).filePath; }
  /**
   * For an unknown URI the path is "", and new File("").getName() gives "".
   */
  @Override
  public String getFileName(String item){ return new File(getFilePath(item)).getName(); }
  /**
   * A new path in the cache directory on every call, so no download reuses an earlier file.
   */
  @Override
  public String generateFilePath(String item){
    // A random UUID name is used, and no file is created. The download is what creates it.
    return new File(getCacheDirectory(), UUID.randomUUID().toString()).getPath();
  }

  @Override
  public int describeContents(){ return 0; }

  @Override
  public void writeToParcel(Parcel out, int flags){
    // The count goes first so that CREATOR knows how many records to read back.
    out.writeInt(items.size());
    for(Map.Entry<String, CacheItem> entry : items.entrySet()){
      final CacheItem item = entry.getValue();
      out.writeString(entry.getKey());
      out.writeString(item.status.name());
      out.writeInt(item.downloaded ? 1 : 0);
      out.writeString(item.filePath);
      out.writeInt(item.progress);
    }
  }

  public static final Parcelable.Creator<AudioCacheMap> CREATOR = new Parcelable.Creator<AudioCacheMap>(){
    @Override public AudioCacheMap createFromParcel(Parcel in){
      final AudioCacheMap map = new AudioCacheMap();
      // Counts down from the stored count, so a count of 0 reads no records.
      for(int i = in.readInt(); i > 0; i--){
        // Reads must follow the write order exactly: key, status name, downloaded as an int, path,
        // progress.
        final CacheItem item = map.item(in.readString());
        item.status = ItemStatus.valueOf(in.readString());
        item.downloaded = in.readInt() != 0;
        item.filePath = in.readString();
        item.progress = in.readInt();
      }
      return map;
    }
    @Override public AudioCacheMap[] newArray(int size){ return new AudioCacheMap[size]; }
  };
}
