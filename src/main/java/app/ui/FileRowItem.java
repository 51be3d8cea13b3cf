package app.ui;

import app.browser.adapter.BrowserAdapter;
import app.browser.adapter.FileRowHolder;
import app.filecache.ThumbnailCache;
import app.model.FileEntry;

/**
 * One row of the file list: an entry with its index in the listing, or a title row (entry null)
 * for a group header or a recent search.
 */
public class FileRowItem {
    public final BrowserAdapter host;
    public final FileEntry entry;
    public final String title;
    public final int position;

    public FileRowItem(BrowserAdapter host, FileEntry entry, String title, int position) {
        this.host = host;
        this.entry = entry;
        this.title = title;
        this.position = position;
    }

    public static BrowserAdapter getHost(FileRowItem row) {
        return row.host;
    }

    public static FileEntry getEntry(FileRowItem row) {
        return row.entry;
    }

    /**
     * Registered in ThumbnailCache.listeners under the href of the row last bound to holder.
     */
    public static class ThumbnailCallback implements ThumbnailCache.ThumbnailListener {
        public FileRowItem row;
        public final FileRowHolder holder;

        public ThumbnailCallback(FileRowHolder holder) {
            this.holder = holder;
        }
    }
}
