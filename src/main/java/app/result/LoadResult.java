package app.result;

import app.model.FileEntry;

/**
 * One loaded page of a folder: the folder itself, its items, the portal's status ("" or an
 * error type such as "PassphraseRequire"), and whether more pages follow.
 */
public class LoadResult {

    public FileEntry folder;
    public FileEntry[] items;
    public String status;
    public boolean hasMore;
}
