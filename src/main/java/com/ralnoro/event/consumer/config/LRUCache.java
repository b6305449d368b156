package com.ralnoro.event.consumer.config;

import java.util.LinkedHashMap;
import java.util.Map;

class LRUCache extends LinkedHashMap<String,Long> {

    private static final long serialVersionUID = 1L;

    private final int capacity; //max cache capacity
    private final long expirationPolicy; //time to live in msecs

    public LRUCache(int capacity, long expirationPolicy) {
      // access-ordered map; eviction is driven by removeEldestEntry
      super(capacity + 1, 1.1f, true);
      this.capacity = capacity;
      this.expirationPolicy = expirationPolicy;
    }

    /**
     * Called only after a put, and it removes at most the one eldest entry. Expired entries behind
     * the eldest stay until they become eldest.
     */
    @Override
    protected boolean removeEldestEntry(Map.Entry<String,Long> eldest) {

      // check cache size
      if (size() > capacity) {
          return true;
      }

      // check ttl
      if (isExpired(now(), eldest.getValue())) {
        return true;
      }

      return false;
    }

    private long now() {
      return System.currentTimeMillis();
    }

    private boolean isExpired(long now, Long entryValue) {
      if (entryValue != null) {
        long timeInserted = entryValue;
        // A negative timestamp never expires; a null one always does.
        return ((timeInserted >= 0)
            && (now >= (timeInserted + expirationPolicy)));
      }
      return true;// always remove if value is null.
    }
}
