/*
 * Builds the bottom-sheet action menu for a single FileEntry in the file browser. The constructor
 * only inflates the layout. show() then decides which rows are visible from the login state,
 * whether the entry is cached offline, the entry's flags and permissions, and the Location it was
 * opened from, and it wires the click handlers for those rows. Location holds the permission
 * rules: its default methods read the entry's actionsAllowed flags, and individual constants
 * override them. Renaming goes from a text-input dialog, through an optional extension warning, to
 * performRename, which asks the portal to rename the entry and then moves the entry's local caches
 * to the new path. Copy and move both go through pickDestination.
 */
package filemenu;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import app.toast.CustomToast;

import app.task.MainThread;

import com.melterio.browser.activities.FileBrowserActivity;
import com.melterio.browser.activities.SelectFolderActivity;
import com.melterio.collaboration.CollaborationActivity;
import com.melterio.details.FileDetailsActivity;
import com.melterio.previousVersions.VersionsActivity;
import com.melterio.publicLink.PublicLinksActivity;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.textfield.TextInputLayout;

import app.ui.BaseFileActivity;

import app.offline.OfflineCache;
import app.offline.UploadQueue;

import it.fastcloud.drive.R;

import app.browser.pages.AbstractBrowserPage;
import app.browser.pages.BackupBrowserPage;
import app.browser.pages.CloudDriveBrowserPage;
import app.browser.pages.SharedWithMePage;
import app.browser.pages.UsersPage;

import app.listing.Folder;

import app.model.FileEntry;
import app.model.SharePermission;

import org.json.JSONArray;
import org.json.JSONException;

import app.download.ApiClient;

import app.filecache.ByteCache;
import app.filecache.FolderCache;
import app.filecache.ThumbnailCache;

import app.preview.FileOpener;

import java.util.HashMap;

public final class FileActionMenu extends BottomSheetDialog {

    public FileBrowserActivity browser;
    public FileEntry file;
    /**
     * Fixed per menu; it decides both which actions show and which browser page the open-container
     * row opens.
     */
    public final Location source;
    /**
     * Must be set before show() to take effect; while it is false the open-containing-folder row
     * stays hidden.
     */
    public boolean showOpenContainer;

    public FileActionMenu(FileBrowserActivity browser, FileEntry file, Location source) {
        super(browser);
        this.browser = browser;
        this.file = file;
        this.source = source;

        ViewGroup rootView = browser.findViewById(android.R.id.content);
        View bottomMenuRoot = LayoutInflater.from(browser).inflate(R.layout.bottom_menu_file_browser, rootView, false);
        setContentView(bottomMenuRoot);
        BottomSheetBehavior.from((View)bottomMenuRoot.getParent());
    }

