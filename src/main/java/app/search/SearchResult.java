package app.search;

import app.model.FileEntry;

/**
 * The entries a search found.
 */
public class SearchResult {

    public FileEntry[] entries;
}
