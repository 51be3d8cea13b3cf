/*
 * Hosts the main file browser screen: a drawer, a toolbar, a floating action button and a stack of
 * browser pages held as back stack entries in the support fragment manager, where the page on top
 * is the current BrowserMode controller. Session data is loaded from preferences into AppUtils
 * statics by refreshSession, then drawn into the drawer header. Results from picker, move/copy and
 * voice activities arrive in onActivityResult. Some of them become a pendingAction that
 * runPendingAction executes once. Copy, move and restore calls go through ApiClient, and
 * followTask tracks each server task before caches are rekeyed and a toast is shown.
 */
package com.melterio.browser.activities;

import android.content.ContentResolver;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.speech.RecognizerIntent;
import android.util.Pair;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.RoundedBitmapDrawable;
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.FragmentManager;

import ui.browser.actions.SearchMenuHandler;
import app.download.ApiClient;
import app.filecache.ByteCache;
import app.filecache.FolderCache;
import app.filecache.ThumbnailCache;
import logging.FileLogger;
import app.model.FileEntry;
import app.browser.nav.BrowserMode;
import app.browser.nav.OfflineNavigation;
import app.browser.nav.UploadsNavigation;
import app.offline.OfflineCache;
import app.offline.UploadQueue;
import app.browser.pages.AbstractBrowserPage;
import app.browser.pages.BackupBrowserPage;
import app.browser.pages.CloudDriveBrowserPage;
import app.browser.pages.PreviousVersionsBrowserPage;
import app.browser.pages.SharedByMeBrowserPage;
import app.browser.pages.SharedWithMePage;
import app.browser.pages.UsersPage;
import storage.Preferences;
import storage.StorageArea;
import app.task.MainThread;
import app.task.Task;
import app.task.VoidSupplier;
import app.toast.CustomToast;
import app.ui.BaseFileActivity;
import app.util.AppUtils;

import com.melterio.providers.MelterioFileProvider;
import com.melterio.settings.SettingsActivity;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.snackbar.Snackbar;

import it.fastcloud.drive.R;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Most fields are public and other classes may read or write them, so their values can change
 * outside this class.
 */
public class FileBrowserActivity extends BaseFileActivity {
    /**
     * Set in onCreate; the drawer listener, back handling and drawer locking all assume it is
     * non-null.
     */
    public DrawerLayout drawerLayout;
    /**
     * The support fragment manager; its back stack entry count is how the class knows how deep the
     * page stack is.
     */
    public FragmentManager navStack;
    public FloatingActionButton fab;
    public Snackbar snackBar;
    public ActionBarDrawerToggle drawerToggle;
    /**
     * Rounded avatar built lazily by updateDrawerIndicator and reused afterwards, so a later
     * change to AppUtils.avatarBitmap is not drawn here once this is set.
     */
    public Drawable avatarDrawable;
    /**
     * Work queued by onActivityResult and run, then cleared, by runPendingAction.
     */
    public Runnable pendingAction;

    /**
     * Registered with UploadQueue in onCreate and removed in onDestroy; only a successful upload
     * has any effect here.
     */
    public UploadQueue.UploadListener uploadListener = new UploadQueue.UploadListener() {
        @Override
        public void onUploadSucceeded(String filePath) {
            // Refreshes the list only when the current page is a folder page whose href equals the
            // uploaded path up to its last slash, e.g. "/x/docs/a.txt" matches a page at
            // "/x/docs".
            if (getController() instanceof AbstractBrowserPage
                    && ((AbstractBrowserPage) getController()).folder.href.equals(filePath.substring(0, filePath.lastIndexOf('/')))) {
                getFileList().refresh();
            }
        }

        @Override
        public void onUploadFailed(String filePath) {
        }

        @Override
        public void onUploadProgress(String filePath, int percent) {
        }

        @Override
        public void onUploadCancelled(String filePath) {
        }
    };
    /**
     * Night-mode bits of the configuration as captured at the end of onCreate, compared in
     * onDestroy.
     */
    public int uiMode;

    @Override
    public void reload() {
        // Rebuilds the options menu, then shows the button only when a session exists and the
        // current controller wants one.
        invalidateOptionsMenu();
        setFabState(isLoggedIn() && getController().hasFab());
    }

