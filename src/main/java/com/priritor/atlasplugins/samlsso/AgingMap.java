package com.priritor.atlasplugins.samlsso;

import com.github.benmanes.caffeine.cache.Cache;
import com.github.benmanes.caffeine.cache.Caffeine;

import java.util.concurrent.TimeUnit;

/**
 * A map whose entries are dropped one hour after they were put.
 */
public class AgingMap<K, V> {
  /**
   * expireAfterWrite: putting a key again starts its hour anew, and reading it does not extend the
   * hour.
   */
  private final Cache<K, V> entries = Caffeine.newBuilder().expireAfterWrite(1, TimeUnit.HOURS).build();

  public void put(K key, V value) {
    entries.put(key, value);
  }

  public V get(K key) {
    // Null both when the key was never put and when its hour has passed.
    return entries.getIfPresent(key);
  }

  public void remove(K key) {
    entries.invalidate(key);
  }
}
