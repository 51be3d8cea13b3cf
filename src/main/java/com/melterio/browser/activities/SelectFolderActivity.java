/*
 * Lets the user browse to a destination folder and then act on it, with the behaviour chosen from
 * the launching intent. ACTION_SEND_MULTIPLE uploads shared streams; a "___" extra equal to
 * R.string.createNewUpload returns the picked path; anything else returns file entries with a copy
 * flag. onCreate picks the FolderStrategy and runs its setup, and onStart opens the browser at the
 * WebDAV root. Each controller change retitles the screen and asks the strategy whether the
 * execute button may be enabled. The button calls perform, which either sets a result and finishes
 * or queues uploads.
 */
package com.melterio.browser.activities;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.OpenableColumns;
import android.util.Pair;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;

import app.browser.nav.BrowserMode;
import app.browser.nav.FolderSelectionMode;
import app.download.ApiClient;
import app.model.ActionsAllowed;
import app.model.FileEntry;
import app.model.SharePermission;
import app.offline.UploadQueue;
import app.task.MainThread;
import app.toast.CustomToast;
import app.ui.BaseFileActivity;

import it.fastcloud.drive.R;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

public class SelectFolderActivity extends BaseFileActivity {
    /**
     * Both are assigned in onCreate and read by updateExecuteButton, so that method must not run
     * before setup completes.
     */
    public Button executeButton;
    public FolderStrategy strategy;

    @Override
    public FolderSelectionMode getController() {
        // Assumes controller was set to a FolderSelectionMode; onStart installs one, and any other
        // BrowserMode would fail this cast.
        return (FolderSelectionMode) controller;
    }

    @Override
    public void reload() {
        invalidateOptionsMenu();
        updateExecuteButton();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_folder);
        // When checkLoggedIn returns true, setup stops here and strategy stays null.
        if (checkLoggedIn()) {
            return;
        }

