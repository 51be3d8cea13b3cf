/*
 * Queues each requested action as a task in a concurrent map keyed by a generated id and runs the
 * tasks in turn on a single daemon thread, so callers get an initial status back at once and poll
 * for the rest. run resumes from the index, processed count and handlers in startFrom, then
 * handles the urls one by one while holding the store lock. A clash records a cursor and leaves
 * the task in state "conflict". A thrown error leaves it "failed" with the error's message.
 */
package portal;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import portal.Store.Kind;
import portal.Store.Loc;
import portal.Store.PortalException;
import portal.Store.User;

/**
 * The stand-in portal's long actions (copy, move, delete, restore deleted items, restore versions), run
 * one after another on a worker thread. Each is a task whose status the app follows. A name clash
 * stops the task with state "conflict" and a cursor; the app sends the action again with that
 * cursor as startFrom, carrying the chosen handler (Rename, Override or Skip) for the clashing
 * item, or for every later clash when applied to all.
 */
final class Tasks {

    static final String CONFLICT = "ResourceExists";

    static final class Task {
        String id;
        User user;
        String name;
        List<String[]> urls = new ArrayList<>();
        String passphrase;
        Map<String, Object> startFrom;
        String state = "running";
        int processed;
        String fileInProgress = "";
        String message = "";
        String errorType = "";
        Map<String, Object> cursor;
    }

    final Store store;
    final Map<String, Task> tasks = new ConcurrentHashMap<>();
    final ExecutorService worker = Executors.newSingleThreadExecutor(r -> {
        Thread thread = new Thread(r, "portal-tasks");
        thread.setDaemon(true);
        return thread;
    });

    Tasks(Store store) {
        this.store = store;
    }

    Map<String, Object> start(User me, String name, Map<String, Object> p) {
        Task task = new Task();
        task.id = "t" + store.token(8);
        task.user = me;
        task.name = name;
        for (Object item : Rpc.list(p, "urls")) {
            @SuppressWarnings("unchecked")
            Map<String, Object> pair = (Map<String, Object>) item;
            task.urls.add(new String[] {Rpc.str(pair, "src"), Rpc.str(pair, "dest")});
        }
        task.passphrase = Rpc.str(p, "passphrase");
        task.startFrom = Rpc.map(p, "startFrom");
        if (task.urls.isEmpty()) {
            throw new PortalException(400, "Nothing to do");
        }
        tasks.put(task.id, task);
        Map<String, Object> status = status(task);
        worker.execute(() -> run(task));
        return Json.obj("taskId", task.id, "status", status);
    }

    Map<String, Object> status(User me, String id) {
        Task task = id == null ? null : tasks.get(id);
        if (task == null || task.user != me) {
            throw new PortalException(404, "No such task: " + id);
        }
        return status(task);
    }

    static Map<String, Object> status(Task task) {
        synchronized (task) {
            int total = task.urls.size();
            Map<String, Object> status = Json.obj("id", task.id, "state", task.state,
                    "percent", total == 0 ? 100 : task.processed * 100 / total, "message", task.message,
                    "filesProcessed", task.processed, "totalFiles", total, "fileInProgress", task.fileInProgress,
                    "errorType", task.errorType);
            if (task.cursor != null) {
                status.put("cursor", task.cursor);
            }
            return status;
        }
    }

    void run(Task task) {
        int index = 0;
        String skipHandler = null;
        String suggested = null;
        Map<String, String> resolutions = new HashMap<>();
        if (task.startFrom != null) {
            index = Rpc.integer(task.startFrom, "index", 0);
            task.processed = Rpc.integer(task.startFrom, "processed", 0);
            skipHandler = Rpc.str(task.startFrom, "skipHandler");
            suggested = Rpc.str(task.startFrom, "newSuggestedName");
            for (Object item : Rpc.list(task.startFrom, "fileMoveConflictResolutaion")) {
                @SuppressWarnings("unchecked")
                Map<String, Object> resolution = (Map<String, Object>) item;
                resolutions.put(Rpc.str(resolution, "errorType"), Rpc.str(resolution, "handler"));
            }
        }
        try {
            for (int i = index; i < task.urls.size(); i++) {
                String handler = i == index && skipHandler != null ? skipHandler : resolutions.get(CONFLICT);
                boolean done;
                synchronized (store) {
                    done = one(task, i, handler, i == index ? suggested : null);
                }
                if (!done) {
                    return;
                }
                synchronized (task) {
                    task.processed++;
                }
            }
            synchronized (task) {
                task.state = "completed";
            }
        } catch (IOException | RuntimeException e) {
            synchronized (task) {
                task.state = "failed";
                task.message = e.getMessage() == null ? e.toString() : e.getMessage();
            }
        }
    }

