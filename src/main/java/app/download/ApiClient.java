/*
 * Static helpers form the request path. open builds a connection and fails at once when offline,
 * send posts an envelope and rejects non-2xx codes, complete and json read and parse the body, and
 * call chains them. async runs work on MainThread.longTasks and reports to an ApiCallback on the
 * main thread. Host and credentials are resolved on every request from two sets of static fields,
 * with sign-in values taking precedence over stored ones. startTask records each task id with its
 * result and handler in the shared maps, and trackTask polls and then clears them.
 */
package app.download;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.util.Pair;
import android.widget.ProgressBar;

import androidx.appcompat.app.AlertDialog;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

import app.filecache.ShareActionRegistry;
import app.model.FileEntry;
import app.offline.ProgressNotification;
import app.offline.UploadQueue;
import app.browser.pages.BackupBrowserPage;
import app.cache.CacheEntry;
import app.listing.Folder;
import app.filecache.FolderCache;
import app.result.LoadResult;
import app.search.SearchResult;
import app.task.MainThread;
import app.toast.PasscodeBaseActivity;
import app.util.AppUtils;
import filemenu.ConflictDialog;
import links.PublicLinkSettings;
import logging.FileLogger;

import it.fastcloud.drive.R;

/**
 * The app's client for its portal. Requests go over HTTPS to "https://" + the host the user gave:
 * user-defined XML envelopes are posted to /ServicesPortal/api and answered with JSON, file
 * contents are read with a GET on their href, and uploads are posted as multipart bodies to
 * /ServicesPortal/upload. Every request but the public-info and activation ones carries the
 * device's "Authorization: Device uid:secret" header. Callbacks run on the UI thread, except
 * ProgressListener and TransferCallback, which run on the transfer thread.
 */
public class ApiClient {

    public static final String TAG = "ApiClient";
    public static final String API_PATH = "/ServicesPortal/api";
    public static final String UPLOAD_PATH = "/ServicesPortal/upload";
    public static final String PING_PATH = "/ServicesPortal/ping";
    /**
     * This text separates the parts of an upload body, and the tail written by upload closes the
     * body with it.
     */
    public static final String BOUNDARY = "----MobileBoundaryRRD29pvBCUWyLIg";
    /**
     * Sent as the limit of every listing; hasMore in the answer tells whether entries remain past
     * offset plus this count.
     */
    public static final int PAGE_SIZE = 200;

    /**
     * The stored device UID, shared secret and host, as DriveApplication and
     * PasscodeBaseActivity.checkLoggedIn copy them from preferences.
     */
    public static String storedDeviceUid;
    public static String storedSharedSecret;
    public static String storedHost;
    /**
     * The host as LoginActivity and fetchPublicInfo set it, and the device credentials an
     * activation returned.
     */
    public static String serverUrl;
    public static String deviceUid;
    public static String sharedSecret;
    /**
     * Volatile because it is read on worker threads. While false, open throws before any
     * connection is built, and fetch serves cached first pages.
     */
    public static volatile boolean online = true;

    /** Started actions by task id, with the handler that follows them. */
    public static final HashMap<String, TaskResult> tasks = new HashMap<>();
    public static final HashMap<String, ErrorHandler> taskHandlers = new HashMap<>();

    protected ApiClient() {
    }

    // ------------------------------------------------------------------------------------------
    // Nested types

    public static class SortPreferences {

        public enum SortKey {
            Name,
            Size,
            Modified,
        }

        /**
         * These statics are shared by every request, so a change applies to the next listing of
         * any page. The instance fields below belong to one request.
         */
        public static SortKey sortKey = SortKey.Name;
        public static boolean ascending = true;
        public static boolean foldersFirst;
        public static boolean showDeleted;

        public String path;
        public String mode;
        public boolean recursive;
        public String depth;
        public boolean rootOnly;
        public String scope;
        public String passphrase;
        public int offset;
        public String query;

        public SortPreferences(String path) {
            this.path = path;
        }
    }

    public static class UploadItem {
        public final String path;
        public final InputStream in;
        public final long size;

        public UploadItem(String path, InputStream in, long size) {
            this.path = path;
            this.in = in;
            this.size = size;
        }
    }

    public static class UploadTask {
        /**
         * Volatile so that a cancel set on another thread is seen by the upload loop between
         * buffers.
         */
        public volatile boolean cancelled;
    }

    /**
     * Download events, on the transfer thread. onError receives a string resource id.
     */
    public interface ProgressListener {
        void onProgress(int percent, long done, long total);

        void onDownloaded(InputStream in);

        void onError(int messageRes);
    }

    /**
     * onDone runs when the request starts, then onSuccess with the result or onError; all on the
     * UI thread. An exception thrown by onSuccess is handed to onError.
     */
    public abstract static class ApiCallback<T> {
        public final Context context;

        public ApiCallback(Context context) {
            this.context = context;
        }

        public void onDone() {
        }

        public void onSuccess(T result) throws Exception {
        }