    /**
     * Every row is configured here, before super.show(), so the sheet first appears with its final
     * visibilities.
     */
    @Override
    public void show() {
        boolean loggedIn = browser.isLoggedIn();
        boolean fileIsOffline = OfflineCache.isCached(file.href);

        //prepare header
        ImageView headerIcon = findViewById(R.id.headerIcon);
        headerIcon.setImageResource(file.getIconResId());
        TextView headerName = findViewById(R.id.headerName);
        headerName.setText(file.name);

        // A deleted entry is drawn faded and struck through; only deleted files, not folders, also
        // get the who-deleted and when lines.
        if (file.isDeleted) {
            headerIcon.setAlpha(0.4f);
            headerName.setTextColor(ContextCompat.getColor(browser, R.color.textSecondaryColor));
            headerName.setPaintFlags(headerName.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);

            if (!file.isFolder) {
                //file is deleted so show deleting data
                TextView deletedByTxt = findViewById(R.id.deletedByText);
                deletedByTxt.setText(browser.getString(R.string.deletedBy, file.getLastActionBy().user));
                deletedByTxt.setVisibility(View.VISIBLE);
                TextView deletedDateTxt = findViewById(R.id.deletedDateText);
                deletedDateTxt.setText(file.getPrettyTime(browser));
                deletedDateTxt.setVisibility(View.VISIBLE);
            }
        }

        findViewById(R.id.headerInfo).setOnClickListener(o -> {
            try {
                dismiss();
                Intent intent = (new Intent(browser, FileDetailsActivity.class))
                        .putExtra("_", file.toJson().toString());
                browser.startActivity(intent);
            }
            catch (JSONException e) {
                throw new RuntimeException(e);
            }
        });

        View openParent = findViewById(R.id.actionOpenContainer);
        openParent.setVisibility(View.GONE);
        // Short-circuiting means the cast to AbstractBrowserPage is reached only when logged in
        // with showOpenContainer set. The row then appears only if the entry's parent differs from
        // the folder the current page already shows.
        if (loggedIn && showOpenContainer && !((AbstractBrowserPage)browser.getController()).folder.href.equals(file.getParentPath())) {
            openParent.setVisibility(View.VISIBLE);
            openParent.setOnClickListener(o -> {
                String path = file.getParentPath();
                FileEntry parentEntry;
                // A cached Folder supplies its full root entry. Otherwise a minimal folder entry
                // is built from the path alone.
                if (FolderCache.hasFolder(path)) {
                    parentEntry = FolderCache.getFolder(path).root;
                }
                else {
                    String parentName;
                    // The drive root has no readable last segment, so it gets the localized Cloud
                    // Drive label.
                    if (path.equals("/ServicesPortal/webdav")) {
                        parentName = browser.getString(R.string.fileBrowserNavigationCloudDrive);
                    }
                    else {
                        // For example, "/ServicesPortal/webdav/Docs/My%20Files" gives
                        // "My%20Files", which Uri.decode below turns into "My Files".
                        parentName = path.substring(path.lastIndexOf('/') + 1);
                    }
                    parentEntry = new FileEntry();
                    parentEntry.isFolder = true;
                    parentEntry.href = path;
                    parentEntry.name = Uri.decode(parentName);
                }
                dismiss();
                AbstractBrowserPage rootPage;
                // Offline and FolderVersion reach the throwing default.
                switch (source) {
                    case CloudDrive:
                        rootPage = new CloudDriveBrowserPage(browser, parentEntry);
                        break;
                    case Backups:
                        rootPage = new BackupBrowserPage(browser, parentEntry);
                        break;
                    case SharedWithMe:
                        rootPage = new SharedWithMePage(browser, parentEntry);
                        break;
                    case Users:
                        rootPage = new UsersPage(browser, parentEntry);
                        break;
                    default:
                        throw new RuntimeException("invalid type");
                }
                browser.showController(rootPage, false);
            });
        }

        //prepare actions for module
        View openInBtn = findViewById(R.id.actionOpenIn);
        // Folders and deleted entries can't be opened. Logged out, only an offline copy can.
        if ((!loggedIn && !fileIsOffline) || file.isFolder || file.isDeleted) {
            openInBtn.setVisibility(View.GONE);
        }
        else {
            openInBtn.setOnClickListener(o -> {
                dismiss();
                FileOpener.openInApp(browser, file, true);
            });
        }
        View sendCopyBtn = findViewById(R.id.actionSendCopy);
        // Uses the same rule as open-in, so both rows are always shown or hidden together.
        if ((!loggedIn && !fileIsOffline) || file.isFolder || file.isDeleted) {
            sendCopyBtn.setVisibility(View.GONE);
        }
        else {
            sendCopyBtn.setOnClickListener(o -> {
                dismiss();
                FileOpener.openDefault(browser, file);
            });
        }
        View copyBtn = findViewById(R.id.actionCopy);
        if (!loggedIn || !source.canCopy(file)) {
            copyBtn.setVisibility(View.GONE);
        }
        else {
            copyBtn.setVisibility(View.VISIBLE);
            copyBtn.setOnClickListener(o -> pickDestination(R.string.copy));
        }
        TextView toggleOfflineTxt = findViewById(R.id.toggleOfflineTxt);
        // Removing an offline copy is offered whenever the entry is cached, whether or not the
        // user is logged in and whatever the source.
        if (fileIsOffline) {
            toggleOfflineTxt.setText(R.string.removeOffline);
            Drawable offlineIcon = browser.getDrawable(R.drawable.menu_remove_offline);
            // The drawable is tinted with the theme's icon colour so the swapped icon matches the
            // other rows.
            offlineIcon.setTint(ContextCompat.getColor(browser, browser.resolveThemeColor(R.attr.iconColor)));
            toggleOfflineTxt.setCompoundDrawablesRelativeWithIntrinsicBounds(offlineIcon, null, null, null);
            toggleOfflineTxt.setOnClickListener(o -> {
                OfflineCache.removeOffline(file);
                browser.getFileList().refresh();
                dismiss();
            });
        }
        else {
            if (!loggedIn || !source.canMakeOffline(file)) {
                toggleOfflineTxt.setVisibility(View.GONE);
            }
            else {
                toggleOfflineTxt.setOnClickListener(o -> {
                    OfflineCache.download(browser, null, file);
                    CustomToast.create(browser, R.string.downloading).show();
                    // The list is refreshed right away so the entry's offline state shows while
                    // the download runs.
                    browser.getFileList().refresh();
                    dismiss();
                });
            }
        }

        View publicLinksBtn = findViewById(R.id.actionPublicLinks);
        if (!loggedIn || !source.canSharePublicLink(file)) {
            publicLinksBtn.setVisibility(View.GONE);
        }
        else {
            publicLinksBtn.setOnClickListener(o -> {
                dismiss();
                try {
                    Intent intent = (new Intent(browser, PublicLinksActivity.class))
                            .putExtra("_", file.toJson().toString());
                    browser.startActivity(intent);
                } catch (JSONException e) {
                    throw new RuntimeException(e);
                }
            });
        }

        View collaboratorsBtn = findViewById(R.id.actionCollaborators);
        if (!loggedIn || !source.canManageCollaborators(file)) {
            collaboratorsBtn.setVisibility(View.GONE);
        }
        else {
            collaboratorsBtn.setOnClickListener(o -> {
                dismiss();
                try {
                    Intent intent = (new Intent(browser, CollaborationActivity.class))
                            .putExtra("_", file.toJson().toString());
                    browser.startActivity(intent);
                }
                catch (JSONException e) {
                    throw new RuntimeException(e);
                }
            });
        }

        TextView leaveSharedBtn = findViewById(R.id.actionLeaveSharedTxt);
        // Leaving a share reads the entry's own flag rather than a Location rule, so every source
        // treats it the same.
        if (!loggedIn || !file.actionsAllowed.leaveShare) {
            leaveSharedBtn.setVisibility(View.GONE);
        }
        else {
            int labelRes;
            if (file.isFolder) {
                labelRes = R.string.leaveSharedFolderAction;
            }
            else {
                labelRes = R.string.leaveSharedFileAction;
            }
            leaveSharedBtn.setText(labelRes);
            leaveSharedBtn.setOnClickListener(o -> browser.confirmLeave(new FileEntry[]{file}, () -> {
                browser.getFileList().refresh();
                dismiss();
            }));
        }

        View previousVersionsBtn = findViewById(R.id.actionPreviousVersions);
        // The listener is attached even when the row is hidden, but it can only fire while the row
        // is visible.
        previousVersionsBtn.setVisibility((loggedIn && source.canViewVersions(file)) ? View.VISIBLE : View.GONE);
        previousVersionsBtn.setOnClickListener(o-> {
            try {
                dismiss();
                Intent intent = (new Intent(browser, VersionsActivity.class))
                        .putExtra("_", file.toJson().toString())
                        .putExtra("_____", browser.getController().getPassphrase());
                browser.startActivityForResult(intent, 13);
            }
            catch (JSONException e) {
                throw new RuntimeException(e);
            }
        });

        View restoreBtn = findViewById(R.id.actionRestore);
        if (!loggedIn || !source.canRestore(file)) {
            restoreBtn.setVisibility(View.GONE);
        }
        else {
            restoreBtn.setVisibility(View.VISIBLE);
            // The Location decides what restoring means: by default it restores the deleted items,
            // while FolderVersion restores a previous version.
            restoreBtn.setOnClickListener(o-> source.restore(FileActionMenu.this));
        }

        final boolean readWrite = file.permission.equals(SharePermission.ReadWrite);
        // Rename and move need both the source's modify rule and ReadWrite permission.
        final boolean canOperate = source.canModify(file) && readWrite;

        View deleteBtn = findViewById(R.id.actionDelete);
        // Delete checks ReadWrite and canDelete but not canModify, so Backups and SharedWithMe
        // entries with those permissions still offer it.
        if (!loggedIn || !readWrite || !source.canDelete(file)) {
            deleteBtn.setVisibility(View.GONE);
        }
        else {
            deleteBtn.setVisibility(View.VISIBLE);
            deleteBtn.setOnClickListener(o-> {
                dismiss();
                browser.confirmDelete(new FileEntry[]{file}, browser.getController().getPassphrase(), null, null);
            });
        }

        View renameBtn = findViewById(R.id.actionRename);
        if (!loggedIn || !canOperate) {
            renameBtn.setVisibility(View.GONE);
        }
        else {
            renameBtn.setVisibility(View.VISIBLE);
            renameBtn.setOnClickListener(o-> rename(false));
        }

        View moveBtn = findViewById(R.id.actionMove);
        if (!loggedIn || !canOperate) {
            moveBtn.setVisibility(View.GONE);
        }
        else {
            moveBtn.setVisibility(View.VISIBLE);
            moveBtn.setOnClickListener(o -> pickDestination(R.string.move));
        }

        View updateOfflineBtn = findViewById(R.id.actionUpdateOffline);
        // Among the Location constants, only Offline returns true here.
        if (!loggedIn || !source.canUpdateOffline()) {
            updateOfflineBtn.setVisibility(View.GONE);
        }
        else {
            updateOfflineBtn.setOnClickListener(o -> {
                // As the offline refresh does: the in-memory bytes would be served instead of the
                // portal's copy.
                ByteCache.remove(file.href);
                OfflineCache.download(browser, null, file);
                dismiss();
            });
        }

        // These checks must run after every row's visibility is set; otherwise a section whose
        // rows were all hidden would still show its container.
        hideIfEmpty(findViewById(R.id.topMenuLayout));
        hideIfEmpty(findViewById(R.id.cloudMenuLayout));
        hideIfEmpty(findViewById(R.id.fileActionMenuLayout));

        super.show();
    }