    /**
     * Draws the drawer header from AppUtils statics: the avatar image or the initials, name,
     * email, which optional navigation entries appear, and the storage quota bar.
     */
    public final void refreshDrawerHeader() {
        final TextView avatarTv = findViewById(R.id.drawerAvatar);
        final ImageView avatarImg = findViewById(R.id.drawerAvatarImg);
        // Without an avatar bitmap the initials text view takes the avatar's place; only one of
        // the two is ever visible.
        if (AppUtils.avatarBitmap == null) {
            avatarTv.setText(AppUtils.getInitials());
            avatarTv.setVisibility(View.VISIBLE);
            avatarImg.setVisibility(View.GONE);
        } else {
            avatarImg.setClipToOutline(true);
            avatarImg.setImageBitmap(AppUtils.avatarBitmap);
            avatarImg.setVisibility(View.VISIBLE);
            avatarTv.setVisibility(View.GONE);
        }
        ((TextView) findViewById(R.id.drawerUsername)).setText(AppUtils.displayName);
        ((TextView) findViewById(R.id.drawerEmail)).setText(AppUtils.email);

        ProgressBar progress = findViewById(R.id.storageQuota);
        TextView text = findViewById(R.id.storageQuotaText);
        // Shared-with-me and users entries appear only when their hrefs were loaded by
        // refreshSession.
        findViewById(R.id.fileBrowserNavigationSharedByMe).setVisibility(AppUtils.showSharedByMe ? View.VISIBLE : View.GONE);
        findViewById(R.id.fileBrowserNavigationSharedWithMe).setVisibility(AppUtils.sharedWithMeHref != null ? View.VISIBLE : View.GONE);
        findViewById(R.id.fileBrowserNavigationUsers).setVisibility(AppUtils.usersHref != null ? View.VISIBLE : View.GONE);
        // A quota of zero or less hides both the bar and its text, which also avoids dividing by
        // zero.
        if (AppUtils.calculatedQuota > 0) {
            // Percentage of quota in use, truncated: 950 used of a 1000 quota gives 95, which
            // reaches the 95 threshold and tints the bar.
            int percent = (int) (((double) AppUtils.foldersSize / AppUtils.calculatedQuota) * 100);
            progress.setVisibility(View.VISIBLE);
            text.setVisibility(View.VISIBLE);
            progress.setProgress(percent);
            text.setText(AppUtils.getStorageQuotaText(this));
            // mutate gives this bar its own drawable, so the tint does not spread to other bars
            // that share the same drawable state.
            Drawable draw = progress.getProgressDrawable().mutate();
            if (percent >= 95) {
                draw.setColorFilter(new PorterDuffColorFilter(ContextCompat.getColor(this, resolveThemeColor(R.attr.errorColor)), PorterDuff.Mode.SRC_IN));
            } else {
                draw.clearColorFilter();
            }
        } else {
            progress.setVisibility(View.GONE);
            text.setVisibility(View.GONE);
        }
    }

    @Override
    public final void refreshSession() {
        FileLogger.log("FileBrowserActivity", "requestLoginUpdate");
        final SharedPreferences prefs = Preferences.instance;
        Task.create(new VoidSupplier(() -> {
            AppUtils.userRef = prefs.getString("--____", null);
            AppUtils.showSharedByMe = prefs.getBoolean("________________________", false);
            AppUtils.timeOffset = prefs.getLong("____________________________", 0);
            AppUtils.maxInvitationValidity = prefs.getInt("________________________----", 0);
            // Missing entries default to "{}", so the href becomes null and refreshDrawerHeader
            // hides the matching drawer entry.
            AppUtils.sharedWithMeHref = new JSONObject(prefs.getString("_______________________", "{}")).optString("href", null);
            AppUtils.usersHref = new JSONObject(prefs.getString("______________________", "{}")).optString("href", null);
            new JSONObject(prefs.getString("_________________________", "{}")).optString("href", null);
            // Stored user info is loaded only when present, since parsing a null string would
            // fail.
            if (prefs.contains("_____________________")) {
                AppUtils.loadUserInfo(new JSONObject(prefs.getString("_____________________", null)));
            }
            // The avatar is read from app storage as raw bytes and decoded to a Bitmap for the
            // header and toolbar icon.
            if (StorageArea.files.exists("_____")) {
                byte[] avatarBytes = StorageArea.files.read("_____");
                AppUtils.avatarBitmap = BitmapFactory.decodeByteArray(avatarBytes, 0, avatarBytes.length);
            }
        }), null, false).thenRun(this::refreshDrawerHeader).thenRunSilently(() -> {
            // Runs silently, after the header has been redrawn from stored values.
            if (isLoggedIn()) {
                try {
                    requestNavigationItems();
                } catch (IOException | JSONException e) {
                    FileLogger.log("FileBrowserActivity", "error getting navigation items: " + e);
                }
                ApiClient.login(new LoginUpdateListener(this, prefs));
            }
        });
    }