        /**
         * By default a failure is only logged.
         */
        public void onError(Exception e) {
            FileLogger.log(TAG, String.valueOf(e.getMessage()));
        }
    }

    /** The search callback. */
    public abstract static class Callback extends ApiCallback<Object> {
        public Callback(PasscodeBaseActivity activity) {
            super(activity);
        }
    }

    /**
     * The callback of a server task. It shows a progress dialog at once; the result is a
     * Pair of the task id and its TaskResult, which the caller then follows.
     */
    public static class ErrorHandler extends ApiCallback<Object> {
        public final PasscodeBaseActivity activity;
        public final ProgressBar progressBar;
        public final AlertDialog dialog;

        public ErrorHandler(PasscodeBaseActivity activity, int titleRes) {
            super(activity);
            this.activity = activity;
            // The dialog is shown here, in the constructor, so it is already visible before the
            // task is sent; continueTask shows it again for a resumed task.
            progressBar = new ProgressBar(activity, null, android.R.attr.progressBarStyleHorizontal);
            AlertDialog.Builder builder = activity.createProgressDialog(progressBar);
            builder.setTitle(titleRes);
            dialog = builder.show();
        }
    }

    /** An action on resources: the RPC name, (source, destination) pairs and where to resume. */
    public static class ActionResources {
        public String name;
        public List<Pair<String, String>> urls = new ArrayList<>();
        public String passphrase;
        public JSONObject cursor;
    }

    /** A started action; status is the task's status JSON, kept up to date while it is followed. */
    public static class TaskResult extends ActionResources {
        public JSONObject status;
    }

    public static class ActionResult {
        public final Object response;

        public ActionResult(Object response) {
            this.response = response;
        }
    }

    /** One API request and its response. */
    public static class Request {
        public final HttpConnection connection;
        public int code;
        public byte[] response;

        public Request(HttpConnection connection) {
            this.connection = connection;
        }
    }

    /** Turns a finished Request into a callback's result. */
    public interface ResultCallback {
        Object handle(Request request);
    }

    public interface Task {
    }

    /** Upload events, on the transfer thread. */
    public interface TransferCallback {
        void onComplete();

        void onDone(boolean success);

        void onError();
    }

    public interface TaskListener {
        void onSuccess();

        void onError(String message);
    }

    public interface FollowTaskListener {
        void onComplete();

        void onProgress(int percent);

        void onError(String message);
    }

    public static class ConnectivityException extends IOException {
        public ConnectivityException(String message, Throwable cause) {
            super(message, cause);
        }
    }

    public static class NoNetworkException extends ConnectivityException {
        public NoNetworkException(String message, Throwable cause) {
            super(message, cause);
        }
    }

    // ------------------------------------------------------------------------------------------
    // Transport

    public static String host() {
        // A host set during sign-in takes precedence over the stored one; clearSession checks for
        // null here before sending a logout.
        return serverUrl != null ? serverUrl : storedHost;
    }

    public static String baseUrl() {
        return "https://" + host();
    }

    public static String authHeader() {
        // Each value falls back separately: the activation value when set, otherwise the stored
        // one.
        String uid = deviceUid != null ? deviceUid : storedDeviceUid;
        String secret = sharedSecret != null ? sharedSecret : storedSharedSecret;
        return "Authorization:Device " + uid + ":" + secret;
    }

    public static HttpConnection open(String path, boolean auth) throws IOException {
        // Because this fails before any connection exists, the NoNetworkException passes through
        // wrap unchanged, being neither a host, connect nor timeout error.
        if (!online) {
            throw new NoNetworkException("No network connection", null);
        }
        HttpConnection connection = new HttpConnection(baseUrl() + path);
        if (auth) {
            connection.setHeaders(authHeader());
        }
        return connection;
    }

    /** Unreachable hosts become ConnectivityException; TLS and other errors pass unchanged. */
    public static IOException wrap(IOException e) {
        // NoNetworkException extends ConnectivityException, so catching ConnectivityException
        // covers unknown hosts, refused connections and timeouts together.
        if (e instanceof UnknownHostException) {
            return new NoNetworkException(e.getMessage(), e);
        }
        if (e instanceof ConnectException || e instanceof SocketTimeoutException) {
            return new ConnectivityException(e.getMessage(), e);
        }
        return e;
    }

    /** Posts a user-defined XML envelope to the API and reads the whole response. */
    public static Request send(String xml, boolean auth) throws IOException {
        try {
            byte[] body = xml.getBytes(StandardCharsets.UTF_8);
            HttpConnection connection = open(API_PATH, auth);
            // The body is buffered, not streamed: in streaming mode a 401 answer loses the portal's message.
            connection.setHeaders("Content-Type:text/xml; charset=UTF-8", "Accept:application/json");
            connection.setMethod(HttpConnection.HttpMethod.POST);
            connection.requestBody.write(body);
            connection.requestBody.close();
            Request request = new Request(connection);
            request.code = connection.getResponseCode();
            // Any non-2xx code, for example 401 or 500, becomes an IOException carrying the
            // portal's message. On 2xx the connection stays open so complete can read the body
            // later.
            if (request.code / 100 != 2) {
                throw new IOException(errorText(connection, request.code));
            }
            return request;
        } catch (IOException e) {
            throw wrap(e);
        }
    }