        executeButton = findViewById(R.id.executeBtn);
        setSupportActionBar(findViewById(R.id.toolBar));
        Intent intent = getIntent();
        // ACTION_SEND_MULTIPLE wins over any extras; otherwise a missing "___" reads as 0, which
        // differs from createNewUpload and selects CopyStrategy.
        strategy = Intent.ACTION_SEND_MULTIPLE.equals(intent.getAction()) ?
                new UploadStrategy() :
                (R.string.createNewUpload == intent.getIntExtra("___", 0) ?
                        new FolderPickStrategy() :
                        new CopyStrategy()
                );
        // Runs after executeButton is found because every strategy's setup writes the button
        // label.
        strategy.setup(intent);
    }

    @Override
    public void setController(BrowserMode newController) {
        // The controller is assigned first because canExecute reads the folder through
        // getController().
        controller = newController;
        setTitle(newController.getTitle());
        updateExecuteButton();
    }

    @Override
    public void refreshContent() {
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    public final void updateExecuteButton() {
        boolean canExecute = strategy.canExecute();
        executeButton.setEnabled(canExecute);
        executeButton.setAlpha(canExecute ? 1 : 0.3f);
    }

    public void cancel(View view) {
        setResult(RESULT_CANCELED);
        finish();
    }

    public void execute(View view) {
        strategy.perform();
    }

    @Override
    public void onBackPressed() {
        getController().navigateUp();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Setup stopped at the sign-in prompt, so no folder is listed behind it.
        if (strategy == null) {
            return;
        }
        applyThemeBackground();
        showController(new FolderSelectionMode(this, "/ServicesPortal/webdav", getString(R.string.rootFolderName)), false);
    }

    @Override
    public void setTitle(int newTitleID) {
        getSupportActionBar().setTitle(newTitleID);
    }

    @Override
    public void setTitle(CharSequence newTitle) {
        getSupportActionBar().setTitle(newTitle);
    }

    public static String getCurrentPath(SelectFolderActivity self) {
        return self.getController().folderPath;
    }

    /**
     * setup runs once from onCreate, canExecute after every folder change or reload, and perform
     * when the execute button is pressed.
     */
    public interface FolderStrategy {
        boolean canExecute();

        void perform();

        void setup(Intent intent);
    }

    public class CopyStrategy implements FolderStrategy {
        public ArrayList<FileEntry> selectedFiles = new ArrayList<>();

        @Override
        public void setup(Intent intent) {
            String title = getString(getIntent().getIntExtra("___", 0));
            executeButton.setText(title);
            int filesCount = intent.getIntExtra("_", -1);
            // Extra "_" must hold the entry count; -1 stands for absent and aborts setup.
            if (filesCount == -1) {
                throw new RuntimeException("invalid amount of files");
            }

            try {
                JSONArray array = new JSONArray(intent.getStringExtra("__"));
                // Only the first filesCount objects are read; a shorter array makes getJSONObject
                // throw, which is rethrown unchecked.
                for (int i = 0; i < filesCount; i++) {
                    selectedFiles.add(new FileEntry(array.getJSONObject(i)));
                }
                // A count of 1 picks folder or file wording from that entry; 0 or more picks the
                // plural, so get(0) is never reached on an empty list.
                CharSequence breadcrumbTitle = title + " " + getString(filesCount == 1 ?
                        (selectedFiles.get(0).isFolder ? R.string.folderBrowserFolderTo : R.string.folderBrowserFileTo) :
                        R.string.folderBrowserFilesTo);
                setToolbarTitle(breadcrumbTitle);
            } catch (JSONException ex) {
                throw new RuntimeException(ex);
            }
        }

        @Override
        public void perform() {
            Intent requestIntent = getIntent();
            // copy is true only when the request's "___" extra equals R.string.copy.
            boolean copy = R.string.copy == requestIntent.getIntExtra("___", 0);
            String destination = getController().folderPath;

            try {
                JSONArray filesInJson = new JSONArray();
                for (FileEntry entry : selectedFiles) {
                    filesInJson.put(entry.toJson());
                }

                // Key "___" carried a resource id in the request but carries the destination path
                // String in this result.
                Intent intent = new Intent()
                        .putExtra("_", copy)
                        .putExtra("___", destination)
                        .putExtra("__", filesInJson.toString());
                setResult(RESULT_OK, intent);
                finish();
            } catch (JSONException ex) {
                throw new RuntimeException(ex);
            }
        }

        @Override
        public boolean canExecute() {
            // Nothing may be placed where the folder is not ReadWrite.
            boolean canWrite = getController().folder.permission == SharePermission.ReadWrite;
            if (!canWrite) {
                return false;
            }

            String currentPath = getController().folderPath;
            // Starts true so an empty selection passes in any writable folder; one bad entry turns
            // it false and && keeps it false.
            boolean isValidDestinationFolder = true;
            for (FileEntry entry : selectedFiles) {
                // Plain files cannot go to the WebDAV root. No item may go to its own parent
                // folder, and a folder may not go to itself or its descendants ("/a/b" bars
                // "/a/b" and "/a/b/c", not "/a/bc").
                if (entry.isFolder || !currentPath.equals("/ServicesPortal/webdav")) {
                    // For example, a file whose parent is "/x" fails the first test while
                    // currentPath is "/x", and a folder "/x" fails the second while currentPath is
                    // "/x/y".
                    isValidDestinationFolder = isValidDestinationFolder
                            && !currentPath.equals(entry.getParentPath())
                            && !(entry.isFolder && (currentPath + "/").startsWith(entry.href + "/"));
                } else {
                    isValidDestinationFolder = false;
                }
            }

            return isValidDestinationFolder;
        }
    }

    public class UploadStrategy implements FolderStrategy {
        @Override
        public boolean canExecute() {
            // Uploading requires the folder's actions to allow file creation; a folder without
            // actionsAllowed counts as not allowed.
            ActionsAllowed allowed = getController().folder.actionsAllowed;
            return allowed != null && allowed.createFile;
        }

        @Override
        public void perform() {
            // An indeterminate bar becomes the dialog body, and the dialog cannot be cancelled.
            ProgressBar progressBar = new ProgressBar(SelectFolderActivity.this, null, android.R.attr.progressBarStyleHorizontal);
            int sideMargin = getResources().getDimensionPixelSize(R.dimen.sideMargin);
            progressBar.setIndeterminate(true);
            progressBar.setPadding(sideMargin, sideMargin, sideMargin, sideMargin);
            AlertDialog.Builder builder = new AlertDialog.Builder(SelectFolderActivity.this);
            builder.setMessage(R.string.processing);
            builder.setCancelable(false);
            builder.setView(progressBar);
            // show builds and displays the dialog, which stays up until the upload callback
            // dismisses it.
            AlertDialog dialog = builder.show();

            ArrayList<Uri> selectedFiles = getIntent().getParcelableArrayListExtra(Intent.EXTRA_STREAM);
            Uri[] uploadUris = selectedFiles.toArray(new Uri[0]);
            MainThread.serial.execute(() -> {
                // Filled in URI order; since any failure throws out of the loop, every slot is set
                // when uploadFiles is called.
                ApiClient.UploadItem[] itemsToUpload = new ApiClient.UploadItem[uploadUris.length];

                int currentIndex = 0;
                for (Uri uri : uploadUris) {
                    try {
                        // Files inside the app's own data directory are refused with the same
                        // exception as a missing file, which ends preparation for all URIs.
                        if (isPrivateAppFile(uri)) {
                            throw new FileNotFoundException(uri.toString());
                        }
                        Pair<String, Long> data = getFileInfo(uri);
                        // For example, folder "/ServicesPortal/webdav/docs" and name "a.pdf" give
                        // "/ServicesPortal/webdav/docs/a.pdf".
                        String filePath = getCurrentPath(SelectFolderActivity.this) + "/" + data.first;
                        InputStream in = getContentResolver().openInputStream(uri);
                        // The opened stream is not closed here; it goes to the UploadItem together
                        // with the size from getFileInfo.
                        itemsToUpload[currentIndex++] = new ApiClient.UploadItem(filePath, in, data.second);
                    } catch (FileNotFoundException ex) {
                        throw new RuntimeException(ex);
                    }
                }
                // Runs once uploadFiles calls back: it shows the started message, dismisses the
                // progress dialog and closes the screen without setting a result.
                UploadQueue.uploadFiles(SelectFolderActivity.this, itemsToUpload, () -> {
                    CustomToast.createFromResource(SelectFolderActivity.this, R.string.uploadWasStartedMessage).show();
                    dialog.dismiss();
                    finish();
                });
            });
        }

        @Override
        public void setup(Intent intent) {
            executeButton.setText(R.string.extUpUpload);
        }

        /**
         * Content URIs are queried for display name and size; other URIs use the last path segment
         * and File.length, which is 0 for a missing file.
         */
        public final Pair<String, Long> getFileInfo(Uri uri) {
            String fileName;
            long length;

            if ("content".equalsIgnoreCase(uri.getScheme())) {
                String[] projection = {OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE};
                try (Cursor cursor = getContentResolver().query(uri, projection, null, null, null)) {
                    // Only the first row is read; columns 0 and 1 follow the projection order, and
                    // try-with-resources closes the cursor.
                    cursor.moveToFirst();
                    fileName = cursor.getString(0);
                    length = cursor.getLong(1);
                }
            } else {
                String uriPath = uri.getPath();
                fileName = uriPath.substring(uriPath.lastIndexOf('/') + 1);
                length = new File(uriPath).length();
            }

            return new Pair<>(baseName(fileName), length);
        }

        private String baseName(String name) {
            if (name == null) {
                return null;
            }
            // Cuts after whichever of '/' or '\\' comes last, so "a/b\\c.txt" gives "c.txt"; "."
            // and ".." become "_".
            String base = name.substring(Math.max(name.lastIndexOf('/'), name.lastIndexOf('\\')) + 1);
            return ".".equals(base) || "..".equals(base) ? "_" : base;
        }

        private boolean isPrivateAppFile(Uri uri) {
            // Only file URIs with a path are checked; content and other schemes count as not
            // private.
            if (!"file".equalsIgnoreCase(uri.getScheme()) || uri.getPath() == null) {
                return false;
            }
            try {
                // Canonical paths resolve ".." and symbolic links, and appending the separator
                // keeps a sibling such as the data directory name plus "x" from matching.
                String path = new File(uri.getPath()).getCanonicalPath();
                String dataDir = new File(getApplicationInfo().dataDir).getCanonicalPath();
                return path.equals(dataDir) || path.startsWith(dataDir + File.separator);
            } catch (IOException ex) {
                // If either path cannot be resolved, the URI is treated as private and refused.
                return true;
            }
        }
    }

    public class FolderPickStrategy implements FolderStrategy {
        @Override
        public boolean canExecute() {
            ActionsAllowed allowed = getController().folder.actionsAllowed;
            return allowed != null && allowed.createFile;
        }

        @Override
        public void perform() {
            Intent data = new Intent().putExtra("____", getController().folderPath);
            setResult(RESULT_OK, data);
            finish();
        }

        @Override
        public void setup(Intent intent) {
            executeButton.setText(R.string.extUpSelectFolder);
        }
    }
}