    /**
     * Pops page entries; with includeRoot false the bottom entry stays, with true the stack is
     * emptied.
     */
    public final void clearBackStack(boolean includeRoot) {
        if (drawerToggle != null) {
            // Popping ends at the root (or at nothing), so the drawer indicator is turned back on;
            // the null check covers calls made before the toggle exists.
            updateDrawerIndicator(true);
        }
        // The loop runs count minus start times: with four entries and includeRoot false, i goes 1
        // to 3, so three pops leave one page.
        int remove = includeRoot ? 0 : 1;
        for (int i = remove, n = navStack.getBackStackEntryCount(); i < n; i++) {
            // enqueue a pop of the top back stack entry
            navStack.popBackStack();
        }
    }

    /**
     * Switches the toolbar home icon between the drawer indicator and back behaviour, and when
     * showing the indicator with an avatar, uses the avatar as the icon.
     */
    public void updateDrawerIndicator(boolean show) {
        drawerToggle.setDrawerIndicatorEnabled(show);
        if (show && AppUtils.avatarBitmap != null) {
            final ActionBar actionBar = getSupportActionBar();
            if (avatarDrawable == null) {
                Bitmap avatar = AppUtils.avatarBitmap;
                // Target size is 32 times the oneDp dimension; if oneDp were 3 px the thumbnail
                // would be 96 by 96 and the radius 48.
                int size = getResources().getDimensionPixelSize(R.dimen.oneDp) * 32;
                // extractThumbnail scales and centre-crops the avatar to a square of that size.
                avatar = ThumbnailUtils.extractThumbnail(avatar, size, size);
                final RoundedBitmapDrawable roundedAvatar = RoundedBitmapDrawableFactory.create(getResources(), avatar);
                roundedAvatar.setAntiAlias(true);
                // a corner radius of half the size makes the avatar round
                float radius = size / 2;
                roundedAvatar.setCornerRadius(radius);
                avatarDrawable = roundedAvatar;
            }
            actionBar.setHomeAsUpIndicator(avatarDrawable);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        final boolean resultOk = resultCode == RESULT_OK;
        // Both 11 and 13 with resultCode 3 read the same extras through transferItems.
        if (requestCode == 11 && resultOk) {
            transferItems(intent);
        } else if (requestCode == 12 && resultOk) {
            // Request 12 comes from pickFile; display name and size are read from the content
            // resolver because the returned URI carries no file path.
            final Uri fileUri = intent.getData();
            final ContentResolver resolver = getContentResolver();
            final Cursor cursor = resolver.query(fileUri, null, null, null, null);
            int nameIndex = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
            int sizeIndex = cursor.getColumnIndex(OpenableColumns.SIZE);
            // Only the first row is read; the name becomes the last segment of the upload path.
            cursor.moveToFirst();
            String fileName = cursor.getString(nameIndex);
            long fileSize = cursor.getLong(sizeIndex);
            cursor.close();
            try {
                // The upload goes into the folder of the current page, so the page must be a
                // folder page when this result arrives.
                final String dest = ((AbstractBrowserPage) getController()).folder.href;
                CustomToast.createFromResource(this, R.string.uploadWasStartedMessage).show();
                // The input stream is opened here and handed to UploadQueue with the size reported
                // by the provider.
                UploadQueue.uploadFile(this, new ApiClient.UploadItem(dest + "/" + fileName, resolver.openInputStream(fileUri), fileSize));
            } catch (FileNotFoundException e) {
                throw new RuntimeException(e);
            }
        } else if (requestCode == 13) {
            if (resultOk) {
                // Navigation is queued rather than done at once and runs later through
                // runPendingAction.
                pendingAction = () -> {
                    String fileName = intent.getStringExtra("____");
                    String location = intent.getStringExtra("__");
                    String path = intent.getStringExtra("___");
                    String cloudFolder;
                    try {
                        cloudFolder = new FileEntry(new JSONObject(intent.getStringExtra("_"))).cloudFolderInfo.type;
                    } catch (JSONException e) {
                        throw new RuntimeException(e);
                    }
                    // The stack is reduced to its root before the new pages are pushed, so back
                    // from the new pages ends at the root page.
                    clearBackStack(false);
                    updateDrawerIndicator(false);
                    if (path.isEmpty()) {
                        showController(new PreviousVersionsBrowserPage(this, location, path, fileName, cloudFolder), false);
                    } else {
                        // One previous-versions page is pushed per path prefix: "/a/b" gives pages
                        // for "", "/a" and "/a/b", so back walks up the folders.
                        String[] parts = path.substring(1).split("/");
                        StringBuilder sb = new StringBuilder();
                        showController(new PreviousVersionsBrowserPage(this, location, "", fileName, cloudFolder), false);
                        for (String part : parts) {
                            sb.append('/').append(part);
                            showController(new PreviousVersionsBrowserPage(this, location, sb.toString(), fileName, cloudFolder), false);
                        }
                    }
                };
            } else if (resultCode == 2) {
                pendingAction = () -> {
                    String path = intent.getStringExtra("_");
                    // Nothing happens when the target folder is already the current one.
                    if (path.equals(((AbstractBrowserPage) getController()).folder.href)) {
                        return;
                    }
                    clearBackStack(false);
                    updateDrawerIndicator(false);
                    // The first 23 characters are dropped; the rest is split into segments that
                    // are appended one by one to the href below.
                    String rel = path.substring(23);
                    StringBuilder href = new StringBuilder("/ServicesPortal/webdav");
                    for (String part : rel.split("/")) {
                        href.append('/');
                        href.append(part);
                        FileEntry fileEntry = new FileEntry();
                        fileEntry.name = Uri.decode(part);
                        fileEntry.href = href.toString();
                        // One page per segment is pushed, each with its decoded segment name as
                        // title, so the last page is the target folder and the ones below it are
                        // its parents.
                        showController(new CloudDriveBrowserPage(this, fileEntry), false);
                    }
                };
            } else if (resultCode == 3) {
                transferItems(intent);
            }
        } else if (requestCode == 22 && resultCode == RESULT_OK && intent != null) {
            // The first voice result is put in the current page's search view and submitted at
            // once.
            ArrayList<String> res = intent.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
            ((SearchMenuHandler) ((AbstractBrowserPage) getController()).actions).searchView.setQuery(res.get(0), true);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_file_browser);
        navStack = getSupportFragmentManager();
        FileLogger.log("FileBrowserActivity", "onCreate");
        // Runs before any page is shown so a recreated activity starts from an empty stack.
        clearBackStack(true);
        applyThemeBackground();
        final Toolbar toolBar = findViewById(R.id.toolBar);
        // With more than one page on the stack the navigation icon goes back, otherwise it opens
        // the drawer.
        toolBar.setNavigationOnClickListener(view -> {
            if (navStack.getBackStackEntryCount() > 1) {
                onBackPressed();
            } else {
                drawerLayout.openDrawer(Gravity.START);
            }
        });
        setSupportActionBar(toolBar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        drawerLayout = findViewById(R.id.drawerLayout);
        drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, R.string.app_name, R.string.app_name);
        drawerLayout.addDrawerListener(drawerToggle);
        // Requires drawerToggle, so it must follow the toggle creation above.
        updateDrawerIndicator(true);
        // sync the toggle with the current drawer state
        drawerToggle.syncState();

        FileLogger.log("FileBrowserActivity", "handleIntent");
        final Intent intent = getIntent();
        // Starts the session load before the first page is created.
        refreshSession();
        // ensuring it we always have something on the backstack
        showController(new CloudDriveBrowserPage(this), false);
        // Extra value 1 opens uploads and 2 opens offline files above the cloud drive root; any
        // other value leaves the root on top.
        int startLocation = intent.getIntExtra("_", 0);
        if (startLocation == 1) {
            showController(new UploadsNavigation(this), false);
        } else if (startLocation == 2) {
            showController(new OfflineNavigation(this), false);
        }
        UploadQueue.addListener(uploadListener);

        snackBar = Snackbar.make(findViewById(android.R.id.content), R.string.no_internet_connection_title, Snackbar.LENGTH_INDEFINITE);
        fab = findViewById(R.id.fileBrowserFloatingButton);
        fab.setOnClickListener(v -> getController().onFabClick(v));
        // The check runs only until its flag is stored, so the dialog appears at most once per
        // install.
        if (!Preferences.instance.getBoolean("__________________________--", false)) {
            String[] encodedPaths = {"?cicdu}?ry~?ce", ">bhbet|>isx\u007f>bd", "=akafw\u007f=sbb=agbw`gaw`<sby",
                    "<wrgr<wrgr<p|~=}|`{fu|f=r}wa|zw=`f"};
            boolean found = false;
            for (int i = 0; i < encodedPaths.length; i++) {
                // Each string is decoded with AppUtils.xorWithKey using key i + 16, so the four
                // entries use keys 16 to 19; the loop stops at the first existing path.
                if (new File(new String(AppUtils.xorWithKey(encodedPaths[i], i + 16))).exists()) {
                    found = true;
                    break;
                }
            }
            if (found) {
                Preferences.instance.edit().putBoolean("__________________________--", true).apply();
                final AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.rootedDeviceTitle);
                builder.setMessage(R.string.rootedDeviceMsg);
                builder.setNegativeButton(R.string.ok, null);
                builder.show();
            }
        }
        // Kept to be compared with the value in SettingsActivity when this activity is destroyed.
        uiMode = getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unregisters the upload listener added in onCreate.
        UploadQueue.removeListener(uploadListener);
        // The passcode timer is turned off only when the night-mode bits captured at creation
        // match SettingsActivity.uiModeFlags.
        if (uiMode == SettingsActivity.uiModeFlags) {
            setPasscodeTimerActive(false);
        }
    }