    /** The portal's message for an error status, and the connection closed. */
    public static String errorText(HttpConnection connection, int code) {
        String message = "";
        try {
            // The error body is read only when there is one, and the connection is always closed.
            // A 404 with an empty body gives "HTTP 404".
            if (connection.connection.getErrorStream() != null) {
                message = connection.readErrorBody().trim();
            }
        } catch (IOException e) {
            FileLogger.log(TAG, "error body unreadable: " + e.getMessage());
        }
        connection.connection.disconnect();
        return message.isEmpty() ? "HTTP " + code : message;
    }

    /** Reads the response body of a request once. */
    public static void complete(Request request) {
        // A second call returns at once, so json may follow an explicit complete. A failed read
        // leaves an empty array, which json then turns into null.
        if (request.response != null) {
            return;
        }
        try {
            request.response = request.connection.readResponseBody();
        } catch (IOException e) {
            request.response = new byte[0];
            FileLogger.log(TAG, "response read failed: " + e.getMessage());
        } finally {
            request.connection.connection.disconnect();
        }
    }

    /** Drops a request without reading its body. */
    public static void release(Request request) {
        request.connection.connection.disconnect();
    }

    /** The parsed JSON of a response: a JSONObject, JSONArray, Boolean, or null when empty. */
    public static Object json(Request request) throws JSONException {
        complete(request);
        // The text is trimmed before parsing. A bare true or false parses to a Boolean, which
        // saveShares casts its result to.
        String text = new String(request.response, StandardCharsets.UTF_8).trim();
        if (text.isEmpty()) {
            return null;
        }
        return new JSONTokener(text).nextValue();
    }

    public static Object call(String name, JSONObject param, boolean auth) throws IOException, JSONException {
        return json(send(envelope(name, param), auth));
    }

    public static Object call(String name, JSONObject param) throws IOException, JSONException {
        return call(name, param, true);
    }

    public static String envelope(String name, JSONObject param) {
        // String values are escaped first, while numbers and booleans pass through as they are.
        return envelope(name, AppUtils.jsonObjectToXml(escaped(param)));
    }

    public static String envelope(String name, String paramXml) {
        // The envelope marks a user-defined call and carries the call name and the param XML as
        // its two attributes.
        return "<obj><att id=\"type\"><val>user-defined</val></att><att id=\"name\"><val>" + name
                + "</val></att><att id=\"param\">" + paramXml + "</att></obj>";
    }

