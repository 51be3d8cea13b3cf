/*
 * Keeps file bytes and their content type in memory under string keys, with a total limit of 30
 * MiB. A map gives lookup by key, and a queue of key and entry pairs holds the use order, oldest
 * at the head. put appends a pair, get moves its pair to the tail, and evictOldest drops pairs
 * from the head until the total fits. totalSize is the sum of the lengths of all cached arrays,
 * and put, remove and eviction keep it up to date.
 */
package app.filecache;

import android.util.Pair;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.Queue;

public final class ByteCache {
    public static class CacheEntry {
        public byte[] data;
        public String contentType;
        public CacheEntry(byte[] data, String contentType) {
            this.data = data;
            this.contentType = contentType;
        }
    }

    public static final Queue<Pair<String, CacheEntry>> lruOrder = new LinkedList<>();
    public static final Map<String, CacheEntry> entries = new HashMap<>();
    public static long totalSize = 0;


    public static synchronized void put(String item, byte[] file, String contentType) {
        final CacheEntry entry;

        // A key that is put again drops its old pair, so its old size is not counted twice.
        remove(item);
        entry = new CacheEntry(file, contentType);
        entries.put(item, entry);

        lruOrder.add(Pair.create(item,  entry));

        totalSize += file.length;
        evictOldest();
    }

    public static synchronized byte[] get(String item) {
        final CacheEntry entry;
        Pair<String, CacheEntry> pair;

        entry = entries.get(item);
        if(entry == null) {
            return null;
        }

        pair = Pair.create(item, entry);
        //remove the entry and put it at the end of the list
        lruOrder.remove(pair);
        lruOrder.add(pair);

        return entry.data;
    }

    /**
     * In the shown code only put calls this, and it does so while holding the class lock.
     */
    public static void evictOldest() {
        if(totalSize > 30 * 1024 * 1024) {
            // The limit is 30 * 1024 * 1024 = 31,457,280 bytes, and the loop always leaves at
            // least one pair, so a single file larger than the limit stays cached on its own.
            while(totalSize > 30 * 1024 * 1024 && lruOrder.size() > 1) {
                Pair<String, CacheEntry> entry =  lruOrder.remove();

                totalSize -= entry.second.data.length;
                entries.remove(entry.first);
            }
        }
    }

    public static synchronized void remove(String item) {
        Pair<String, CacheEntry> entry;

        if(entries.containsKey(item)) {
            entry = Pair.create(item, entries.remove(item));
            lruOrder.remove(entry);
            totalSize -= entry.second.data.length;
        }
    }
}