    /** Handles one url; false when it stopped on a name clash. */
    boolean one(Task task, int index, String handler, String suggested) throws IOException {
        User me = task.user;
        String src = task.urls.get(index)[0];
        String dest = task.urls.get(index)[1];
        Loc source = store.resolve(me, src);
        switch (task.name) {
            case "deleteResources": {
                checkChangeable(source);
                if (!Files.exists(source.file)) {
                    throw new PortalException(404, "Not found: " + src);
                }
                store.snapshotBefore(source);
                store.trash(me, source);
                progress(task, source);
                return true;
            }
            case "restoreResources": {
                store.requireWritable(source);
                String trashId = store.trashed(source);
                if (trashId == null) {
                    throw new PortalException(404, "Nothing to restore at " + src);
                }
                Loc target = source;
                if (Files.exists(target.file)) {
                    if (handler == null) {
                        return conflict(task, index, target);
                    }
                    if (handler.equals("Skip")) {
                        return true;
                    }
                    if (handler.equals("Rename")) {
                        target = sibling(target, suggested != null ? suggested : Store.suggestName(target));
                    } else {
                        store.trash(me, target);
                    }
                }
                store.snapshotBefore(target);
                store.untrash(trashId, target);
                progress(task, target);
                return true;
            }
            case "copyResources":
            case "moveResources": {
                boolean move = task.name.equals("moveResources");
                if (source.file == null || !Files.exists(source.file)) {
                    throw new PortalException(404, "Not found: " + src);
                }
                if (move) {
                    checkChangeable(source);
                } else if (source.kind == Kind.BACKUP && !store.passphraseOk(source, task.passphrase)) {
                    throw new PortalException(403, "A passphrase is required for " + source.top());
                }
                String destHref = Store.stripSlash(dest);
                int slash = destHref.lastIndexOf('/');
                Loc parent = store.resolve(me, destHref.substring(0, slash));
                store.requireWritable(parent);
                String name = Store.checkName(Store.decode(destHref.substring(slash + 1)));
                Store.checkTopName(parent, name);
                Loc target = parent.child(name);
                if (source.owner == target.owner && source.kind != Kind.VERSION && source.kind != Kind.SNAPSHOT
                        && source.file.equals(target.file)) {
                    progress(task, target);
                    return true;
                }
                if (Files.isDirectory(source.file) && target.file.startsWith(source.file)) {
                    throw new PortalException(400, "A folder cannot be placed inside itself");
                }
                if (Files.exists(target.file)) {
                    if (handler == null) {
                        return conflict(task, index, target);
                    }
                    if (handler.equals("Skip")) {
                        return true;
                    }
                    if (handler.equals("Rename")) {
                        target = sibling(target, suggested != null ? suggested : Store.suggestName(target));
                    } else {
                        store.snapshotBefore(target);
                        if (Files.isRegularFile(target.file) && Files.isRegularFile(source.file)) {
                            store.keepVersion(target);
                            Files.delete(target.file);
                        } else {
                            store.trash(me, target);
                        }
                    }
                }
                store.snapshotBefore(target);
                if (move) {
                    store.snapshotBefore(source);
                    Files.createDirectories(target.file.getParent());
                    Files.move(source.file, target.file);
                    if (source.owner == target.owner) {
                        store.rekey(source.owner, source.rel, target.rel);
                    }
                } else if (Files.isDirectory(source.file)) {
                    Store.copyTree(source.file, target.file);
                } else {
                    Files.createDirectories(target.file.getParent());
                    Files.copy(source.file, target.file, StandardCopyOption.COPY_ATTRIBUTES);
                }
                store.setModifier(target, me);
                progress(task, target);
                return true;
            }
            case "restoreVersion": {
                Loc target;
                if (source.kind == Kind.VERSION) {
                    target = inDrive(source.owner, source.rel);
                    if (source.owner != me && !me.admin) {
                        boolean writable = false;
                        for (String id : store.shareIds()) {
                            String[] share = store.share(id);
                            if (share[1].equals(source.owner.email) && store.isInvitee(me, id)
                                    && (source.rel.equals(share[2]) || source.rel.startsWith(share[2] + "/"))
                                    && "ReadWrite".equals(store.shares.getProperty(id + ".accessMode"))) {
                                writable = true;
                            }
                        }
                        if (!writable) {
                            throw new PortalException(403, "Not permitted");
                        }
                    }
                } else if (source.kind == Kind.SNAPSHOT) {
                    target = inDrive(source.owner, source.rel);
                } else {
                    throw new PortalException(400, "Not a version: " + src);
                }
                if (!Files.exists(source.file)) {
                    throw new PortalException(404, "Not found: " + src);
                }
                if (Files.isDirectory(source.file)) {
                    // Taken aside first: the snapshot below may drop the one restored from.
                    java.nio.file.Path aside = Files.createTempDirectory(Files.createDirectories(store.data.resolve("tmp")), "restore");
                    try {
                        Store.copyTree(source.file, aside);
                        store.snapshotBefore(target);
                        Store.copyTree(aside, target.file, false);
                    } finally {
                        Store.deleteTree(aside);
                    }
                } else {
                    store.snapshotBefore(target);
                    if (Files.isRegularFile(target.file)) {
                        store.keepVersion(target);
                    } else if (Files.isDirectory(target.file)) {
                        store.trash(me, target);
                    }
                    Files.createDirectories(target.file.getParent());
                    Files.copy(source.file, target.file, StandardCopyOption.REPLACE_EXISTING);
                    Files.setLastModifiedTime(target.file, java.nio.file.attribute.FileTime.fromMillis(System.currentTimeMillis()));
                }
                store.setModifier(target, me);
                progress(task, target);
                return true;
            }
            default:
                throw new PortalException(400, "Unknown action: " + task.name);
        }
    }