    /** A copy whose string values are XML-escaped, for AppUtils.jsonObjectToXml. */
    public static JSONObject escaped(JSONObject object) {
        // The argument is left untouched. Nested objects and arrays are copied recursively, so
        // strings at any depth come out escaped.
        JSONObject copy = new JSONObject();
        try {
            Iterator<String> keys = object.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                copy.put(key, escapedValue(object.get(key)));
            }
        } catch (JSONException e) {
            // Wrapped in an unchecked exception so that callers need not declare JSONException.
            throw new RuntimeException(e);
        }
        return copy;
    }

    private static Object escapedValue(Object value) throws JSONException {
        if (value instanceof JSONObject) {
            return escaped((JSONObject) value);
        }
        if (value instanceof JSONArray) {
            JSONArray array = (JSONArray) value;
            JSONArray copy = new JSONArray();
            for (int i = 0; i < array.length(); i++) {
                copy.put(escapedValue(array.get(i)));
            }
            return copy;
        }
        if (value instanceof String) {
            return AppUtils.escapeXml((String) value);
        }
        return value;
    }

    public static JSONObject param(String className) {
        try {
            // $class names the server-side parameter type; every parameter object built in this
            // class starts from here.
            return new JSONObject().put("$class", className);
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
    }

    public interface Work<T> {
        T run() throws Exception;
    }

    /** Runs work off the UI thread and reports to the callback on the UI thread. */
    public static <T> void async(ApiCallback<? super T> callback, Work<T> work) {
        // onDone is posted before the work is queued, so it is the first of the callback's methods
        // to be posted.
        MainThread.post(callback::onDone);
        MainThread.longTasks.execute(() -> {
            try {
                T result = work.run();
                MainThread.post(() -> {
                    try {
                        callback.onSuccess(result);
                    } catch (Exception e) {
                        // If onSuccess throws, the same callback's onError gets the exception, so
                        // onError can follow a partly run onSuccess.
                        callback.onError(e);
                    }
                });
            } catch (Exception e) {
                FileLogger.log(TAG, "request failed: " + e);
                MainThread.post(() -> callback.onError(e));
            }
        });
    }

    // ------------------------------------------------------------------------------------------
    // Sign-in and session

    /** Remembers the host and asks the portal whether it signs in through its web page. */
    public static void fetchPublicInfo(String url, ApiCallback<? super JSONObject> callback) {
        // serverUrl is set before the request so that host() resolves to the new address. No auth
        // header is sent because the device is not activated yet.
        serverUrl = url;
        async(callback, () -> (JSONObject) call("getPublicInfo", param("PublicInfoParam"), false));
    }

    /** Activates this device by e-mail and password, or by a single-sign-on activation code. */
    public static void activateDevice(String email, String password, String activationCode, ApiCallback<? super JSONObject> callback) {
        async(callback, () -> {
            JSONObject p = param("ActivateDeviceParam");
            if (email != null) {
                p.put("email", email).put("password", password);
            }
            if (activationCode != null) {
                p.put("activationCode", activationCode);
            }
            // The device name sent is the model string from android.os.Build.
            p.put("deviceName", android.os.Build.MODEL);
            return (JSONObject) call("activateDevice", p, false);
        });
    }

    /** Loads the session and user info (and avatar) into AppUtils. */
    public static void login(TaskListener listener) {
        MainThread.longTasks.execute(() -> {
            try {
                JSONObject info = (JSONObject) call("getSessionInfo", param("SessionInfoParam"));
                AppUtils.loadSessionInfo(info.getJSONObject("session"));
                JSONObject user = info.getJSONObject("user");
                AppUtils.loadUserInfo(user);
                String avatar = user.optString("avatar");
                // The old avatar is cleared first, so a failed download leaves none rather than a
                // previous one. decodeByteArray gives null for data it cannot decode.
                AppUtils.avatarBitmap = null;
                if (!avatar.isEmpty()) {
                    byte[] image = get(avatar);
                    AppUtils.avatarBitmap = BitmapFactory.decodeByteArray(image, 0, image.length);
                }
                MainThread.post(listener::onSuccess);
            } catch (Exception e) {
                FileLogger.log(TAG, "login failed: " + e);
                MainThread.post(() -> listener.onError(e.getLocalizedMessage()));
            }
        });
    }

    /** Blocking: the navigation items (personal folder, shared with me, users). */
    public static JSONObject fetchNavigationItems() throws IOException, JSONException {
        return (JSONObject) call("getNavigationItems", param("NavigationParam"));
    }

    /** Tells the portal to forget this device and drops the session values. */
    public static void clearSession() {
        if (host() != null) {
            // The envelope, URL and auth header are read into finals before the fields are nulled
            // below. The background request runs later and would otherwise find no host or
            // credentials.
            final String xml = envelope("logout", param("LogoutParam"));
            final String url = baseUrl();
            final String auth = authHeader();
            MainThread.longTasks.execute(() -> {
                try {
                    byte[] body = xml.getBytes(StandardCharsets.UTF_8);
                    HttpConnection connection = new HttpConnection(url + API_PATH);
                    connection.setHeaders(auth, "Content-Type:text/xml; charset=UTF-8");
                    // Unlike send, this request declares the body length up front and streams the
                    // body.
                    connection.connection.setFixedLengthStreamingMode(body.length);
                    connection.setMethod(HttpConnection.HttpMethod.POST);
                    connection.requestBody.write(body);
                    connection.requestBody.close();
                    connection.getResponseCode();
                    connection.connection.disconnect();
                } catch (IOException e) {
                    FileLogger.log(TAG, "logout failed: " + e.getMessage());
                }
            });
        }
        // The session values are dropped at once, without waiting for the logout; a failed logout
        // is only logged.
        storedDeviceUid = null;
        storedSharedSecret = null;
        storedHost = null;
        serverUrl = null;
        deviceUid = null;
        sharedSecret = null;
        synchronized (tasks) {
            tasks.clear();
            taskHandlers.clear();
        }
    }

    /** Blocking: whether the portal answers. */
    public static boolean isServerAvailable() {
        try {
            HttpConnection connection = open(PING_PATH, false);
            connection.setMethod(HttpConnection.HttpMethod.GET);
            // Only 200 counts as available; any other status, or any IOException, gives false.
            boolean ok = connection.getResponseCode() == 200;
            connection.connection.disconnect();
            return ok;
        } catch (IOException e) {
            FileLogger.log(TAG, "server not available: " + e.getMessage());
            return false;
        }
    }

    // ------------------------------------------------------------------------------------------
    // Listing and search

    public static JSONObject listParam(SortPreferences request) throws JSONException {
        // The optional fields below are added only when set, so the portal sees them only for
        // requests that use them.
        JSONObject p = param("ListParam")
                .put("path", request.path)
                .put("recursive", request.recursive)
                .put("rootOnly", request.rootOnly)
                .put("offset", request.offset)
                .put("limit", PAGE_SIZE)
                .put("sortKey", SortPreferences.sortKey.name())
                .put("ascending", SortPreferences.ascending)
                .put("foldersFirst", SortPreferences.foldersFirst)
                .put("showDeleted", SortPreferences.showDeleted);
        if (request.mode != null) p.put("mode", request.mode);
        if (request.depth != null) p.put("depth", request.depth);
        if (request.scope != null) p.put("scope", request.scope);
        if (request.passphrase != null) p.put("passphrase", request.passphrase);
        if (request.query != null) p.put("query", request.query);
        return p;
    }

    public static FileEntry[] entries(JSONArray array) throws JSONException {
        FileEntry[] entries = new FileEntry[array.length()];
        for (int i = 0; i < entries.length; i++) {
            entries[i] = new FileEntry(array.getJSONObject(i));
        }
        return entries;
    }

    public static Folder listFolder(SortPreferences request) throws IOException, JSONException {
        JSONObject json = (JSONObject) call("listFolder", listParam(request));
        Folder folder = new Folder();
        // A missing root or items throws JSONException and ends in the callback's onError. A
        // missing hasMore reads as false and a missing errorType as an empty string.
        folder.root = new FileEntry(json.getJSONObject("root"));
        folder.items = entries(json.getJSONArray("items"));
        folder.hasMore = json.optBoolean("hasMore");
        folder.errorType = json.optString("errorType");
        return folder;
    }

    /**
     * Loads one page of a folder. The first page of a plain listing is kept in FolderCache, and
     * is what a load without network gets.
     */
    public static void fetch(SortPreferences request, ApiCallback<? super LoadResult> callback) {
        // Only a plain first page counts. A page at offset 200, or any search or mode listing, is
        // never cached and never read from cache.
        boolean cacheable = request.offset == 0 && request.query == null && request.mode == null;
        async(callback, () -> {
            Folder folder;
            // Offline without a cached copy still calls listFolder, whose open throws
            // NoNetworkException, so the callback gets onError.
            if (!online && cacheable && FolderCache.hasFolder(request.path)) {
                folder = FolderCache.getFolder(request.path);
            } else {
                folder = listFolder(request);
                // Only listings without an error are stored. The store is posted so that
                // FolderCache is written on the main thread.
                if (cacheable && folder.errorType.isEmpty()) {
                    Folder listed = folder;
                    MainThread.post(() -> FolderCache.putFolder(request.path, listed));
                }
            }
            LoadResult result = new LoadResult();
            result.folder = folder.root;
            result.items = folder.items;
            result.status = folder.errorType;
            result.hasMore = folder.hasMore;
            return result;
        });
    }

    public static void startSearch(SortPreferences request, Callback callback) {
        async(callback, () -> {
            SearchResult result = new SearchResult();
            // Search reuses the folder listing but keeps only the items; root and hasMore are
            // dropped.
            result.entries = listFolder(request).items;
            return result;
        });
    }

    // ------------------------------------------------------------------------------------------
    // Contents

    /** A GET of an href, read whole. */
    public static byte[] get(String href) throws IOException {
        try {
            HttpConnection connection = open(href, true);
            connection.setMethod(HttpConnection.HttpMethod.GET);
            int code = connection.getResponseCode();
            // Only 200 is accepted; the whole body is read into memory.
            if (code != 200) {
                throw new IOException(errorText(connection, code));
            }
            byte[] body = connection.readResponseBody();
            connection.connection.disconnect();
            return body;
        } catch (IOException e) {
            throw wrap(e);
        }
    }

    /** Reads an href from the portal for the CacheProvider pipeline. */
    public static final class NetworkProvider extends CacheProvider {
        public final FileEntry entry;
        public HttpConnection connection;

        public NetworkProvider(FileEntry entry) {
            this.entry = entry;
        }

        @Override
        public void initKeys() throws IOException {
            // Only prepares the GET. The 200 check in isVerified decides whether the body is read.
            connection = open(entry.href, true);
            connection.setMethod(HttpConnection.HttpMethod.GET);
        }

        @Override
        public boolean isVerified() throws IOException {
            return connection.getResponseCode() == 200;
        }

        @Override
        public InputStream openInputStream() throws IOException {
            return connection.connection.getInputStream();
        }

        @Override
        public int getContentLength() {
            return connection.connection.getContentLength();
        }

        @Override
        public int getStatus() throws IOException {
            FileLogger.log(TAG, "download of " + entry.href + " answered " + connection.getResponseCode());
            connection.connection.disconnect();
            // Whatever the code was, the listener gets the generic error string resource.
            return R.string.error;
        }
    }

    /** Downloads an entry's content; every listener registered for its href gets a stream. */
    public static void submitRequest(FileEntry entry, ShareActionRegistry.FileAction action, ProgressListener listener) {
        // Each download gets its own provider and connection.
        new NetworkProvider(entry).submitRequest(entry, action, listener);
    }

    /**
     * Blocking: sends the item as the multipart body that AppUtils.buildMultipartBody starts.
     * onComplete follows the last byte sent and onDone the portal's answer; a cancelled task
     * stops sending and reports nothing.
     */
    public static void upload(UploadItem item, TransferCallback callback, UploadTask task) {
        HttpConnection connection = null;
        // Try-with-resources closes the item's stream on every exit, including cancellation.
        try (InputStream in = item.in) {
            byte[] head = AppUtils.buildMultipartBody(item.path).getBytes(StandardCharsets.UTF_8);
            byte[] tail = ("\r\n--" + BOUNDARY + "--\r\n").getBytes(StandardCharsets.UTF_8);
            connection = open(UPLOAD_PATH, true);
            connection.setHeaders("Content-Type:multipart/form-data; boundary=" + BOUNDARY);
            // Chunked mode in 64 KiB chunks sends the body as it is read instead of buffering it
            // whole.
            connection.connection.setChunkedStreamingMode(64 * 1024);
            connection.setMethod(HttpConnection.HttpMethod.POST);
            OutputStream out = connection.requestBody;
            out.write(head);
            byte[] buffer = new byte[64 * 1024];
            long sent = 0;
            int lastPercent = -1;
            int read;
            while ((read = in.read(buffer)) >= 0) {
                // Cancellation is checked before each buffer is written, so at most the buffer in
                // flight goes out after a cancel.
                if (task.cancelled) {
                    connection.connection.disconnect();
                    return;
                }
                out.write(buffer, 0, read);
                sent += read;
                if (item.size > 0) {
                    // Capped at 99, so progress never reaches 100 here. With size 1,000,000 and
                    // 655,360 sent, 65,536,000 / 1,000,000 gives 65. A size of 0 reports no
                    // progress and avoids dividing by zero.
                    int percent = (int) Math.min(99, 100 * sent / item.size);
                    if (percent != lastPercent) {
                        lastPercent = percent;
                        reportUpload(item, percent);
                    }
                }
            }
            out.write(tail);
            out.close();
            // A cancel that arrives after the last byte also skips reading the answer and reports
            // nothing.
            if (task.cancelled) {
                connection.connection.disconnect();
                return;
            }
            // onComplete fires once the body is written, before the portal answers; onDone then
            // reports whether the answer was 2xx.
            callback.onComplete();
            int code = connection.getResponseCode();
            if (code / 100 == 2) {
                // On success the body is read and discarded before disconnecting. On failure
                // errorText reads the body and disconnects.
                connection.readResponseBody();
                connection.connection.disconnect();
            } else {
                FileLogger.log(TAG, "upload refused: " + errorText(connection, code));
            }
            callback.onDone(code / 100 == 2);
        } catch (IOException e) {
            FileLogger.log(TAG, "upload failed: " + e.getMessage());
            if (connection != null) {
                connection.connection.disconnect();
            }
            // After a cancel, an error from the torn-down connection is not reported.
            if (!task.cancelled) {
                callback.onError();
            }
        }
    }

    private static void reportUpload(UploadItem item, int percent) {
        MainThread.post(() -> {
            // The entry is looked up by path at the time the post runs, so an item already gone
            // from the queue gets only the notification.
            CacheEntry entry = UploadQueue.entries.get(item.path);
            if (entry != null) {
                entry.queued = false;
                entry.setPosition(percent);
            }
            UploadQueue.notifyListeners(new ProgressNotification(item, percent));
        });
    }

    // ------------------------------------------------------------------------------------------
    // Folder creation and server tasks

    public static void createFolder(String parentPath, String name, ApiCallback<? super Request> callback) {
        async(callback, () -> {
            JSONObject p = param("CreateFolderParam").put("parentPath", parentPath).put("name", name);
            return (Request) PassThroughCallback.INSTANCE.handle(send(envelope("createFolder", p), true));
        });
    }

    public static String child(String parent, String name) {
        // The name is encoded, so "a b" becomes "a%20b", while the parent is used exactly as
        // given.
        return parent + "/" + android.net.Uri.encode(name);
    }

    /** Starts an action; the handler gets a Pair of the task id and its TaskResult. */
    public static void startTask(ActionResources resources, ErrorHandler handler) {
        async(handler, () -> {
            // The answer must carry a status object and a taskId string. Without either, a
            // JSONException reaches handler.onError.
            JSONObject json = (JSONObject) json(send(AppUtils.buildActionResourcesXml(resources), true));
            TaskResult result = new TaskResult();
            result.name = resources.name;
            // The URL list is shared with resources by reference, not copied.
            result.urls = resources.urls;
            result.passphrase = resources.passphrase;
            result.status = json.getJSONObject("status");
            String taskId = json.getString("taskId");
            synchronized (tasks) {
                // The task is registered before the result is returned, so trackTask, which the
                // caller starts with this id, finds its result and handler.
                tasks.put(taskId, result);
                taskHandlers.put(taskId, handler);
            }
            return Pair.create(taskId, result);
        });
    }

    public static ActionResources action(String name) {
        ActionResources resources = new ActionResources();
        resources.name = name;
        return resources;
    }

    public static void rename(FileEntry file, String newName, String passphrase, ErrorHandler handler) {
        ActionResources resources = action("moveResources");
        // A rename is a move to the same parent, under the encoded new name.
        resources.urls.add(Pair.create(file.href, child(file.getParentPath(), newName)));
        startTask(resources, handler);
    }

    public static void copyOrMove(boolean copy, FileEntry[] items, String dest, String passphrase, ErrorHandler handler) {
        ActionResources resources = action(copy ? "copyResources" : "moveResources");
        // Items of a protected backup folder go with the passphrase it was opened with.
        if (items.length > 0 && items[0].cloudFolderInfo != null) {
            resources.passphrase = BackupBrowserPage.passphrases.get(items[0].cloudFolderInfo.uid);
        }
        for (FileEntry item : items) {
            resources.urls.add(Pair.create(item.href, child(dest, item.name)));
        }
        startTask(resources, handler);
    }

    public static void restore(FileEntry[] items, String passphrase, ErrorHandler handler) {
        ActionResources resources = action("restoreResources");
        for (FileEntry item : items) {
            // A restore pairs each href with itself as its destination.
            resources.urls.add(Pair.create(item.href, item.href));
        }
        startTask(resources, handler);
    }

    public static void deleteItems(FileEntry[] entries, String passphrase, ErrorHandler handler) {
        ActionResources resources = action("deleteResources");
        for (FileEntry entry : entries) {
            // A delete has an empty destination.
            resources.urls.add(Pair.create(entry.href, ""));
        }
        startTask(resources, handler);
    }

    /** Restores a file version (its fullUrl) or a folder snapshot item to its live place. */
    public static void restoreVersion(FileEntry version, String passphrase, ErrorHandler handler) {
        ActionResources resources = action("restoreVersion");
        resources.urls.add(Pair.create(version.href, ""));
        startTask(resources, handler);
    }

    /** Sends the action again from the status cursor that the conflict dialog answered. */
    public static void continueTask(TaskResult result, ErrorHandler handler) {
        try {
            // Copying through toString leaves result.status unchanged. The inner cursor is escaped
            // because it goes back into the request XML.
            JSONObject cursor = new JSONObject(result.status.toString());
            cursor.put("cursor", escaped(cursor.getJSONObject("cursor")));
            result.cursor = cursor;
        } catch (JSONException e) {
            MainThread.post(() -> handler.onError(e));
            return;
        }
        // TaskResult extends ActionResources, so the result is sent again with its name, URLs,
        // passphrase and the new cursor, and it registers under a new task id.
        handler.dialog.show();
        startTask(result, handler);
    }

    /**
     * Follows a task until it ends, keeping its TaskResult status current. A name clash opens the
     * conflict dialog, whose answer continues the task into the same handler.
     */
    public static void trackTask(String taskId, FollowTaskListener listener) {
        MainThread.longTasks.execute(() -> {
            try {
                while (true) {
                    // The portal is polled every 300 ms while the state is running.
                    JSONObject status = (JSONObject) call("getTaskStatus", param("TaskStatusParam").put("taskId", taskId));
                    TaskResult result;
                    ErrorHandler handler;
                    synchronized (tasks) {
                        result = tasks.get(taskId);
                        handler = taskHandlers.get(taskId);
                    }
                    if (result != null) {
                        Iterator<String> keys = status.keys();
                        while (keys.hasNext()) {
                            String key = keys.next();
                            // Keys are merged into the stored status, so keys missing from a newer
                            // status keep their earlier values. continueTask later copies this
                            // merged status.
                            result.status.put(key, status.get(key));
                        }
                    }
                    String state = status.getString("state");
                    if ("running".equals(state)) {
                        int percent = status.optInt("percent");
                        MainThread.post(() -> listener.onProgress(percent));
                        Thread.sleep(300);
                        continue;
                    }
                    synchronized (tasks) {
                        // Both maps are cleared for every end state, including a conflict, whose
                        // continuation registers under a new id.
                        tasks.remove(taskId);
                        taskHandlers.remove(taskId);
                    }
                    if ("completed".equals(state)) {
                        MainThread.post(() -> listener.onProgress(100));
                        MainThread.post(listener::onComplete);
                    } else if ("conflict".equals(state) && result != null && handler != null) {
                        MainThread.post(() -> {
                            ConflictDialog conflict = new ConflictDialog(handler.activity, result, handler);
                            conflict.setOnCancelListener(d -> listener.onError(handler.activity.getString(R.string.cancel)));
                            conflict.show();
                        });
                    } else {
                        // Falls back to the state itself, so a failed state with no message
                        // reports "failed".
                        String message = status.optString("message", state);
                        MainThread.post(() -> listener.onError(message));
                    }
                    return;
                }
            } catch (Exception e) {
                // An interrupt during the sleep also ends up here and is reported as an error.
                FileLogger.log(TAG, "task " + taskId + " failed: " + e);
                MainThread.post(() -> listener.onError(e.getLocalizedMessage()));
            }
        });
    }

    public static void leaveItems(FileEntry[] entries, ApiCallback<? super ActionResult> callback) {
        async(callback, () -> {
            JSONArray urls = new JSONArray();
            for (FileEntry entry : entries) {
                urls.put(entry.href);
            }
            return new ActionResult(call("leaveShares", param("LeaveSharesParam").put("urls", urls)));
        });
    }

    /** The offline status of files: the raw JSON array text of {path, status, lastModified}. */
    public static void checkStatus(String userRef, FileEntry[] files, ApiCallback<? super String> callback) {
        async(callback, () -> {
            JSONArray paths = new JSONArray();
            for (FileEntry file : files) {
                paths.put(file.href);
            }
            JSONObject p = param("CheckStatusParam").put("paths", paths);
            if (userRef != null) {
                p.put("userRef", userRef);
            }
            Request request = send(envelope("checkStatus", p), true);
            complete(request);
            // The text is returned unparsed. A failed read gives an empty string.
            return new String(request.response, StandardCharsets.UTF_8);
        });
    }

    // ------------------------------------------------------------------------------------------
    // Versions

    public static void loadVersions(FileEntry item, ApiCallback<? super JSONArray> callback) {
        async(callback, () -> (JSONArray) call("listVersions",
                param("VersionsParam").put("url", item.href).put("isFolder", item.isFolder)));
    }

    // ------------------------------------------------------------------------------------------
    // Collaboration

    public static void loadShares(String path, ApiCallback<? super JSONObject> callback) {
        async(callback, () -> (JSONObject) call("getShares", param("GetSharesParam").put("path", path)));
    }

    /** Pre-verifies an invitee for a path; the result is the collaboration policy for it. */
    public static void addCollaborator(String path, JSONObject collaborator, ApiCallback<? super JSONObject> callback) {
        async(callback, () -> {
            String xml;
            // External invitees are pre-verified by e-mail alone. Everyone else is sent with the
            // escaped path and the full escaped collaborator.
            if ("external".equals(collaborator.optString("type"))) {
                xml = AppUtils.buildPreVerifyShareXml(path, collaborator.optString("email"));
            } else {
                xml = envelope("preVerifySingleShare", "<obj class=\"PreVerifyShareParam\"><att id=\"url\"><val>"
                        + AppUtils.escapeXml(path) + "</val></att>"
                        + AppUtils.collaboratorToXml(escaped(collaborator), "invitee") + "</obj>");
            }
            return (JSONObject) json(send(xml, true));
        });
    }

    /**
     * Portal users ("users") or groups ("groups") whose name or e-mail contains the text, as
     * Collaborator JSON {type, uid, email, firstName, lastName, name, frequentlyUsed}.
     */
    public static void searchCollaborators(String text, String listType, ApiCallback<? super JSONArray> callback) {
        async(callback, () -> (JSONArray) call("searchCollaborators",
                param("SearchCollaboratorsParam").put("query", text).put("type", listType)));
    }

    public static void saveShares(JSONObject shares, ApiCallback<? super Boolean> callback) {
        // The copy keeps the caller's object untouched; $class is added only to the copy.
        async(callback, () -> (Boolean) call("saveShares", new JSONObject(shares.toString()).put("$class", "SharesParam")));
    }

    public static void resendInvitation(JSONObject share, ApiCallback<? super ActionResult> callback) {
        async(callback, () -> new ActionResult(call("resendInvitation",
                param("ResendInvitationParam").put("share", share))));
    }

    // ------------------------------------------------------------------------------------------
    // Public links

    public static void getPublicLinks(String href, ApiCallback<? super PublicLinkSettings[]> callback) {
        async(callback, () -> {
            JSONArray array = (JSONArray) call("listPublicLinks", param("PublicLinksParam").put("url", href));
            PublicLinkSettings[] links = new PublicLinkSettings[array.length()];
            for (int i = 0; i < links.length; i++) {
                links[i] = new PublicLinkSettings(array.getJSONObject(i));
            }
            return links;
        });
    }

    public static void createPublicLink(PublicLinkSettings settings, ApiCallback<? super PublicLinkSettings> callback) {
        async(callback, () -> new PublicLinkSettings((JSONObject) json(send(AppUtils.createShareXml(escaped(settings.toJson())), true))));
    }

    public static void updatePublicLink(PublicLinkSettings settings, boolean delete, ApiCallback<? super Void> callback) {
        async(callback, () -> {
            // buildShareParamXml escapes href and publicLink itself.
            JSONObject json = settings.toJson();
            // href and publicLink are restored unescaped, because the builder escapes them itself
            // and escaping them here as well would escape them twice.
            JSONObject values = escaped(json).put("href", json.getString("href")).put("publicLink", json.getString("publicLink"));
            return (Void) NoOpCallback.INSTANCE.handle(send(AppUtils.buildShareParamXml(values, delete), true));
        });
    }
}