    /**
     * showMessage is true when the dialog reopens after a name clash, so the conflict error is
     * shown under the field.
     */
    public final void rename(boolean showMessage) {
        dismiss();
        browser.showTextInputDialog(R.string.rename, file.isFolder ? R.string.renameFolder : R.string.renameFile, new BaseFileActivity.NameInputCallback() {
            @Override
            public void onConfirm(EditText text) {
                String newName = text.getText().toString();
                String oldName = file.name;

                if (newName.isEmpty()) {
                    CustomToast.create(browser, R.string.emptyFileName).show();
                    return;
                }

                if (newName.equals(oldName)) {
                    //no changes, just close
                    return;
                }
                // Clash check against the parent's cached listing only, using exact case-sensitive
                // name comparison. Without a cached listing (search results) the portal's task
                // reports the clash instead.
                Folder parent = FolderCache.getFolder(file.getParentPath());
                // With no cached parent the loop has nothing to check, and the rename goes
                // straight on.
                FileEntry[] children = parent != null ? parent.items : new FileEntry[0];
                boolean fileExists = false;
                for (FileEntry child : children) {
                    if (child.name.equals(newName)) {
                        fileExists = true;
                        break;
                    }
                }
                if (fileExists) {
                    // Reopens the same input dialog with the error shown, instead of sending a
                    // name that would clash.
                    rename(true);
                    return;
                }

                // For example, "report.final.pdf" has its last dot at 12, giving 13 and "pdf";
                // "README" gives -1 + 1 = 0 and so an empty extension; "notes." gives 6 and
                // substring(6) is "", so a trailing dot also counts as no extension.
                int ixExtension = newName.lastIndexOf('.') + 1;
                String extension;

                if (ixExtension == 0) {
                    extension = "";
                }
                else {
                    extension = newName.substring(ixExtension);
                }

                int ixOldExtension = oldName.lastIndexOf('.') + 1;
                String oldExtension = ixOldExtension == 0 ? "" : oldName.substring(ixOldExtension);

                // Only files are warned; a dot in a folder name is never treated as an extension.
                // For example, "a.txt" to "a.md" warns with "md", and "a.txt" to "a" uses the
                // removed-extension message.
                if (!file.isFolder && !extension.equals(oldExtension)) {
                    CharSequence message;
                    if (extension.isEmpty()) {
                        message = browser.getString(R.string.removedFileExtension);
                    } else {
                        String htmlMessage = browser.getString(R.string.changedFileExtension, extension);
                        SpannableStringBuilder spannable = new SpannableStringBuilder(htmlMessage);
                        // This needs the localized changedFileExtension text to put the extension
                        // between a pair of double quotes; the span covers the text between the
                        // first and last quote.
                        int start = htmlMessage.indexOf('"') + 1;
                        int end = htmlMessage.lastIndexOf('"');
                        spannable.setSpan(new StyleSpan(Typeface.BOLD), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                        spannable.setSpan(new ForegroundColorSpan(ContextCompat.getColor(browser, R.color.accentColor)), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                        message = spannable;
                    }

                    AlertDialog.Builder alertBuilder = new AlertDialog.Builder(browser);
                    alertBuilder.setTitle(R.string.rename);
                    alertBuilder.setMessage(message);
                    alertBuilder.setNegativeButton(R.string.cancel, null);
                    // Only OK goes on to rename; Cancel leaves the name unchanged.
                    alertBuilder.setPositiveButton(R.string.ok, (dialog, which) -> onRenameConfirmed(newName, dialog, which));
                    alertBuilder.show();
                } else {
                    performRename(newName);
                }
            }

            @Override
            public void onShown(TextInputLayout textInputLayout, EditText editText) {
                String oldName = file.name;
                editText.setText(oldName);

                if (showMessage) {
                    textInputLayout.setError(browser.getString(R.string.renameConflictMessage));
                }

                // The base name is preselected so typing replaces it and keeps the extension; for
                // "photo.jpg" the selection is 0 to 5, "photo".
                int selectionEnd;
                if (file.extension == null || file.extension.isEmpty()) {
                    selectionEnd = oldName.length();
                } else {
                    selectionEnd = oldName.lastIndexOf('.');
                }
                editText.setSelection(0, selectionEnd);
            }
        });
    }

    /**
     * Only direct children are checked; a layout with no children is hidden as well.
     */
    public final void hideIfEmpty(ViewGroup layout) {
        for (int ix = 0; ix < layout.getChildCount(); ++ix) {
            if (layout.getChildAt(ix).getVisibility() == View.VISIBLE) {
                return;
            }
        }
        layout.setVisibility(View.GONE);
    }

    /**
     * The handler's onSuccess receives a String and TaskResult pair and passes them to followTask.
     * The runnable given there updates the local caches once the portal task completes.
     */
    public final void performRename(final String newName) {
        ApiClient.ErrorHandler handler = new ApiClient.ErrorHandler(browser, R.string.renameProgress) {
            @Override
            public void onError(Exception reason) {
                dialog.dismiss();
                CustomToast.create(browser, R.string.renameFailedTitle).show();
            }

            @Override
            public void onSuccess(Object result) {
                Pair<String, ApiClient.TaskResult> res = (Pair<String, ApiClient.TaskResult>)result;
                browser.followTask(res.first, res.second, this, () -> {
                    // The offline copy is dropped rather than renamed, so it is not kept under the
                    // old path.
                    OfflineCache.removeOffline(file);

                    final String oldPath = file.href;
                    // The name is URL-encoded as in the href the portal gives it. For example
                    // parent "/ServicesPortal/webdav/Docs" with name "b c.txt" gives
                    // "/ServicesPortal/webdav/Docs/b%20c.txt".
                    final String newPath = file.getParentPath() + '/' + Uri.encode(newName);

                    if (file.isFolder) {
                        //rename folder in cache
                        Folder folder =  FolderCache.folders.remove(oldPath);
                        if (folder != null) {
                            FolderCache.folders.put(newPath, folder);
                            final HashMap<String, Folder> cache = new HashMap<>(FolderCache.folders);
                            MainThread.serial.execute(() -> FolderCache.writeSnapshot(cache));
                        }
                        ThumbnailCache.renamePrefix(oldPath, newPath);
                    }
                    else {
                        //rename file in cache
                        ByteCache.CacheEntry entry = ByteCache.entries.get(oldPath);
                        if (entry != null) {
                            ByteCache.remove(oldPath);
                            ByteCache.put(newPath, entry.data, entry.contentType);
                        }
                        //rename file in queue
                        UploadQueue.renameEntries(new Pair<>(oldPath, newPath));
                        //rename file in thumbnails
                        ThumbnailCache.renameKeys(new Pair<>(oldPath, newPath));
                    }
                    String fileOrFolder = browser.getString(file.isFolder ? R.string.folder : R.string.file);
                    String toastMessage = browser.getString(R.string.renameComplete, fileOrFolder, newName);
                    // Posted through MainThread.post so the toast is created there, whichever
                    // thread runs the completion.
                    MainThread.post(() -> CustomToast.create(browser, toastMessage).show());
                });
            }
        };
        ApiClient.rename(file, newName, browser.getController().getPassphrase(), handler);
    }

    /**
     * Has the shape of a dialog click listener; dialog and which are ignored.
     */
    public void onRenameConfirmed(String newName, DialogInterface dialog, int which) {
        performRename(newName);
    }

    /**
     * Copy and move share this path; in the intent, only label (R.string.copy or R.string.move)
     * tells them apart. The entry is sent as a one-element JSON array.
     */
    public final void pickDestination(final int label) {
        try {
            dismiss();

            JSONArray jFiles = new JSONArray();
            jFiles.put(file.toJson());

            Intent intent = (new Intent(browser, SelectFolderActivity.class))
                    .putExtra("__", jFiles.toString())
                    .putExtra("_", 1)
                    .putExtra("___", label);
            browser.startActivityForResult(intent, 11);
        }
        catch (JSONException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Where the menu was opened. Each constant overrides the default permission rules below.
     */
    public enum Location {

        /**
         * Uses every default rule, as Users does.
         */
        CloudDrive,

        /**
         * Only updating an existing offline copy is allowed here; the offline toggle still offers
         * removal because the entry is cached.
         */
        Offline {
            @Override
            public boolean canUpdateOffline() {
                return true;
            }

            @Override
            public boolean canManageCollaborators(FileEntry file) {
                return false;
            }

            @Override
            public boolean canCopy(FileEntry file) {
                return false;
            }

            @Override
            public boolean canDelete(FileEntry file) {
                return false;
            }

            @Override
            public boolean canModify(FileEntry file) {
                return false;
            }

            @Override
            public boolean canSharePublicLink(FileEntry file) {
                return false;
            }

            @Override
            public boolean canViewVersions(FileEntry file) {
                return false;
            }
        },

        /**
         * The only source where restore is always offered, and it restores a version rather than a
         * deleted item.
         */
        FolderVersion {
            @Override
            public void restore(FileActionMenu menu) {
                restoreVersion(menu);
            }

            @Override
            public boolean canMakeOffline(FileEntry file) {
                return false;
            }

            @Override
            public boolean canModify(FileEntry file) {
                return false;
            }

            @Override
            public boolean canRestore(FileEntry file) {
                return true;
            }
        },

        /**
         * Backups and SharedWithMe keep every default except rename and move.
         */
        Backups {
            @Override
            public boolean canModify(FileEntry file) {
                return false;
            }
        },

        SharedWithMe {
            @Override
            public boolean canModify(FileEntry file) {
                return false;
            }
        },

        Users;

        // only files below 100 MB can be made available offline
        public boolean canMakeOffline(FileEntry file) {
            // The limit is strict: a file of exactly 104857600 bytes cannot be made available
            // offline.
            return !file.isFolder && !file.isDeleted && file.size < 104857600L;
        }

        public boolean canManageCollaborators(FileEntry file) {
            return file.actionsAllowed.manageSharing;
        }

        public boolean canCopy(FileEntry file) {
            return file.actionsAllowed.copy;
        }

        public boolean canDelete(FileEntry file) {
            return file.actionsAllowed.delete;
        }

        // rename and move
        public boolean canModify(FileEntry file) {
            // show() also requires ReadWrite permission before offering rename or move.
            return file.actionsAllowed.move && !file.isDeleted;
        }

        public boolean canSharePublicLink(FileEntry file) {
            // An entry that already has links shows the row even without permission to create one.
            return file.hasLinks || file.actionsAllowed.createPublicLink;
        }

        public boolean canRestore(FileEntry file) {
            return file.actionsAllowed.undelete;
        }

        public boolean canViewVersions(FileEntry file) {
            return !file.isFolder && file.actionsAllowed.versioning;
        }

        public void restore(FileActionMenu menu) {
            dismissAndRestore(menu);
        }

        public boolean canUpdateOffline() {
            return false;
        }
    }

    /**
     * The default restore: closes the menu, then asks the browser to restore the entry.
     */
    public static void dismissAndRestore(FileActionMenu menu) {
        menu.dismiss();
        menu.browser.restoreItems(menu.file);
    }

    public static void restoreVersion(FileActionMenu menu) {
        menu.dismiss();
        // The callback keeps the menu so it can still reach the browser after the menu has been
        // dismissed.
        ApiClient.restoreVersion(menu.file, menu.browser.getController().getPassphrase(), new RestoreVersionCallback (menu, menu.browser, R.string.restoreProgress));
    }
}
