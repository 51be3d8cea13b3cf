package app.browser.nav;

import app.filelist.FileListFragment;
import app.model.FileEntry;
import app.task.MainThread;
import app.task.Task;

/**
 * Hands sorted entries to the list callback on the UI thread, always with false as the second
 * argument.
 */
public final class SortedItemsListener implements Task.ResultConsumer<FileEntry[]> {
    private final FileListFragment.ListCallback listener;

    public SortedItemsListener(FileListFragment.ListCallback listener) {
        this.listener = listener;
    }

    @Override
    public final void accept(FileEntry[] items) {
        MainThread.post(() -> listener.onEntries(items, false));
    }
}
