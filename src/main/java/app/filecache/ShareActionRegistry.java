/*
 * Registers, for each path, at most one progress listener for each of the three file actions, held
 * in one EnumMap per path. Every method is synchronized on the class, so registration and lookup
 * from different threads do not interleave.
 */
package app.filecache;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumMap;
import java.util.HashMap;

import app.download.ApiClient;

public final class ShareActionRegistry {

    public enum FileAction {
        OpenIn, Preview, Download
    }

    public static HashMap<String, EnumMap<FileAction, ApiClient.ProgressListener>> handlersByPath;

    static {
        handlersByPath = new HashMap<>();
    }

    public static synchronized void register(String path, FileAction action, ApiClient.ProgressListener handler) {
        EnumMap<FileAction, ApiClient.ProgressListener> actions;

        actions = handlersByPath.get(path);
        if(actions == null) {
            actions = new EnumMap<>(FileAction.class);
            handlersByPath.put(path, actions);
        }

        actions.put(action, handler);
    }

    /**
     * Removing the last action leaves an empty map for the path, so hasActions stays true until
     * clear is called.
     */
    public static synchronized void unregister(String path, FileAction action) {
        EnumMap<FileAction, ApiClient.ProgressListener> actions;

        actions = handlersByPath.get(path);
        if(actions != null) {
            actions.remove(action);
        }
    }

    public static synchronized boolean hasActions(String path) {
        return handlersByPath.containsKey(path);
    }

    public static synchronized Collection<ApiClient.ProgressListener> getActions(String path) {
        EnumMap<FileAction, ApiClient.ProgressListener> actions;

        actions = handlersByPath.get(path);
        // The values view is backed by the stored map, so later register and unregister calls show
        // through it; copyActions returns an independent copy instead.
        return actions != null? actions.values(): new ArrayList<>();
    }

    public static synchronized EnumMap<FileAction, ApiClient.ProgressListener> copyActions(String path) {
        EnumMap<FileAction, ApiClient.ProgressListener> actions;

        actions = handlersByPath.get(path);
        return actions != null? new EnumMap<>(actions): new EnumMap<>(FileAction.class);
    }

    public static synchronized void clear(String path) {
        handlersByPath.remove(path);
    }
}
