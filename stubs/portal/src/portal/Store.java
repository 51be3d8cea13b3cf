package portal;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.nio.file.attribute.FileTime;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.stream.Stream;

/**
 * The stand-in portal's state, all of it kept under one data folder:
 * <pre>
 * users.txt                         one user a line: email:password:firstName:lastName[:quotaBytes[:admin]]
 * groups.txt                        one group a line: name:member email,member email,...
 * portal.properties                 optional settings: sso=true|false, snapshotSeconds=N, invitationMaxValidityDays=N
 *                                   and showSharedByMe=true|false (default true)
 * home/EMAIL/files/...              the user's cloud drive; its first level holds the cloud folders
 * home/EMAIL/backups/NAME/...       backup folders; a file backups/NAME.passphrase protects one
 * home/EMAIL/avatar.png             the user's picture, when present
 * home/EMAIL/trash/ID/NAME          deleted items, described in trash.properties
 * home/EMAIL/versions/ID/           earlier contents of overwritten files (content + info.properties)
 * home/EMAIL/snapshots/FOLDER/ID/   copies of a cloud folder taken before it changes
 * home/EMAIL/modifiers.properties   who last changed each item
 * meta/*.properties                 devices, shares, share options, public links, changed passwords
 * outbox/EMAIL.txt                  mail the portal would send (invitations, password resets)
 * </pre>
 * Hrefs are percent-encoded paths: /ServicesPortal/webdav is the user's drive, with the
 * reserved first-level names "backups", "Shared With Me" and "Users" (administrators), and
 * FOLDER/.snapshot/ID for snapshots; /ServicesPortal/versions/ID/NAME is a file version.
 */
final class Store {

    static final String WEBDAV = "/ServicesPortal/webdav";
    static final String VERSIONS = "/ServicesPortal/versions";
    static final String BACKUPS = "backups";
    static final String SHARED = "Shared With Me";
    static final String USERS = "Users";
    static final String SNAPSHOT = ".snapshot";
    static final int PAGE = 200;

    enum Kind { ROOT, BACKUPS_ROOT, BACKUP, SHARED_ROOT, SHARED, USERS_ROOT, PERSONAL, SNAPSHOT, VERSION }

    static final class User {
        int uid;
        String email;
        String password;
        String firstName;
        String lastName;
        long quota;
        boolean admin;
        Path home;

        String displayName() {
            return firstName + " " + lastName;
        }

        Path files() {
            return home.resolve("files");
        }
    }

    /** Where an href points: the owner's tree, the file behind it and what the caller may do. */
    static final class Loc {
        Kind kind;
        String href;
        User owner;
        Path file;
        /** The path in the owner's drive ("Docs/a.txt"), or in the backup folder for backups. */
        String rel;
        boolean writable;
        String[] share;
        String versionId;
        String name;
        String scope;

        Loc child(String childName) {
            Loc loc = new Loc();
            loc.kind = kind == Kind.ROOT ? Kind.PERSONAL : kind == Kind.BACKUPS_ROOT ? Kind.BACKUP : kind;
            loc.href = href + "/" + encode(childName);
            loc.owner = owner;
            loc.file = file.resolve(childName);
            loc.rel = rel.isEmpty() ? childName : rel + "/" + childName;
            loc.writable = writable;
            loc.share = share;
            loc.name = childName;
            return loc;
        }

        String top() {
            int slash = rel.indexOf('/');
            return slash < 0 ? rel : rel.substring(0, slash);
        }
    }

    static final class PortalException extends RuntimeException {
        final int status;