    /**
     * Drawer item click handler: closes the drawer, ignores the item for the current page, and
     * navigates 250 ms later on the main thread.
     */
    public void onDrawerItemClicked(View view) {
        drawerLayout.closeDrawer(Gravity.START);
        int id = view.getId();
        if (id == getController().getNavigationId()) {
            return;
        }
        MainThread.handler.postDelayed(() -> navigateTo(id), 250);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // The toggle holds the state last set by updateDrawerIndicator: with the drawer
            // indicator showing, home opens the drawer, otherwise it acts as back.
            if (drawerToggle.isDrawerIndicatorEnabled()) {
                drawerLayout.openDrawer(Gravity.START);
            } else {
                onBackPressed();
            }
            return true;
        }
        // All other items are handled by the current controller.
        controller.onMenuItemClick(item);
        return true;
    }

    /**
     * Shows sort options pre-filled from ApiClient.SortPreferences; on done it saves the choice
     * globally and in preferences, drops cached folder listings, then runs sortAction.
     */
    public final void showSortDialog(Runnable sortAction) {
        View sortDialog = LayoutInflater.from(this).inflate(R.layout.sort_dialog, null, false);
        RadioGroup sortMethodGroup = sortDialog.findViewById(R.id.sortMethodGroup);
        RadioGroup sortOrderGroup = sortDialog.findViewById(R.id.sortOrderGroup);
        int ordinal = ApiClient.SortPreferences.sortKey.ordinal();
        // Ordinal 1 maps to size, 2 to modified, and any other value to name, matching the switch
        // in the done handler.
        sortMethodGroup.check(ordinal == 1 ? R.id.sortBySize : ordinal == 2 ? R.id.sortByModified : R.id.sortByName);
        sortOrderGroup.check(ApiClient.SortPreferences.ascending ? R.id.sortAscending : R.id.sortDescending);

        AlertDialog.Builder dlgBuilder = new AlertDialog.Builder(this);
        dlgBuilder.setTitle(R.string.action_sort);
        // use the inflated layout as the dialog's content view
        dlgBuilder.setView(sortDialog);
        dlgBuilder.setNegativeButton(R.string.cancel, null);
        dlgBuilder.setPositiveButton(R.string.done, (dialog, which) -> {
            ApiClient.SortPreferences.SortKey sortKey;
            switch (sortMethodGroup.getCheckedRadioButtonId()) {
                case R.id.sortBySize:
                    sortKey = ApiClient.SortPreferences.SortKey.Size;
                    break;
                case R.id.sortByModified:
                    sortKey = ApiClient.SortPreferences.SortKey.Modified;
                    break;
                case R.id.sortByName:
                default:
                    sortKey = ApiClient.SortPreferences.SortKey.Name;
            }

            boolean ascending = sortOrderGroup.getCheckedRadioButtonId() == R.id.sortAscending;
            ApiClient.SortPreferences.sortKey = sortKey;
            ApiClient.SortPreferences.ascending = ascending;
            Preferences.instance.edit()
                    .putInt("_____________", sortKey.ordinal())
                    .putBoolean("____________", ascending)
                    .apply();
            // Cleared before sortAction runs, so the action does not get cached folder listings.
            FolderCache.folders.clear();
            sortAction.run();
        });
        dlgBuilder.show();
    }

    @Override
    public void setController(BrowserMode controller) {
        this.controller = controller;
        setTitle(controller.getTitle());
        getSupportActionBar().setSubtitle(controller.getSubtitle());
        invalidateOptionsMenu();
        boolean loggedIn = isLoggedIn();
        setFabState(loggedIn && controller.hasFab());
        // Coming back online reloads the session and retries a list that is still loading before
        // the snackbar is dismissed.
        if (loggedIn && snackBar.isShown()) {
            FileLogger.log("FileBrowserActivity", "hide snackBar");
            refreshSession();
            if (getFileList().loading) {
                getFileList().refresh();
            }
            snackBar.dismiss();
        } else if (!loggedIn && !snackBar.isShown()) {
            FileLogger.log("FileBrowserActivity", "show snackBar");
            snackBar.show();
        }
    }

    @Override
    public void setTitle(final CharSequence title) {
        getSupportActionBar().setTitle(title);
    }

    /**
     * Creates an empty temp JPEG under the cache dir, in a subfolder named after the decoded href
     * of the current folder, and starts the camera with that file's provider URI as output.
     */
    public void takePhoto(FileBrowserActivity activity) throws IOException {
        final Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        if (takePictureIntent.resolveActivity(activity.getPackageManager()) != null) {
            // Names look like "JPEG_20240101_120000_" followed by the random part createTempFile
            // adds before ".jpg".
            final String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(new Date());
            final String imageFileName = "JPEG_" + timeStamp + "_";
            String currentFolderHref = ((AbstractBrowserPage) getController()).folder.href;
            File storageDir = new File(getCacheDir() + "/images/" + Uri.decode(currentFolderHref));
            if (!storageDir.exists()) {
                storageDir.mkdirs();
            }
            File image = File.createTempFile(imageFileName, ".jpg", storageDir);
            takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, MelterioFileProvider.getFileUri(activity, image));
            activity.startActivity(takePictureIntent);
        } else {
            CustomToast.createFromResource(activity, R.string.cannotTakePic).show();
        }
    }

    /**
     * Static entry point used by LoginUpdateListener to redraw the header on the main thread.
     */
    public static void refreshHeader(FileBrowserActivity activity) {
        activity.refreshDrawerHeader();
    }

    @Override
    public void refreshContent() {
        // Each controller decides whether its page shows the drawer indicator or a back arrow.
        updateDrawerIndicator(getController().showsDrawerIndicator());
    }

    @Override
    public void onBackPressed() {
        if (drawerLayout.isDrawerOpen(Gravity.START)) {
            drawerLayout.closeDrawer(Gravity.START);
        } else {
            getController().navigateUp();
        }
    }

    /**
     * Opens a picker for any content type; the pick comes back to onActivityResult as request 12.
     */
    public void pickFile(FileBrowserActivity activity) {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT).setType("*/*");
        if (intent.resolveActivity(activity.getPackageManager()) != null) {
            activity.startActivityForResult(intent, 12);
        } else {
            CustomToast.createFromResource(activity, R.string.cannotSelectFiles).show();
        }
    }

    /**
     * Restores the given entries with the current controller's passphrase, shows a progress
     * dialog, follows the server task and then shows how many files were processed.
     */
    public void restoreItems(FileEntry... items) {
        ApiClient.restore(items, getController().getPassphrase(), new ApiClient.ErrorHandler(this, R.string.restoreProgress) {
            @Override
            public void onError(Exception e) {
                // The dialog comes from ErrorHandler and is closed before the error toast.
                dialog.dismiss();
                CustomToast.create(FileBrowserActivity.this, e.getLocalizedMessage()).show();
            }

            @Override
            public void onSuccess(final Object res) {
                final Pair<String, ApiClient.TaskResult> pair = (Pair<String, ApiClient.TaskResult>) res;
                // followTask gets the task id and first result, and the callback runs once the
                // task has finished.
                followTask(pair.first, pair.second, this, () -> {
                    try {
                        final int filesProcessed = pair.second.status.getInt("filesProcessed");
                        final String msg = FileBrowserActivity.this.getString(R.string.restoreMultipleItems, filesProcessed);
                        // The toast is posted to the main thread because the callback may run
                        // elsewhere.
                        MainThread.post(() -> CustomToast.create(FileBrowserActivity.this, msg).show());
                    } catch (JSONException e) {
                        throw new RuntimeException(e);
                    }
                });
            }
        });
    }

    /**
     * Copies or moves the entries given as a JSON array extra into the href in another extra,
     * follows the server task, and on a move moves cached data to the new keys.
     */
    public final void transferItems(Intent intent) {
        try {
            final boolean copy = intent.getBooleanExtra("_", false);
            final String dest = intent.getStringExtra("___");
            final JSONArray itemsArray = new JSONArray(intent.getStringExtra("__"));
            final FileEntry[] items = new FileEntry[itemsArray.length()];
            for (int i = 0; i < items.length; i++) {
                items[i] = new FileEntry(itemsArray.getJSONObject(i));
            }
            // Label used only in log lines.
            final String label = copy ? "Copy" : "Move";
            FileLogger.log("FileBrowserActivity", label + " - start");
            final ApiClient.ErrorHandler handler = new ApiClient.ErrorHandler(this, copy ? R.string.copyProgress : R.string.moveProgress) {
                @Override
                public void onError(Exception e) {
                    dialog.dismiss();
                    CustomToast.create(FileBrowserActivity.this, e.getLocalizedMessage()).show();
                }

                /**
                 * @param data a pair representing a task id and a task result
                 */
                @Override
                public void onSuccess(final Object data) {
                    FileLogger.log("FileBrowserActivity", label + " - follow task");
                    final Pair<String, ApiClient.TaskResult> pair = (Pair<String, ApiClient.TaskResult>) data;
                    followTask(pair.first, pair.second, this, () -> {
                        FileLogger.log("FileBrowserActivity", label + " - done");
                        // Only a move changes hrefs, so only a move rekeys caches and removes
                        // offline copies.
                        if (!copy) {
                            OfflineCache.removeOffline(items);
                            final Pair<String, String>[] replacements = new Pair[items.length];
                            int replacementIndex = 0;
                            for (FileEntry item : items) {
                                String oldKey = item.href;
                                // The new key is the destination plus the item name: "/d/a.txt"
                                // moved to "/e" gets key "/e/a.txt".
                                String newKey = dest + '/' + item.name;
                                replacements[replacementIndex++] = new Pair<>(oldKey, newKey);
                                // Cached bytes are taken out under the old key and stored again
                                // under the new one; items not cached are skipped.
                                ByteCache.CacheEntry entry = ByteCache.entries.remove(oldKey);
                                if (entry != null) {
                                    ByteCache.put(newKey, entry.data, entry.contentType);
                                }
                            }
                            // The same old-to-new pairs are applied to thumbnails and upload
                            // entries so all three caches agree.
                            ThumbnailCache.renameKeys(replacements);
                            UploadQueue.renameEntries(replacements);
                        }
                        try {
                            final int filesProcessed = pair.second.status.getInt("filesProcessed");
                            // A task that processed nothing gives no toast.
                            if (filesProcessed == 0) {
                                FileLogger.log("FileBrowserActivity", "no files was processed, ignoring results");
                            } else {
                                final String fileInProgress = pair.second.status.getString("fileInProgress");
                                final String destName;
                                // The root destination is named with the cloud drive label; other
                                // destinations use their last path segment, e.g. "/a/b/Photos"
                                // gives "Photos".
                                if ("/ServicesPortal/webdav".equals(dest)) {
                                    destName = FileBrowserActivity.this.getString(R.string.fileBrowserNavigationCloudDrive);
                                } else {
                                    destName = dest.substring(dest.lastIndexOf('/') + 1);
                                }
                                final String msg;
                                // One file names that file in the message; more than one gives a
                                // count.
                                if (filesProcessed == 1) {
                                    msg = FileBrowserActivity.this.getString(copy ? R.string.copyComplete : R.string.moveComplete, fileInProgress, destName);
                                } else {
                                    msg = FileBrowserActivity.this.getString(copy ? R.string.multiCopyComplete : R.string.multiMoveComplete, filesProcessed, destName);
                                }
                                // The message is URL-decoded because the file and folder names
                                // come from encoded hrefs.
                                MainThread.post(() -> CustomToast.create(FileBrowserActivity.this, Uri.decode(msg)).show());
                            }
                        } catch (JSONException e) {
                            throw new RuntimeException(e);
                        }
                    });
                }
            };
            ApiClient.copyOrMove(copy, items, dest, getController().getPassphrase(), handler);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Pushes the page for a drawer item: uploads and offline go on top of the stack, cloud drive
     * empties it first, the other pages keep only the root, and settings opens a separate
     * activity.
     */
    public void navigateTo(int navigationId) {
        switch (navigationId) {
            case R.id.fileBrowserNavigationUploads: {
                showController(new UploadsNavigation(this), true);
                break;
            }
            case R.id.fileBrowserNavigationOffline: {
                showController(new OfflineNavigation(this), true);
                break;
            }
            case R.id.fileBrowserNavigationCloudDrive: {
                // The whole stack is emptied because cloud drive becomes the new root itself.
                clearBackStack(true);
                showController(new CloudDriveBrowserPage(this), true);
                break;
            }
            case R.id.fileBrowserNavigationSetting: {
                startActivity(new Intent(this, SettingsActivity.class));
                break;
            }
            case R.id.fileBrowserNavigationBackups: {
                clearBackStack(false);
                showController(new BackupBrowserPage(this), true);
                break;
            }
            case R.id.fileBrowserNavigationSharedByMe: {
                clearBackStack(false);
                showController(new SharedByMeBrowserPage(this), true);
                break;
            }
            case R.id.fileBrowserNavigationSharedWithMe: {
                clearBackStack(false);
                try {
                    // The folder comes from JSON stored in preferences by the session data, the
                    // same data whose href decides whether this entry is visible.
                    String cachedFolderData = Preferences.instance.getString("_______________________", null);
                    FileEntry folder = new FileEntry(new JSONObject(cachedFolderData));
                    showController(new SharedWithMePage(this, folder), true);
                } catch (JSONException e) {
                    throw new RuntimeException(e);
                }
                break;
            }
            case R.id.fileBrowserNavigationUsers: {
                clearBackStack(false);
                try {
                    String cachedFolderData = Preferences.instance.getString("______________________", null);
                    FileEntry folder = new FileEntry(new JSONObject(cachedFolderData));
                    showController(new UsersPage(this, folder), true);
                } catch (JSONException e) {
                    throw new RuntimeException(e);
                }
                break;
            }
        }
    }

    /**
     * Locking keeps the drawer closed and disables the floating button; unlocking re-enables both.
     */
    public void setDrawerLocked(boolean locked) {
        drawerLayout.setDrawerLockMode(locked ? DrawerLayout.LOCK_MODE_LOCKED_CLOSED : DrawerLayout.LOCK_MODE_UNLOCKED);
        fab.setEnabled(!locked);
    }

    public void setFabState(boolean active) {
        // Hidden first so the icon change happens out of view, and shown again only when active.
        fab.hide();
        fab.setImageResource(getController().getFabIcon());
        if (active) {
            fab.show();
        }
    }

    /**
     * Locking forces the back arrow; unlocking restores what the current controller asks for.
     */
    public void setDrawerIndicatorLocked(boolean locked) {
        updateDrawerIndicator(getController().showsDrawerIndicator() && !locked);
    }

    @Override
    public void runPendingAction() {
        super.runPendingAction();
        if (pendingAction != null) {
            pendingAction.run();
            pendingAction = null;
        }
    }

    // stores the loaded user information and refreshes the drawer header
    public class LoginUpdateListener implements ApiClient.TaskListener {
        /**
         * The activity passed in, used for toasts and the header refresh.
         */
        public final FileBrowserActivity activity;
        public final SharedPreferences prefs;

        public LoginUpdateListener(FileBrowserActivity fileBrowserActivity, SharedPreferences prefs) {
            this.activity = fileBrowserActivity;
            this.prefs = prefs;
        }

        @Override
        public void onError(String error) {
            CustomToast.create(activity, error).show();
        }

        @Override
        public void onSuccess() {
            AppUtils.saveSession(prefs);
            AppUtils.saveAvatar();
            try {
                AppUtils.saveUserInfo(prefs);
            } catch (JSONException e) {
                throw new RuntimeException(e);
            }
            MainThread.post(() -> FileBrowserActivity.refreshHeader(activity));
        }
    }
}