    /** The owner's drive location of a path, as the owner sees it. */
    Loc inDrive(User owner, String rel) {
        return store.resolve(owner, Store.WEBDAV + "/" + Store.encodePath(rel));
    }

    static Loc sibling(Loc loc, String name) {
        Loc parent = new Loc();
        parent.kind = loc.kind;
        parent.href = loc.href.substring(0, loc.href.lastIndexOf('/'));
        parent.owner = loc.owner;
        parent.file = loc.file.getParent();
        parent.rel = loc.rel.contains("/") ? loc.rel.substring(0, loc.rel.lastIndexOf('/')) : "";
        parent.writable = loc.writable;
        parent.share = loc.share;
        return parent.child(Store.checkName(name));
    }

    void checkChangeable(Loc loc) {
        store.requireWritable(loc);
        if (loc.kind == Kind.ROOT || loc.kind == Kind.SHARED && loc.rel.equals(loc.share[2])) {
            throw new PortalException(403, "Not permitted: " + loc.href);
        }
    }

    static void progress(Task task, Loc loc) {
        synchronized (task) {
            task.fileInProgress = Store.encode(loc.file.getFileName().toString());
        }
    }

    static boolean conflict(Task task, int index, Loc target) {
        Map<String, Object> cursor = new LinkedHashMap<>();
        cursor.put("index", index);
        cursor.put("processed", task.processed);
        String name = target.file.getFileName().toString();
        cursor.put("destResource", Json.obj("isFolder", Files.isDirectory(target.file), "name", name,
                "href", target.href));
        cursor.put("newSuggestedName", Store.suggestName(target));
        synchronized (task) {
            task.cursor = cursor;
            task.errorType = CONFLICT;
            task.fileInProgress = Store.encode(name);
            task.message = "\"" + name + "\" already exists";
            task.state = "conflict";
        }
        return false;
    }
}
