/*
 * Receives a key's new cache state; AudioCacheMap.setState calls it only on a real change.
 */
package com.pelsara.nada.dering.lucu;

public interface AudioCacheListener
{
    void onStatusChanged(String key, CacheItem.CacheState state);
}
