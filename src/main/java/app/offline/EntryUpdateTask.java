/*
 * Applies one OfflineCache.updateEntry call as a Task result supplier, using the entry, timestamp
 * and path fixed at construction, and returns that same entry.
 */
package app.offline;

import app.task.Task;

import app.cache.CacheEntry;

public final class EntryUpdateTask implements Task.ResultSupplier {
    private final CacheEntry entry;
    private final long timestamp;
    private final String path;

    public EntryUpdateTask(CacheEntry entry, long timestamp, String path) {
        this.entry = entry;
        this.timestamp = timestamp;
        this.path = path;
    }

    @Override
	public final Object get() {
		OfflineCache.updateEntry(entry, timestamp, path);

		return entry;
	}
}