        PortalException(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    final Path data;
    final Map<String, User> users = new LinkedHashMap<>();
    final Map<String, List<String>> groups = new LinkedHashMap<>();
    final Properties settings = new Properties();
    final Properties devices = new Properties();
    final Properties shares = new Properties();
    final Properties options = new Properties();
    final Properties links = new Properties();
    final Properties passwords = new Properties();
    final Map<String, String[]> activationCodes = new HashMap<>();
    final Map<String, String[]> resetTokens = new HashMap<>();
    final SecureRandom random = new SecureRandom();
    private int snapshotCounter;

    Store(Path data) throws IOException {
        this.data = data;
        Files.createDirectories(data.resolve("meta"));
        Path settingsFile = data.resolve("portal.properties");
        if (Files.exists(settingsFile)) {
            try (InputStream in = Files.newInputStream(settingsFile)) {
                settings.load(in);
            }
        }
        load(devices, "devices");
        load(shares, "shares");
        load(options, "options");
        load(links, "links");
        load(passwords, "passwords");
        Path groupsFile = data.resolve("groups.txt");
        for (String line : Files.exists(groupsFile) ? Files.readAllLines(groupsFile, StandardCharsets.UTF_8) : List.<String>of()) {
            if (line.contains(":") && !line.startsWith("#")) {
                String[] parts = line.trim().split(":", 2);
                groups.put(parts[0], List.of(parts[1].toLowerCase(Locale.ROOT).split("\\s*,\\s*")));
            }
        }
        Path usersFile = data.resolve("users.txt");
        if (Files.exists(usersFile)) {
            for (String line : Files.readAllLines(usersFile, StandardCharsets.UTF_8)) {
                if (!line.isBlank() && !line.startsWith("#")) {
                    addUser(line.trim());
                }
            }
        }
    }

    /** Adds a user from "email:password:firstName:lastName[:quotaBytes[:admin]]". */
    synchronized User addUser(String line) throws IOException {
        String[] parts = line.split(":", -1);
        if (parts.length < 4) {
            throw new IllegalArgumentException("user line needs email:password:firstName:lastName: " + line);
        }
        User user = new User();
        user.uid = users.size() + 1;
        user.email = parts[0];
        user.password = parts[1];
        user.firstName = parts[2];
        user.lastName = parts[3];
        user.quota = parts.length > 4 && !parts[4].isEmpty() ? Long.parseLong(parts[4]) : 10L << 30;
        user.admin = parts.length > 5 && "admin".equals(parts[5]);
        user.home = data.resolve("home").resolve(user.email);
        Files.createDirectories(user.files());
        Files.createDirectories(user.home.resolve(BACKUPS));
        users.put(user.email.toLowerCase(Locale.ROOT), user);
        return user;
    }

    int setting(String key, int fallback) {
        return Integer.parseInt(settings.getProperty(key, String.valueOf(fallback)));
    }

    // ------------------------------------------------------------------------------------------
    // Persistence helpers

    private void load(Properties properties, String name) throws IOException {
        Path file = data.resolve("meta").resolve(name + ".properties");
        if (Files.exists(file)) {
            try (InputStream in = Files.newInputStream(file)) {
                properties.load(in);
            }
        }
    }

    void save(Properties properties, String name) {
        try (OutputStream out = Files.newOutputStream(data.resolve("meta").resolve(name + ".properties"))) {
            properties.store(out, name);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    static Properties read(Path file) {
        Properties properties = new Properties();
        if (Files.exists(file)) {
            try (InputStream in = Files.newInputStream(file)) {
                properties.load(in);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        return properties;
    }

    static void write(Properties properties, Path file) {
        try {
            Files.createDirectories(file.getParent());
            try (OutputStream out = Files.newOutputStream(file)) {
                properties.store(out, null);
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    String token(int bytes) {
        byte[] b = new byte[bytes];
        random.nextBytes(b);
        StringBuilder s = new StringBuilder();
        for (byte x : b) {
            s.append(String.format("%02x", x & 0xff));
        }
        return s.toString();
    }

    void mail(String email, String text) {
        try {
            Path box = data.resolve("outbox").resolve(email + ".txt");
            Files.createDirectories(box.getParent());
            Files.writeString(box, "[" + time(System.currentTimeMillis()) + "] " + text + "\n", StandardCharsets.UTF_8,
                    java.nio.file.StandardOpenOption.CREATE, java.nio.file.StandardOpenOption.APPEND);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** UTC, in the app's "yyyy-MM-dd'T'HH:mm:ss". */
    static String time(long millis) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date(millis));
    }

    static String day(long millis) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date(millis));
    }

    // ------------------------------------------------------------------------------------------
    // Users, devices, sign-in

    User user(String email) {
        return email == null ? null : users.get(email.toLowerCase(Locale.ROOT));
    }

    synchronized User checkPassword(String email, String password) {
        User user = user(email);
        if (user == null || password == null || !password.equals(passwords.getProperty(user.email, user.password))) {
            return null;
        }
        return user;
    }

    /** Registers a device for a user; returns {deviceUID, sharedSecret}. */
    synchronized String[] activate(User user, String deviceName) {
        String uid = "dev-" + token(8);
        String secret = token(20);
        devices.setProperty(uid + ".email", user.email);
        devices.setProperty(uid + ".secret", secret);
        devices.setProperty(uid + ".name", deviceName == null ? "" : deviceName);
        save(devices, "devices");
        return new String[] {uid, secret};
    }

    synchronized void deactivate(String deviceUid) {
        devices.remove(deviceUid + ".email");
        devices.remove(deviceUid + ".secret");
        devices.remove(deviceUid + ".name");
        save(devices, "devices");
    }

    /** The user of an "Authorization: Device uid:secret" header, or null. */
    synchronized User authenticate(String header) {
        if (header == null || !header.startsWith("Device ")) {
            return null;
        }
        String[] parts = header.substring(7).split(":", 2);
        if (parts.length != 2 || !parts[1].equals(devices.getProperty(parts[0] + ".secret"))) {
            return null;
        }
        return user(devices.getProperty(parts[0] + ".email"));
    }

    static String deviceOf(String header) {
        return header.substring(7).split(":", 2)[0];
    }

    synchronized String newActivationCode(User user) {
        String code = token(12);
        activationCodes.put(code, new String[] {user.email, String.valueOf(System.currentTimeMillis() + 10 * 60_000)});
        return code;
    }

    synchronized User redeemActivationCode(String code) {
        String[] entry = activationCodes.remove(code);
        if (entry == null || Long.parseLong(entry[1]) < System.currentTimeMillis()) {
            return null;
        }
        return user(entry[0]);
    }

    synchronized String newResetToken(User user) {
        String token = token(16);
        resetTokens.put(token, new String[] {user.email, String.valueOf(System.currentTimeMillis() + 60 * 60_000)});
        return token;
    }

    synchronized boolean resetPassword(String token, String password) {
        String[] entry = resetTokens.remove(token);
        if (entry == null || Long.parseLong(entry[1]) < System.currentTimeMillis() || password == null || password.isEmpty()) {
            return false;
        }
        passwords.setProperty(user(entry[0]).email, password);
        save(passwords, "passwords");
        return true;
    }

    // ------------------------------------------------------------------------------------------
    // Hrefs

    /** Percent-encodes a name as android.net.Uri.encode does. */
    static String encode(String name) {
        // A null name throws a NullPointerException here, while android.net.Uri.encode returns
        // null for null.
        StringBuilder out = new StringBuilder();
        for (byte b : name.getBytes(StandardCharsets.UTF_8)) {
            int c = b & 0xff;
            if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9') || "_-!.~'()*".indexOf(c) >= 0) {
                out.append((char) c);
            } else {
                out.append('%').append(String.format("%02X", c));
            }
        }
        return out.toString();
    }

    /** Percent-decodes a segment; a segment that is not valid percent-encoding is taken as it is. */
    static String decode(String segment) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] bytes = segment.getBytes(StandardCharsets.UTF_8);
        for (int i = 0; i < bytes.length; i++) {
            if (bytes[i] == '%') {
                if (i + 2 >= bytes.length) {
                    return segment;
                }
                int hi = Character.digit(bytes[i + 1], 16);
                int lo = Character.digit(bytes[i + 2], 16);
                if (hi < 0 || lo < 0) {
                    return segment;
                }
                out.write(hi * 16 + lo);
                i += 2;
            } else {
                out.write(bytes[i]);
            }
        }
        return out.toString(StandardCharsets.UTF_8);
    }

    static String checkName(String name) {
        if (name == null || name.isEmpty() || name.equals(".") || name.equals("..") || name.contains("/")
                || name.contains("\\") || name.indexOf('\0') >= 0) {
            throw new PortalException(400, "Invalid name: " + name);
        }
        return name;
    }

    static List<String> segments(String href, String prefix) {
        String rest = href.substring(prefix.length());
        List<String> list = new ArrayList<>();
        for (String part : rest.split("/")) {
            if (!part.isEmpty()) {
                list.add(checkName(decode(part)));
            }
        }
        return list;
    }

    static String stripSlash(String href) {
        while (href.length() > 1 && href.endsWith("/")) {
            href = href.substring(0, href.length() - 1);
        }
        return href;
    }

    /** Resolves an href for a user. Throws 404 for hrefs outside the user's view. */
    synchronized Loc resolve(User me, String href) {
        href = stripSlash(href);
        int query = href.indexOf('?');
        if (query >= 0) {
            href = href.substring(0, query);
        }
        if (href.startsWith(VERSIONS + "/")) {
            List<String> parts = segments(href, VERSIONS);
            Loc loc = version(me, parts.get(0));
            loc.href = href;
            return loc;
        }
        if (!href.equals(WEBDAV) && !href.startsWith(WEBDAV + "/")) {
            throw new PortalException(404, "Not found: " + href);
        }
        List<String> parts = segments(href, WEBDAV);
        Loc loc = new Loc();
        loc.owner = me;
        loc.href = WEBDAV;
        loc.rel = "";
        if (parts.isEmpty()) {
            loc.kind = Kind.ROOT;
            loc.file = me.files();
            loc.writable = true;
            loc.name = "Cloud Drive";
            return loc;
        }
        String first = parts.get(0);
        int from = 1;
        if (first.equals(BACKUPS)) {
            loc.kind = Kind.BACKUPS_ROOT;
            loc.href = WEBDAV + "/" + BACKUPS;
            loc.file = me.home.resolve(BACKUPS);
            loc.name = "Backups";
        } else if (first.equals(SHARED)) {
            loc.kind = Kind.SHARED_ROOT;
            loc.href = WEBDAV + "/" + encode(SHARED);
            loc.name = SHARED;
            if (parts.size() > 1) {
                String[] share = sharedByName(me, parts.get(1));
                if (share == null) {
                    throw new PortalException(404, "Not found: " + href);
                }
                User owner = user(share[1]);
                loc.kind = Kind.SHARED;
                loc.owner = owner;
                loc.share = share;
                loc.href += "/" + encode(parts.get(1));
                loc.rel = share[2];
                loc.file = owner.files().resolve(share[2]);
                loc.writable = "ReadWrite".equals(shares.getProperty(share[0] + ".accessMode"));
                loc.name = parts.get(1);
                from = 2;
            }
        } else if (first.equals(USERS) && me.admin) {
            loc.kind = Kind.USERS_ROOT;
            loc.href = WEBDAV + "/" + USERS;
            loc.name = USERS;
            if (parts.size() > 1) {
                User owner = user(parts.get(1));
                if (owner == null) {
                    throw new PortalException(404, "Not found: " + href);
                }
                loc.kind = Kind.ROOT;
                loc.owner = owner;
                loc.href += "/" + encode(owner.email);
                loc.file = owner.files();
                loc.writable = true;
                loc.name = owner.displayName();
                from = 2;
            }
        } else if (parts.size() >= 3 && parts.get(1).equals(SNAPSHOT)) {
            Path dir = me.home.resolve("snapshots").resolve(first).resolve(parts.get(2));
            if (!Files.isDirectory(dir)) {
                throw new PortalException(404, "Not found: " + href);
            }
            loc.kind = Kind.SNAPSHOT;
            loc.href = WEBDAV + "/" + encode(first) + "/" + SNAPSHOT + "/" + encode(parts.get(2));
            loc.file = dir;
            loc.rel = first;
            loc.name = first;
            from = 3;
        } else {
            loc.kind = Kind.ROOT;
            loc.file = me.files();
            loc.writable = true;
            from = 0;
        }
        for (int i = from; i < parts.size(); i++) {
            if (loc.file == null) {
                throw new PortalException(404, "Not found: " + href);
            }
            loc = loc.child(parts.get(i));
        }
        return loc;
    }

    /** A version by id, for its owner, an administrator, or a user the file is shared with. */
    Loc version(User me, String id) {
        for (User owner : users.values()) {
            Path dir = owner.home.resolve("versions").resolve(checkName(id));
            if (Files.isDirectory(dir)) {
                Properties info = read(dir.resolve("info.properties"));
                String path = info.getProperty("path");
                if (owner != me && !me.admin && !sharedWith(me, owner, path)) {
                    break;
                }
                Loc loc = new Loc();
                loc.kind = Kind.VERSION;
                loc.owner = owner;
                loc.file = dir.resolve("content");
                loc.rel = path;
                loc.versionId = id;
                loc.name = path.substring(path.lastIndexOf('/') + 1);
                return loc;
            }
        }
        throw new PortalException(404, "No such version: " + id);
    }

    // ------------------------------------------------------------------------------------------
    // Entries (the FileEntry JSON the app parses)

    Map<String, Object> entry(User me, Loc loc, boolean deleted, Properties trashInfo, String trashId) {
        Map<String, Object> e = new LinkedHashMap<>();
        boolean virtual = loc.file == null;
        boolean folder = virtual || Files.isDirectory(loc.file);
        String name = loc.name != null ? loc.name : loc.rel.substring(loc.rel.lastIndexOf('/') + 1);
        e.put("name", name);
        e.put("href", loc.href);
        e.put("isFolder", folder);
        e.put("isDeleted", deleted);
        boolean own = loc.owner == me || me.admin;
        boolean inTree = loc.kind == Kind.PERSONAL || loc.kind == Kind.SHARED;
        e.put("hasLinks", inTree && !linksOf(loc.owner, loc.rel).isEmpty());
        e.put("isShared", inTree && !sharesOf(loc.owner, loc.rel).isEmpty());
        e.put("permission", loc.writable ? "ReadWrite" : virtual ? "None" : "ReadOnly");
        e.put("scope", scope(loc));
        long modified = 0;
        if (!virtual) {
            try {
                modified = deleted ? Long.parseLong(trashInfo.getProperty(trashId + ".at")) : Files.getLastModifiedTime(loc.file).toMillis();
                if (!folder) {
                    e.put("size", Files.size(loc.file));
                    int dot = name.lastIndexOf('.');
                    e.put("extension", dot >= 0 ? name.substring(dot + 1) : "");
                }
            } catch (IOException ex) {
                throw new UncheckedIOException(ex);
            }
            e.put("lastmodified", time(modified));
            String by = deleted ? trashInfo.getProperty(trashId + ".by") : modifier(loc);
            e.put("lastActionBy", Json.obj("action", deleted ? "Delete" : "Modify", "user", by));
        }
        boolean live = !virtual && !deleted;
        boolean w = loc.writable && inTree || loc.kind == Kind.ROOT && loc.writable;
        boolean shareRoot = loc.kind == Kind.SHARED && loc.rel.equals(loc.share[2]);
        Map<String, Object> actions = new LinkedHashMap<>();
        actions.put("allowShowDeleted", folder && w);
        actions.put("undelete", deleted && w);
        actions.put("copy", live && loc.kind != Kind.ROOT);
        actions.put("createFile", live && folder && w && loc.kind != Kind.ROOT);
        actions.put("createFolder", live && folder && w);
        actions.put("_delete", live && w && loc.kind != Kind.ROOT && !shareRoot);
        actions.put("download", live && !folder);
        actions.put("manageSharing", live && own && loc.kind == Kind.PERSONAL);
        actions.put("leaveShare", live && shareRoot);
        actions.put("move", live && w && loc.kind != Kind.ROOT && !shareRoot);
        actions.put("versioning", live && (loc.kind == Kind.PERSONAL || loc.kind == Kind.SHARED && !folder));
        actions.put("createPublicLink", live && own && loc.kind == Kind.PERSONAL);
        boolean image = !folder && name.toLowerCase(Locale.ROOT).matches(".*\\.(jpg|jpeg|png|gif|bmp|webp)");
        actions.put("previewStatus", Json.obj("preview", image));
        if (live && own && loc.kind == Kind.PERSONAL) {
            actions.put("invitePermissions", Json.obj("allowedAccess", "ReadWrite", "invitationSettings", Json.obj(
                    "allowCollaboratorsToReshareContent", true,
                    "shareMaxValidityDuration", setting("invitationMaxValidityDays", 0),
                    "inviteLifetime", 30,
                    "allowedFrequentContactsTime", 30,
                    "defaultProtectionLevels", "email",
                    "protectionLevels", List.of("publicLink", "email", "textMessage"))));
        }
        e.put("actionsAllowed", actions);
        Map<String, Object> info = cloudFolderInfo(loc);
        if (info != null) {
            e.put("cloudFolderInfo", info);
        }
        return e;
    }

    static String scope(Loc loc) {
        if (loc.scope != null) {
            return loc.scope;
        }
        switch (loc.kind) {
            case ROOT: return "Personal";
            case BACKUPS_ROOT: case BACKUP: return "Backup";
            case SHARED_ROOT: return "SharedContainer";
            case USERS_ROOT: return "UsersContainer";
            case PERSONAL: return loc.rel.contains("/") ? "InsideCloudFolder" : "Personal";
            default: return "InsideCloudFolder";
        }
    }

    /** The cloud folder an item lies in: a backup folder, or the first-level folder of a drive. */
    Map<String, Object> cloudFolderInfo(Loc loc) {
        if (loc.file == null || loc.rel.isEmpty()) {
            return null;
        }
        String top = loc.top();
        boolean backup = loc.kind == Kind.BACKUP;
        boolean protectedFolder = backup && Files.exists(loc.owner.home.resolve(BACKUPS).resolve(top + ".passphrase"));
        return Json.obj(
                "uid", (backup ? "backup-" : "folder-") + loc.owner.uid + "-" + encode(top),
                "groupUid", "",
                "isShared", !backup && !sharesOf(loc.owner, top).isEmpty(),
                "name", top,
                "ownerFriendlyName", loc.owner.displayName(),
                "ownerUid", String.valueOf(loc.owner.uid),
                "passphraseProtected", protectedFolder,
                "type", backup ? "Backup" : "Personal");
    }

    String modifier(Loc loc) {
        Properties props = read(loc.owner.home.resolve("modifiers.properties"));
        return props.getProperty(loc.rel, loc.owner.displayName());
    }

    synchronized void setModifier(Loc loc, User by) {
        Path file = loc.owner.home.resolve("modifiers.properties");
        Properties props = read(file);
        props.setProperty(loc.rel, by.displayName());
        write(props, file);
    }

    // ------------------------------------------------------------------------------------------
    // Listing and search

    /** One page of a folder, sorted, with deleted items when asked. */
    synchronized Map<String, Object> list(User me, Map<String, Object> p) throws IOException {
        String path = Rpc.str(p, "path");
        Loc loc = resolve(me, path);
        List<Map<String, Object>> items = new ArrayList<>();
        String errorType = "";
        String query = Rpc.str(p, "query");
        boolean showDeleted = Rpc.bool(p, "showDeleted");
        if ("ShareByMe".equals(Rpc.str(p, "mode"))) {
            for (String rel : sharedByMe(me)) {
                Loc item = resolve(me, WEBDAV + "/" + encodePath(rel));
                if (Files.exists(item.file)) {
                    items.add(entry(me, item, false, null, null));
                }
            }
        } else if (query != null) {
            search(me, loc, query.toLowerCase(Locale.ROOT), items);
        } else if (loc.kind == Kind.BACKUP && !passphraseOk(loc, Rpc.str(p, "passphrase"))) {
            errorType = "PassphraseRequire";
        } else {
            for (Loc child : children(me, loc)) {
                items.add(entry(me, child, false, null, null));
            }
            if (showDeleted && loc.file != null && (loc.writable || loc.kind == Kind.ROOT)) {
                Properties trash = read(loc.owner.home.resolve("trash.properties"));
                for (String id : trashIds(trash)) {
                    String rel = trash.getProperty(id + ".path");
                    String parent = rel.contains("/") ? rel.substring(0, rel.lastIndexOf('/')) : "";
                    if (parent.equals(loc.rel)) {
                        String name = rel.substring(rel.lastIndexOf('/') + 1);
                        Loc item = loc.child(name);
                        item.file = loc.owner.home.resolve("trash").resolve(id).resolve(name);
                        items.add(entry(me, item, true, trash, id));
                    }
                }
            }
        }
        sort(items, Rpc.str(p, "sortKey"), !"false".equals(Rpc.str(p, "ascending")), Rpc.bool(p, "foldersFirst"));
        int offset = Rpc.integer(p, "offset", 0);
        int limit = Math.min(PAGE, Rpc.integer(p, "limit", PAGE));
        int end = Math.min(items.size(), offset + limit);
        List<Object> page = new ArrayList<>(offset < end ? items.subList(offset, end) : List.of());
        return Json.obj("root", entry(me, loc, false, null, null), "items", page, "hasMore", end < items.size(),
                "errorType", errorType);
    }

    static String encodePath(String rel) {
        StringBuilder out = new StringBuilder();
        for (String part : rel.split("/")) {
            if (out.length() > 0) {
                out.append('/');
            }
            out.append(encode(part));
        }
        return out.toString();
    }

    List<Loc> children(User me, Loc loc) throws IOException {
        List<Loc> list = new ArrayList<>();
        switch (loc.kind) {
            case SHARED_ROOT:
                for (String id : shareIds()) {
                    String[] share = share(id);
                    if (isInvitee(me, id) && Files.exists(user(share[1]).files().resolve(share[2]))) {
                        list.add(resolve(me, WEBDAV + "/" + encode(SHARED) + "/" + encode(shareName(share))));
                    }
                }
                return list;
            case USERS_ROOT:
                for (User user : users.values()) {
                    Loc child = resolve(me, WEBDAV + "/" + USERS + "/" + encode(user.email));
                    child.scope = "UsersFoldersContainer";
                    child.name = user.email;
                    list.add(child);
                }
                return list;
            case VERSION:
                return list;
            default:
                break;
        }
        if (loc.file == null || !Files.isDirectory(loc.file)) {
            throw new PortalException(404, "Not a folder: " + loc.href);
        }
        if (loc.kind == Kind.ROOT && loc.owner == me) {
            list.add(resolve(me, WEBDAV + "/" + encode(SHARED)));
            if (me.admin) {
                list.add(resolve(me, WEBDAV + "/" + USERS));
            }
        }
        try (DirectoryStream<Path> dir = Files.newDirectoryStream(loc.file)) {
            for (Path child : dir) {
                String name = child.getFileName().toString();
                if (loc.kind == Kind.BACKUPS_ROOT && !Files.isDirectory(child)) {
                    continue;
                }
                list.add(loc.child(name));
            }
        }
        return list;
    }

    private void search(User me, Loc loc, String query, List<Map<String, Object>> found) throws IOException {
        for (Loc child : children(me, loc)) {
            if (found.size() >= PAGE) {
                return;
            }
            if (child.file == null) {
                continue;
            }
            String name = child.name != null ? child.name : child.file.getFileName().toString();
            if (name.toLowerCase(Locale.ROOT).contains(query)) {
                found.add(entry(me, child, false, null, null));
            }
            if (Files.isDirectory(child.file) && (child.kind != Kind.BACKUP || passphraseOk(child, null))) {
                search(me, child, query, found);
            }
        }
    }

    static void sort(List<Map<String, Object>> items, String key, boolean ascending, boolean foldersFirst) {
        Comparator<Map<String, Object>> order;
        if ("Size".equals(key)) {
            order = Comparator.comparingLong(e -> e.containsKey("size") ? (Long) e.get("size") : 0L);
        } else if ("Modified".equals(key)) {
            order = Comparator.comparing(e -> String.valueOf(e.getOrDefault("lastmodified", "")));
        } else {
            order = Comparator.comparing(e -> ((String) e.get("name")).toLowerCase(Locale.ROOT));
        }
        order = order.thenComparing(e -> (String) e.get("name"));
        if (!ascending) {
            order = order.reversed();
        }
        if (foldersFirst) {
            order = Comparator.<Map<String, Object>, Boolean>comparing(e -> !(Boolean) e.get("isFolder")).thenComparing(order);
        }
        items.sort(order);
    }

    boolean passphraseOk(Loc loc, String passphrase) {
        Path file = loc.owner.home.resolve(BACKUPS).resolve(loc.top() + ".passphrase");
        if (!Files.exists(file)) {
            return true;
        }
        try {
            return passphrase != null && passphrase.equals(Files.readString(file, StandardCharsets.UTF_8).trim());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    long usedBytes(User user) throws IOException {
        try (Stream<Path> walk = Files.walk(user.files())) {
            return walk.filter(Files::isRegularFile).mapToLong(f -> f.toFile().length()).sum();
        }
    }

    // ------------------------------------------------------------------------------------------
    // Changes to the tree

    void requireWritable(Loc loc) {
        if (!(loc.writable && (loc.kind == Kind.PERSONAL || loc.kind == Kind.SHARED || loc.kind == Kind.ROOT))) {
            throw new PortalException(403, "Not permitted: " + loc.href);
        }
    }

    /** A name at the first level of a drive may not take a reserved name. */
    static void checkTopName(Loc parent, String name) {
        if (parent.kind == Kind.ROOT && (name.equals(BACKUPS) || name.equals(SHARED) || name.equals(USERS))) {
            throw new PortalException(400, "\"" + name + "\" is a reserved name");
        }
        if (parent.kind == Kind.PERSONAL && !parent.rel.contains("/") && name.equals(SNAPSHOT)) {
            throw new PortalException(400, "\"" + name + "\" is a reserved name");
        }
    }

    synchronized Loc createFolder(User me, String parentHref, String name) throws IOException {
        Loc parent = resolve(me, parentHref);
        requireWritable(parent);
        checkTopName(parent, checkName(name));
        Loc loc = parent.child(name);
        if (Files.exists(loc.file)) {
            throw new PortalException(409, "\"" + name + "\" already exists");
        }
        snapshotBefore(loc);
        Files.createDirectories(loc.file);
        setModifier(loc, me);
        return loc;
    }

    /** Stores an uploaded file, keeping the earlier content as a version. */
    synchronized Loc upload(User me, String fullpath, Path content) throws IOException {
        String href = stripSlash(fullpath);
        int slash = href.lastIndexOf('/');
        Loc parent = resolve(me, href.substring(0, slash));
        requireWritable(parent);
        String name = checkName(decode(href.substring(slash + 1)));
        checkTopName(parent, name);
        Loc loc = parent.child(name);
        if (Files.isDirectory(loc.file)) {
            throw new PortalException(409, "\"" + name + "\" is a folder");
        }
        snapshotBefore(loc);
        if (Files.exists(loc.file)) {
            keepVersion(loc);
        }
        Files.createDirectories(loc.file.getParent());
        Files.move(content, loc.file, StandardCopyOption.REPLACE_EXISTING);
        Files.setLastModifiedTime(loc.file, FileTime.fromMillis(System.currentTimeMillis()));
        setModifier(loc, me);
        return loc;
    }

    void keepVersion(Loc loc) throws IOException {
        String id = Long.toString(System.currentTimeMillis(), 36) + token(4);
        Path dir = loc.owner.home.resolve("versions").resolve(id);
        Files.createDirectories(dir);
        Files.copy(loc.file, dir.resolve("content"), StandardCopyOption.COPY_ATTRIBUTES);
        Properties info = new Properties();
        info.setProperty("path", loc.rel);
        info.setProperty("modifier", modifier(loc));
        info.setProperty("at", String.valueOf(Files.getLastModifiedTime(loc.file).toMillis()));
        write(info, dir.resolve("info.properties"));
    }

    /** Before a cloud folder changes, a copy of it is kept, at most one per snapshotSeconds. */
    void snapshotBefore(Loc loc) throws IOException {
        if (loc.kind != Kind.PERSONAL && loc.kind != Kind.SHARED || !loc.rel.contains("/")) {
            return;
        }
        String top = loc.top();
        Path source = loc.owner.files().resolve(top);
        if (!Files.isDirectory(source)) {
            return;
        }
        Path dir = loc.owner.home.resolve("snapshots").resolve(top);
        List<String> ids = snapshotIds(dir);
        long now = System.currentTimeMillis();
        if (!ids.isEmpty() && now - snapshotTime(ids.get(ids.size() - 1)) < setting("snapshotSeconds", 60) * 1000L) {
            return;
        }
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd'T'HHmmss", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        String id = format.format(new Date(now)) + "-" + String.format("%03d%04d", now % 1000, ++snapshotCounter % 10000);
        copyTree(source, dir.resolve(id));
        ids.add(id);
        while (ids.size() > 10) {
            deleteTree(dir.resolve(ids.remove(0)));
        }
    }

    static List<String> snapshotIds(Path dir) throws IOException {
        List<String> ids = new ArrayList<>();
        if (Files.isDirectory(dir)) {
            try (Stream<Path> list = Files.list(dir)) {
                list.forEach(p -> ids.add(p.getFileName().toString()));
            }
        }
        ids.sort(Comparator.comparingLong(Store::snapshotTime).thenComparing(Comparator.naturalOrder()));
        return ids;
    }

    static long snapshotTime(String id) {
        try {
            SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd'T'HHmmss", Locale.US);
            format.setTimeZone(TimeZone.getTimeZone("UTC"));
            return format.parse(id.substring(0, id.indexOf('-'))).getTime();
        } catch (Exception e) {
            return 0;
        }
    }

    static void copyTree(Path from, Path to) throws IOException {
        copyTree(from, to, true);
    }

    /** Copies a tree over another, replacing files; keepTimes keeps the files' times. */
    static void copyTree(Path from, Path to, boolean keepTimes) throws IOException {
        Files.walkFileTree(from, new SimpleFileVisitor<>() {
            @Override
            public FileVisitResult preVisitDirectory(Path dir, BasicFileAttributes attrs) throws IOException {
                Files.createDirectories(to.resolve(from.relativize(dir).toString()));
                return FileVisitResult.CONTINUE;
            }

            @Override
            public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException {
                Path target = to.resolve(from.relativize(file).toString());
                if (keepTimes) {
                    Files.copy(file, target, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.COPY_ATTRIBUTES);
                } else {
                    Files.copy(file, target, StandardCopyOption.REPLACE_EXISTING);
                }
                return FileVisitResult.CONTINUE;
            }
        });
    }

    static void deleteTree(Path path) throws IOException {
        if (!Files.exists(path)) {
            return;
        }
        try (Stream<Path> walk = Files.walk(path)) {
            for (Path p : walk.sorted(Comparator.reverseOrder()).toArray(Path[]::new)) {
                Files.delete(p);
            }
        }
    }

    /** Moves an item to the owner's trash. */
    void trash(User me, Loc loc) throws IOException {
        String id = Long.toString(System.currentTimeMillis(), 36) + token(4);
        Path dest = loc.owner.home.resolve("trash").resolve(id).resolve(loc.file.getFileName().toString());
        Files.createDirectories(dest.getParent());
        Files.move(loc.file, dest);
        Path file = loc.owner.home.resolve("trash.properties");
        Properties trash = read(file);
        trash.setProperty(id + ".path", loc.rel);
        trash.setProperty(id + ".by", me.displayName());
        trash.setProperty(id + ".at", String.valueOf(System.currentTimeMillis()));
        write(trash, file);
    }

    static List<String> trashIds(Properties trash) {
        List<String> ids = new ArrayList<>();
        for (String key : trash.stringPropertyNames()) {
            if (key.endsWith(".path")) {
                ids.add(key.substring(0, key.length() - 5));
            }
        }
        ids.sort(Comparator.comparing(id -> Long.parseLong(trash.getProperty(id + ".at"))));
        return ids;
    }

    /** The newest trash entry deleted from a path, or null. */
    String trashed(Loc loc) {
        Properties trash = read(loc.owner.home.resolve("trash.properties"));
        String found = null;
        for (String id : trashIds(trash)) {
            if (trash.getProperty(id + ".path").equals(loc.rel)) {
                found = id;
            }
        }
        return found;
    }

    void untrash(String id, Loc target) throws IOException {
        Path file = target.owner.home.resolve("trash.properties");
        Properties trash = read(file);
        String rel = trash.getProperty(id + ".path");
        Path source = target.owner.home.resolve("trash").resolve(id).resolve(rel.substring(rel.lastIndexOf('/') + 1));
        Files.createDirectories(target.file.getParent());
        Files.move(source, target.file);
        Files.deleteIfExists(source.getParent());
        trash.remove(id + ".path");
        trash.remove(id + ".by");
        trash.remove(id + ".at");
        write(trash, file);
    }

    /** A name "a (n).txt" not yet taken in the folder of loc. */
    static String suggestName(Loc loc) {
        String name = loc.file.getFileName().toString();
        int dot = Files.isDirectory(loc.file) ? -1 : name.lastIndexOf('.');
        String base = dot > 0 ? name.substring(0, dot) : name;
        String ext = dot > 0 ? name.substring(dot) : "";
        for (int n = 1; ; n++) {
            String candidate = base + " (" + n + ")" + ext;
            if (!Files.exists(loc.file.resolveSibling(candidate))) {
                return candidate;
            }
        }
    }

    // ------------------------------------------------------------------------------------------
    // Versions and snapshots

    synchronized List<Object> versions(User me, String href, boolean folder) throws IOException {
        Loc loc = resolve(me, href);
        List<Object> list = new ArrayList<>();
        if (loc.file == null || !Files.exists(loc.file)) {
            throw new PortalException(404, "Not found: " + href);
        }
        if (!folder) {
            List<Properties> found = new ArrayList<>();
            Path dir = loc.owner.home.resolve("versions");
            if (Files.isDirectory(dir)) {
                try (DirectoryStream<Path> stream = Files.newDirectoryStream(dir)) {
                    for (Path version : stream) {
                        Properties info = read(version.resolve("info.properties"));
                        if (loc.rel.equals(info.getProperty("path"))) {
                            info.setProperty("id", version.getFileName().toString());
                            info.setProperty("size", String.valueOf(Files.size(version.resolve("content"))));
                            found.add(info);
                        }
                    }
                }
            }
            found.sort(Comparator.comparingLong(i -> Long.parseLong(i.getProperty("at"))));
            String name = loc.file.getFileName().toString();
            for (Properties info : found) {
                long at = Long.parseLong(info.getProperty("at"));
                list.add(Json.obj("timestamp", time(at), "fullUrl", VERSIONS + "/" + info.getProperty("id") + "/" + encode(name),
                        "modifier", info.getProperty("modifier"), "restorable", loc.writable, "deleted", false,
                        "getcontentlength", Long.parseLong(info.getProperty("size")), "fileRelativeTime", at));
            }
            long at = Files.getLastModifiedTime(loc.file).toMillis();
            list.add(Json.obj("timestamp", time(at), "fullUrl", loc.href, "modifier", modifier(loc), "restorable", false,
                    "deleted", false, "getcontentlength", Files.size(loc.file), "fileRelativeTime", at));
            return list;
        }
        boolean own = loc.owner == me && (loc.kind == Kind.PERSONAL || loc.kind == Kind.SNAPSHOT);
        String top = own ? loc.top() : null;
        String inner = top == null ? "" : loc.rel.substring(top.length());
        String path = inner.isEmpty() ? "" : "/" + encodePath(inner.substring(1));
        if (own) {
            list.add(Json.obj("calculatedTimestamp", time(System.currentTimeMillis()), "url", WEBDAV + "/" + encode(top),
                    "path", path, "current", true));
        }
        if (top != null) {
            Path dir = loc.owner.home.resolve("snapshots").resolve(top);
            List<String> ids = snapshotIds(dir);
            for (int i = ids.size() - 1; i >= 0; i--) {
                String id = ids.get(i);
                if (Files.isDirectory(dir.resolve(id).resolve(inner.isEmpty() ? "." : inner.substring(1)))) {
                    list.add(Json.obj("calculatedTimestamp", time(snapshotTime(id)),
                            "url", WEBDAV + "/" + encode(top) + "/" + SNAPSHOT + "/" + encode(id),
                            "path", path, "current", false));
                }
            }
        }
        return list;
    }

    // ------------------------------------------------------------------------------------------
    // Shares (collaborators)

    List<String> shareIds() {
        List<String> ids = new ArrayList<>();
        for (String key : shares.stringPropertyNames()) {
            if (key.endsWith(".owner")) {
                ids.add(key.substring(0, key.length() - 6));
            }
        }
        ids.sort(Comparator.naturalOrder());
        return ids;
    }

    /** {id, owner email, path} of a share. */
    String[] share(String id) {
        return new String[] {id, shares.getProperty(id + ".owner"), shares.getProperty(id + ".path")};
    }

    static String shareName(String[] share) {
        return share[2].substring(share[2].lastIndexOf('/') + 1);
    }

    boolean isInvitee(User me, String id) {
        String expiration = shares.getProperty(id + ".expiration", "");
        if (!expiration.isEmpty() && expiration.compareTo(day(System.currentTimeMillis())) < 0) {
            return false;
        }
        boolean member = "group".equals(shares.getProperty(id + ".invitee.type"))
                && groups.getOrDefault(shares.getProperty(id + ".invitee.name"), List.of()).contains(me.email.toLowerCase(Locale.ROOT));
        return (member || me.email.equalsIgnoreCase(shares.getProperty(id + ".invitee.email")))
                && !"None".equals(shares.getProperty(id + ".accessMode"));
    }

    String[] sharedByName(User me, String name) {
        for (String id : shareIds()) {
            String[] share = share(id);
            if (isInvitee(me, id) && shareName(share).equals(name)) {
                return share;
            }
        }
        return null;
    }

    boolean sharedWith(User me, User owner, String rel) {
        for (String id : shareIds()) {
            String[] share = share(id);
            if (share[1].equals(owner.email) && isInvitee(me, id) && (rel.equals(share[2]) || rel.startsWith(share[2] + "/"))) {
                return true;
            }
        }
        return false;
    }

    List<String> sharesOf(User owner, String rel) {
        List<String> ids = new ArrayList<>();
        for (String id : shareIds()) {
            String[] share = share(id);
            if (share[1].equals(owner.email) && share[2].equals(rel)) {
                ids.add(id);
            }
        }
        return ids;
    }

    List<String> sharedByMe(User me) {
        TreeMap<String, Boolean> paths = new TreeMap<>();
        for (String id : shareIds()) {
            if (me.email.equals(shares.getProperty(id + ".owner"))) {
                paths.put(shares.getProperty(id + ".path"), true);
            }
        }
        for (String id : linkIds()) {
            if (me.email.equals(links.getProperty(id + ".owner"))) {
                paths.put(links.getProperty(id + ".path"), true);
            }
        }
        return new ArrayList<>(paths.keySet());
    }

    Map<String, Object> invitee(String id) {
        Map<String, Object> invitee = new LinkedHashMap<>();
        for (String field : new String[] {"type", "email", "firstName", "lastName", "name", "uid"}) {
            String value = shares.getProperty(id + ".invitee." + field);
            if (value != null) {
                invitee.put(field, field.equals("uid") && value.matches("\\d+") ? (Object) Integer.parseInt(value) : value);
            }
        }
        return invitee;
    }

    Map<String, Object> policy(Map<String, Object> invitee) {
        boolean external = "external".equals(invitee.get("type")) && user((String) invitee.get("email")) == null;
        return Json.obj("maxPermission", external ? "ReadOnly" : "ReadWrite",
                "deafaultProtectionLevel", external ? "email" : "publicLink",
                "protectionLevels", external ? List.of("publicLink", "email", "textMessage") : List.of());
    }

    synchronized Map<String, Object> getShares(User me, String href) {
        Loc loc = resolve(me, href);
        if (loc.kind != Kind.PERSONAL && loc.kind != Kind.SHARED || !Files.exists(loc.file)) {
            throw new PortalException(404, "Not found: " + href);
        }
        User owner = loc.owner;
        boolean folder = Files.isDirectory(loc.file);
        List<Object> list = new ArrayList<>();
        for (String id : sharesOf(owner, loc.rel)) {
            Map<String, Object> share = new LinkedHashMap<>();
            Map<String, Object> invitee = invitee(id);
            share.put("id", id);
            share.put("invitee", invitee);
            share.put("accessMode", shares.getProperty(id + ".accessMode"));
            String expiration = shares.getProperty(id + ".expiration", "");
            if (!expiration.isEmpty()) {
                share.put("expiration", expiration);
            }
            share.put("protectionLevel", shares.getProperty(id + ".protectionLevel", "publicLink"));
            String phone = shares.getProperty(id + ".phoneNumber", "");
            if (!phone.isEmpty()) {
                share.put("phoneNumber", Json.obj("phoneNumber", phone));
            }
            User creator = user(shares.getProperty(id + ".createdBy"));
            if (creator != null) {
                share.put("createdBy", Json.obj("uid", creator.uid, "name", creator.displayName()));
            }
            share.put("collaborationPolicyData", policy(invitee));
            share.put("isDirectory", folder);
            list.add(share);
        }
        String key = owner.email + "|" + loc.rel + "|";
        boolean isOwner = owner == me;
        return Json.obj("shares", list,
                "owner", Json.obj("uid", owner.uid, "email", owner.email, "firstName", owner.firstName, "lastName", owner.lastName),
                "canModifyTeamProject", isOwner && folder,
                "showAllowReshare", isOwner,
                "canModifyShouldSync", isOwner && folder,
                "canModifySyncWinNtAcl", isOwner && folder,
                "teamProject", "true".equals(options.getProperty(key + "teamProject")),
                "allowReshare", "true".equals(options.getProperty(key + "allowReshare")),
                "shouldSync", "true".equals(options.getProperty(key + "shouldSync")),
                "enableSyncWinNtExtendedAttributes", "true".equals(options.getProperty(key + "winAcl")));
    }

    /** Checks an invitee for a path and answers the policy that applies to it. */
    synchronized Map<String, Object> preVerify(User me, Map<String, Object> p) {
        Loc loc = resolve(me, Rpc.str(p, "url"));
        if (loc.kind != Kind.PERSONAL || loc.owner != me && !me.admin || !Files.exists(loc.file)) {
            throw new PortalException(403, "You cannot share " + loc.href);
        }
        Map<String, Object> invitee = Rpc.map(p, "invitee");
        String email = Rpc.str(invitee, "email");
        if (email != null && email.equalsIgnoreCase(loc.owner.email)) {
            throw new PortalException(400, "The owner cannot be invited");
        }
        if ("external".equals(invitee.get("type")) && (email == null || !email.matches("[^@\\s]+@[^@\\s]+"))) {
            throw new PortalException(400, "Invalid e-mail address: " + email);
        }
        return policy(invitee);
    }

    /**
     * Users whose name or e-mail contains the text, then the external addresses the caller has
     * invited that contain it; or the groups whose name contains it. Each is marked frequentlyUsed
     * when the caller already shares something with it.
     */
    synchronized List<Object> searchCollaborators(User me, String query, String type) {
        List<Object> found = new ArrayList<>();
        String text = query == null ? "" : query.toLowerCase(Locale.ROOT);
        if ("groups".equals(type)) {
            int uid = 0;
            for (String name : groups.keySet()) {
                uid++;
                boolean frequent = false;
                for (String id : shareIds()) {
                    frequent |= me.email.equals(shares.getProperty(id + ".owner")) && name.equals(shares.getProperty(id + ".invitee.name"));
                }
                if (name.toLowerCase(Locale.ROOT).contains(text)) {
                    found.add(Json.obj("type", "group", "uid", "g" + uid, "name", name, "frequentlyUsed", frequent));
                }
            }
            return found;
        }
        for (User user : users.values()) {
            String all = (user.email + " " + user.displayName()).toLowerCase(Locale.ROOT);
            if (user != me && all.contains(text)) {
                boolean frequent = false;
                for (String id : shareIds()) {
                    frequent |= me.email.equals(shares.getProperty(id + ".owner"))
                            && user.email.equalsIgnoreCase(shares.getProperty(id + ".invitee.email"));
                }
                found.add(Json.obj("type", "user", "uid", user.uid, "email", user.email, "firstName", user.firstName,
                        "lastName", user.lastName, "name", user.displayName(), "frequentlyUsed", frequent));
            }
        }
        TreeMap<String, Boolean> invited = new TreeMap<>();
        for (String id : shareIds()) {
            String email = shares.getProperty(id + ".invitee.email", "").toLowerCase(Locale.ROOT);
            if (me.email.equals(shares.getProperty(id + ".owner")) && !email.isEmpty() && user(email) == null && email.contains(text)) {
                invited.put(email, true);
            }
        }
        for (String email : invited.keySet()) {
            found.add(Json.obj("type", "external", "email", email, "frequentlyUsed", true));
        }
        return found;
    }

    /** Replaces the shares of a path with the list the app sends. */
    synchronized boolean saveShares(User me, Map<String, Object> p, String portalUrl) {
        Loc loc = resolve(me, Rpc.str(p, "path"));
        if (loc.kind != Kind.PERSONAL || !Files.exists(loc.file)) {
            throw new PortalException(404, "Not found: " + loc.href);
        }
        String key = loc.owner.email + "|" + loc.rel + "|";
        boolean isOwner = loc.owner == me || me.admin;
        if (!isOwner && !"true".equals(options.getProperty(key + "allowReshare"))) {
            return false;
        }
        List<String> old = sharesOf(loc.owner, loc.rel);
        List<String> known = new ArrayList<>();
        for (Object item : Rpc.list(p, "shares")) {
            @SuppressWarnings("unchecked")
            Map<String, Object> share = (Map<String, Object>) item;
            Map<String, Object> invitee = Rpc.map(share, "invitee");
            String email = Rpc.str(invitee, "email");
            String id = old.contains(Rpc.str(share, "id")) ? Rpc.str(share, "id") : null;
            for (String candidate : id != null ? List.<String>of() : old) {
                String sameEmail = shares.getProperty(candidate + ".invitee.email", "");
                String sameUid = shares.getProperty(candidate + ".invitee.uid", "");
                if (email != null && sameEmail.equalsIgnoreCase(email)
                        || Rpc.str(invitee, "uid") != null && sameUid.equals(Rpc.str(invitee, "uid"))) {
                    id = candidate;
                }
            }
            boolean added = id == null;
            if (added) {
                id = "s" + Long.toString(System.currentTimeMillis(), 36) + token(3);
                shares.setProperty(id + ".owner", loc.owner.email);
                shares.setProperty(id + ".path", loc.rel);
                shares.setProperty(id + ".createdBy", me.email);
            }
            known.add(id);
            User internal = user(email);
            for (String field : new String[] {"type", "email", "firstName", "lastName", "name", "uid"}) {
                String value = Rpc.str(invitee, field);
                if (value != null) {
                    shares.setProperty(id + ".invitee." + field, value);
                }
            }
            if (internal != null) {
                shares.setProperty(id + ".invitee.uid", String.valueOf(internal.uid));
            }
            shares.setProperty(id + ".accessMode", Rpc.str(share, "accessMode") == null ? "ReadOnly" : Rpc.str(share, "accessMode"));
            shares.setProperty(id + ".expiration", Rpc.str(share, "expiration") == null ? "" : Rpc.str(share, "expiration"));
            shares.setProperty(id + ".protectionLevel", Rpc.str(share, "protectionLevel") == null ? "publicLink" : Rpc.str(share, "protectionLevel"));
            Map<String, Object> phone = Rpc.map(share, "phoneNumber");
            shares.setProperty(id + ".phoneNumber", phone == null || Rpc.str(phone, "phoneNumber") == null ? "" : Rpc.str(phone, "phoneNumber"));
            if (added && email != null) {
                invite(loc, id, portalUrl);
            }
        }
        for (String id : old) {
            if (!known.contains(id)) {
                for (String k : shares.stringPropertyNames()) {
                    if (k.startsWith(id + ".")) {
                        shares.remove(k);
                    }
                }
            }
        }
        for (String option : new String[] {"shouldSync", "winAcl", "allowReshare", "teamProject"}) {
            if (p.containsKey(option) && isOwner) {
                options.setProperty(key + option, String.valueOf(Rpc.bool(p, option)));
            }
        }
        save(shares, "shares");
        save(options, "options");
        return true;
    }

    void invite(Loc loc, String id, String portalUrl) {
        String email = shares.getProperty(id + ".invitee.email");
        mail(email, loc.owner.displayName() + " shared \"" + shareName(share(id)) + "\" with you ("
                + shares.getProperty(id + ".accessMode") + "): " + portalUrl + "/ServicesPortal/");
    }

    synchronized void resendInvitation(User me, Map<String, Object> share, String portalUrl) {
        String id = Rpc.str(share, "id");
        String email = Rpc.str(Rpc.map(share, "invitee"), "email");
        if (id == null || shares.getProperty(id + ".owner") == null) {
            for (String candidate : shareIds()) {
                if (email != null && email.equalsIgnoreCase(shares.getProperty(candidate + ".invitee.email"))
                        && (shares.getProperty(candidate + ".owner").equals(me.email) || me.admin)) {
                    id = candidate;
                }
            }
        }
        if (id == null || shares.getProperty(id + ".owner") == null) {
            throw new PortalException(404, "No such invitation");
        }
        User owner = user(shares.getProperty(id + ".owner"));
        if (owner != me && !me.admin) {
            throw new PortalException(403, "Not permitted");
        }
        Loc loc = resolve(owner, WEBDAV + "/" + encodePath(shares.getProperty(id + ".path")));
        invite(loc, id, portalUrl);
    }

    /** Removes the caller from the shares behind the given hrefs. */
    synchronized void leave(User me, List<Object> urls) {
        for (Object url : urls) {
            Loc loc = resolve(me, (String) url);
            if (loc.kind != Kind.SHARED) {
                throw new PortalException(400, "Not a shared item: " + url);
            }
            for (String id : shareIds()) {
                String[] share = share(id);
                // a share with a group stays for the group's other members
                if (share[1].equals(loc.owner.email) && share[2].equals(loc.share[2]) && isInvitee(me, id)
                        && !"group".equals(shares.getProperty(id + ".invitee.type"))) {
                    for (String k : shares.stringPropertyNames()) {
                        if (k.startsWith(id + ".")) {
                            shares.remove(k);
                        }
                    }
                }
            }
        }
        save(shares, "shares");
    }

    // ------------------------------------------------------------------------------------------
    // Public links

    List<String> linkIds() {
        List<String> ids = new ArrayList<>();
        for (String key : links.stringPropertyNames()) {
            if (key.endsWith(".owner")) {
                ids.add(key.substring(0, key.length() - 6));
            }
        }
        ids.sort(Comparator.naturalOrder());
        return ids;
    }

    List<String> linksOf(User owner, String rel) {
        List<String> ids = new ArrayList<>();
        for (String id : linkIds()) {
            if (owner.email.equals(links.getProperty(id + ".owner")) && rel.equals(links.getProperty(id + ".path"))) {
                ids.add(id);
            }
        }
        return ids;
    }

    Map<String, Object> link(String id, String href, String portalUrl) {
        Map<String, Object> link = Json.obj("id", id, "key", links.getProperty(id + ".key"), "href", href,
                "accessMode", links.getProperty(id + ".accessMode"), "createDate", links.getProperty(id + ".createDate"));
        String expiration = links.getProperty(id + ".expiration", "");
        if (!expiration.isEmpty()) {
            link.put("expiration", expiration);
        }
        String path = links.getProperty(id + ".path");
        link.put("isDirectory", Files.isDirectory(user(links.getProperty(id + ".owner")).files().resolve(path)));
        link.put("protectionLevel", links.getProperty(id + ".protectionLevel", "publicLink"));
        link.put("publicLink", portalUrl + "/ServicesPortal/link/" + links.getProperty(id + ".key"));
        link.put("resourceName", path.substring(path.lastIndexOf('/') + 1));
        return link;
    }

    synchronized List<Object> listLinks(User me, String href, String portalUrl) {
        Loc loc = resolve(me, href);
        List<Object> list = new ArrayList<>();
        if (loc.kind == Kind.PERSONAL) {
            for (String id : linksOf(loc.owner, loc.rel)) {
                list.add(link(id, loc.href, portalUrl));
            }
        }
        return list;
    }

    synchronized Map<String, Object> createLink(User me, Map<String, Object> p, String portalUrl) {
        Loc loc = resolve(me, Rpc.str(p, "url"));
        if (loc.kind != Kind.PERSONAL || loc.owner != me && !me.admin || !Files.exists(loc.file)) {
            throw new PortalException(403, "You cannot create a link to " + loc.href);
        }
        Map<String, Object> share = Rpc.map(p, "share");
        String id = "l" + Long.toString(System.currentTimeMillis(), 36) + token(3);
        links.setProperty(id + ".owner", loc.owner.email);
        links.setProperty(id + ".path", loc.rel);
        links.setProperty(id + ".key", token(12));
        links.setProperty(id + ".accessMode", accessMode(Rpc.str(share, "accessMode")));
        links.setProperty(id + ".expiration", Rpc.str(share, "expiration") == null ? "" : Rpc.str(share, "expiration"));
        links.setProperty(id + ".protectionLevel", Rpc.str(share, "protectionLevel") == null ? "publicLink" : Rpc.str(share, "protectionLevel"));
        links.setProperty(id + ".createDate", time(System.currentTimeMillis()));
        save(links, "links");
        return link(id, loc.href, portalUrl);
    }

    static String accessMode(String mode) {
        if (mode == null) {
            return "ReadOnly";
        }
        switch (mode) {
            case "ReadWrite": case "ReadOnly": case "PreviewOnly": case "None":
                return mode;
            default:
                throw new PortalException(400, "Unknown access mode: " + mode);
        }
    }

    synchronized void updateLink(User me, Map<String, Object> p, boolean delete) {
        String id = Rpc.str(p, "id");
        if (id == null || links.getProperty(id + ".owner") == null) {
            throw new PortalException(404, "No such public link");
        }
        if (!links.getProperty(id + ".owner").equals(me.email) && !me.admin) {
            throw new PortalException(403, "Not permitted");
        }
        if (delete || "true".equals(Rpc.str(p, "isRemove"))) {
            for (String k : links.stringPropertyNames()) {
                if (k.startsWith(id + ".")) {
                    links.remove(k);
                }
            }
        } else {
            links.setProperty(id + ".accessMode", accessMode(Rpc.str(p, "accessMode")));
            links.setProperty(id + ".expiration", Rpc.str(p, "expiration") == null ? "" : Rpc.str(p, "expiration"));
        }
        save(links, "links");
    }

    /** The file or folder behind a public link key, or null when unknown or expired. */
    synchronized Path linked(String key) {
        for (String id : linkIds()) {
            if (key.equals(links.getProperty(id + ".key"))) {
                String expiration = links.getProperty(id + ".expiration", "");
                if (!expiration.isEmpty() && expiration.compareTo(day(System.currentTimeMillis())) < 0
                        || "None".equals(links.getProperty(id + ".accessMode"))) {
                    return null;
                }
                return user(links.getProperty(id + ".owner")).files().resolve(links.getProperty(id + ".path"));
            }
        }
        return null;
    }

    /** Moves the shares and links of a path (and below) to its new path after a rename or move. */
    void rekey(User owner, String from, String to) {
        for (Properties props : new Properties[] {shares, links}) {
            for (String key : props.stringPropertyNames()) {
                if (key.endsWith(".path") && props.getProperty(key.substring(0, key.length() - 5) + ".owner").equals(owner.email)) {
                    String path = props.getProperty(key);
                    if (path.equals(from)) {
                        props.setProperty(key, to);
                    } else if (path.startsWith(from + "/")) {
                        props.setProperty(key, to + path.substring(from.length()));
                    }
                }
            }
        }
        save(shares, "shares");
        save(links, "links");
    }
}
