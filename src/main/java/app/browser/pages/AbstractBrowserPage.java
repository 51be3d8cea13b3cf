/*
 * Base for the browser's pages. Each page holds one folder, loads its entries through ApiClient
 * and hands them to the list fragment, while the swappable MenuHandler in actions decides how
 * clicks, menus, the FAB and empty states behave. Subclasses supply the request from createRequest
 * and the navigator, selection and search handlers, and applyState switches between handlers and
 * notifies refresh listeners. load fetches the first page and marks the page loaded, loadMore
 * appends later pages onto items, and both pass results through handleLoadResult, which also runs
 * the passphrase retry. setPresenter must have been called before a result arrives while the
 * handler does not show folder items, because that path writes to loader.
 */
package app.browser.pages;

import android.annotation.SuppressLint;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import app.toast.PasscodeBaseActivity;

import com.melterio.browser.activities.FileBrowserActivity;

import app.offline.OfflineCache;

import app.browser.adapter.BrowserAdapter;
import app.browser.adapter.FileRowHolder;

import it.fastcloud.drive.R;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;

import com.google.android.material.bottomsheet.BottomSheetDialog;

import app.browser.nav.BrowserMode;
import app.browser.nav.BrowserModeDefaults;
import app.filelist.FileListFragment;
import app.model.FileEntry;
import app.download.ApiClient;
import app.filecache.ThumbnailCache;
import app.result.LoadResult;
import ui.browser.actions.BrowserMenuHandler;
import ui.browser.actions.MenuHandler;
import ui.browser.actions.SearchMenuHandler;
import ui.browser.actions.SelectionMenuHandler;

public abstract class AbstractBrowserPage implements BrowserMode {
    public final FileBrowserActivity activity;
    /**
     * Set by setPresenter. handleLoadResult writes this fragment's loading fields directly when
     * the current handler does not show folder items.
     */
    public FileListFragment loader;
    /**
     * Starts as the navigator returned by createNavigator and is then replaced through applyState.
     */
    public MenuHandler actions;
    /**
     * Zero-based page counter. load resets it to 0 and each loadMore increments it before
     * computing the offset.
     */
    public int pageIndex = 0;
    public FileEntry folder;
    /**
     * Stays null until the first load succeeds. loadMore copies this array, so a load must have
     * succeeded before any loadMore.
     */
    public FileEntry[] items;
    public boolean loaded = false;
    /**
     * Created on the first addRefreshCallback, so it stays null for pages that never get a
     * listener.
     */
    public ArrayList<BrowserMode.ActionCallback> listeners;

    public AbstractBrowserPage(FileBrowserActivity activity, FileEntry e) {
        this.activity = activity;
        folder = e;
        // createNavigator runs inside this constructor, before any subclass constructor body, so
        // subclass fields are still unset when it is called.
        actions = createNavigator();
    }

    public abstract SelectionMenuHandler createSelectionHandler(FileEntry e);

    @Override
    public final void load(boolean refresh, FileListFragment.ListCallback listener) {
        // A full load restarts paging, so the next loadMore asks for the second page.
        pageIndex = 0;
        ApiClient.fetch(createRequest(refresh), new ApiClient.ApiCallback(activity) {
            @Override
            public void onSuccess(Object data) {
                LoadResult result = (LoadResult) data;
                FileEntry root = result.folder;
                // The fetched folder takes the name this page already had, so getTitle keeps
                // showing the same title after a load.
                root.name = folderOf(AbstractBrowserPage.this).name;
                folder = root;
                items = result.items;
                // Until this is set, addMenuItems and hasFab both report false.
                loaded = true;
                handleLoadResult(this, listener, result);
            }

            @Override
            public void onDone() {
                listener.onLoadStart();
            }

            @Override
            public void onError(Exception e) {
                listener.onError(e);
            }
        });
    }

    @Override
    public final void loadMore(FileListFragment.ListCallback listener) {
        // Incremented before the offset is computed: after a load, the first loadMore uses offset
        // 1 × PAGE_SIZE and the second uses 2 × PAGE_SIZE.
        ++pageIndex;
        ApiClient.SortPreferences request = createRequest(false);
        request.offset = pageIndex * ApiClient.PAGE_SIZE;
        ApiClient.fetch(request, new ApiClient.ApiCallback(activity) {
            @Override
            public void onSuccess(Object data) {
                LoadResult result = (LoadResult) data;
                FileEntry[] current = items;
                // Appends the new page after the current items. With 2 items held and 3 returned,
                // merged has 5 slots, and the returned entries fill indexes 2 to 4.
                FileEntry[] merged = Arrays.copyOf(current, current.length + result.items.length);
                FileEntry[] added = result.items;
                System.arraycopy(added, 0, merged, items.length, added.length);
                items = merged;
                handleLoadResult(this, listener, result);
            }

            @Override
            public void onDone() {
                listener.onLoadStart();
            }

            @Override
            public void onError(Exception e) {
                listener.onError(e);
            }
        });
    }

    /**
     * Shared tail of load, loadMore and the passphrase retry. It caches thumbnails and unlocks the
     * drawer. Then it asks for a passphrase, passes the entries to the list, or only ends the
     * list's loading state. The callback is reused for the retry, so the retried result comes back
     * through the same onSuccess.
     */
    public final void handleLoadResult(ApiClient.ApiCallback callback, FileListFragment.ListCallback listener, LoadResult result) {
        ThumbnailCache.loadItems(result.items);
        this.activity.setDrawerLocked(false);
        // A PassphraseRequire status means any passphrase stored for this folder's uid did not
        // open it, so that entry is dropped before the user is asked again.
        if (result.status.equalsIgnoreCase("PassphraseRequire")) {
            String passphraseUid = folder.cloudFolderInfo.uid;
            BackupBrowserPage.passphrases.remove(passphraseUid);
            this.activity.askPassphrase(this.folder.name, new PasscodeBaseActivity.PassphraseListener() {
                @Override
                public void onSubmit(String passphrase) {
                    String uid = AbstractBrowserPage.this.folder.cloudFolderInfo.uid;
                    BackupBrowserPage.passphrases.put(uid, passphrase);
                    // retry the same request, this time with the passphrase
                    ApiClient.SortPreferences request = AbstractBrowserPage.this.createRequest(false);
                    request.passphrase = passphrase;
                    // Because the original callback is reused, a wrong passphrase brings back
                    // PassphraseRequire and prompts the user again.
                    ApiClient.fetch(request, callback);
                }

                @Override
                public void onCancel() {
                    // Cancelling leaves the protected folder by going back through the current
                    // handler.
                    AbstractBrowserPage.this.navigateUp();
                }
            });
        } else if (actions.showsFolderItems()) {
            // hasMore tells the list whether loadMore may be triggered again.
            listener.onEntries(result.items, result.hasMore);
        } else {
            // Search results keep the list, and closing the search shows these items; the list's
            // load ends here.
            loader.loading = false;
            loader.hasMore = result.hasMore;
            loader.moreItemsProgressBar.setVisibility(View.GONE);
        }
    }

    @Override
    public final String getTitle() {
        return folder.name;
    }

    @Override
    public CharSequence getDescription(FileEntry e) {
        return actions.getDescription(e);
    }

    public abstract ApiClient.SortPreferences createRequest(boolean refresh);

    @Override
    public void navigateUp() {
        actions.onBackPressed();
    }

    @Override
    public void onMenuItemClick(MenuItem item) {
        actions.onOptionsItemSelected(item);
    }

    @Override
    public void onFabClick(View view) {
        BrowserModeDefaults.onFabClick(this, view);
    }

    @Override
    public void setPresenter(FileListFragment fragment) {
        loader = fragment;
    }

    @Override
    public void showOptionsDialog(BrowserAdapter adapter, FileEntry entry) {
        BrowserModeDefaults.showOptionsDialog(this, adapter, entry);
    }

    @Override
    public void addRefreshCallback(BrowserMode.ActionCallback listener) {
        // The list is created lazily. A listener added twice is kept twice and gets onRefresh
        // twice on each applyState.
        if (listeners == null) {
            listeners = new ArrayList<>();
        }
        listeners.add(listener);
    }

    /**
     * Handler switches, such as the long press into selection in CloudDriveNavigator, go through
     * here.
     */
    public final void applyState(MenuHandler state) {
        // actions is set before the toolbar refresh so the toolbar reads the new state. The FAB
        // shows only while logged in and when the new state has one, and listeners are told last.
        actions = state;
        activity.invalidateOptionsMenu();
        activity.setFabState(activity.isLoggedIn() && state.hasFab());
        if (listeners != null) {
            for (BrowserMode.ActionCallback action : listeners) {
                action.onRefresh();
            }
            return;
        }
    }

    public abstract BrowserMenuHandler createNavigator();

    @Override
    public void onItemLongClick(FileEntry e, FileRowHolder holder) {
        actions.onItemLongClick(e, holder);
    }

    @Override
    public void onItemClick(FileEntry e, FileRowHolder holder, int position) {
        actions.onItemClick(e, holder, position);
    }

    @Override
    public void bindView(FileRowHolder holder, FileEntry entry, int position) {
        BrowserModeDefaults.bindView(this, holder, entry, position);
    }

    @Override
    public boolean addMenuItems(Menu menu) {
        // Reports false until the first load succeeds; after that it returns whatever the current
        // handler reports for this menu.
        return loaded && actions.onCreateMenu(menu);
    }

    @Override
    public CharSequence getStatusText(FileEntry e) {
        return BrowserModeDefaults.getStatusText(this, e);
    }

    @Override
    public boolean hasFab() {
        return loaded && actions.hasFab();
    }

    @Override
    public boolean isRefreshEnabled() {
        return actions.isRefreshEnabled();
    }

    @Override
    public boolean isSelectable(FileEntry e) {
        return actions.canSelect(e);
    }

    @Override
    public boolean isShareable(FileEntry e) {
        // The inverse of canSelect: entries the current handler lets the user select are reported
        // as not shareable, and all others as shareable.
        return !actions.canSelect(e);
    }

    @Override
    public boolean isAvailableOffline(FileEntry e) {
        // Depends only on whether OfflineCache holds the entry's href, not on the current handler.
        return OfflineCache.isCached(e.href);
    }

    @Override
    public int getEmptyIcon() {
        return actions.getEmptyIconRes();
    }

    @Override
    public int getFabIcon() {
        return BrowserModeDefaults.getFabIcon(this);
    }

    @Override
    public String getSubtitle() {
        return BrowserModeDefaults.getSubtitle(this);
    }

    @Override
    public boolean isOpenable(FileEntry e) {
        return true;
    }

    @Override
    public boolean showsDrawerIndicator() {
        return BrowserModeDefaults.showsDrawerIndicator(this);
    }

    @Override
    public int getEmptyMessageId() {
        return actions.getEmptyTextRes();
    }

    @Override
    public int getMoreIcon() {
        return BrowserModeDefaults.getMoreIcon(this);
    }

    @Override
    public boolean isSelectionMode() {
        return actions.isSelectionMode();
    }

    @Override
    public String getPassphrase() {
        return BrowserModeDefaults.getPassphrase(this);
    }

    @Override
    public FileListFragment getPresenter() {
        return loader;
    }

    @SuppressLint("InflateParams")
    public final void showCreateMenu() {
        BottomSheetDialog dialog = new BottomSheetDialog(activity);
        ViewGroup rootView = activity.findViewById(android.R.id.content);
        // Inflated against the content view without attaching it, so the layout params resolve
        // while the dialog owns the view.
        View layout = LayoutInflater.from(activity)
                .inflate(R.layout.bottom_menu_create_new, rootView, false);
        dialog.setContentView(layout);

        dialog.findViewById(R.id.createFolder).setOnClickListener(v -> {
            // The new folder is created under the folder this page currently holds.
            activity.showNewFolderDialog(folder.href);
            dialog.dismiss();
        });
        dialog.findViewById(R.id.uploadFile).setOnClickListener(v -> {
            dialog.dismiss();
            activity.pickFile(activity);
        });
        dialog.findViewById(R.id.uploadPicture).setOnClickListener(v -> {
            dialog.dismiss();
            // takePhoto can throw IOException, and it is rethrown unchecked from inside the click
            // handler.
            try {
                activity.takePhoto(activity);
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        });
        dialog.show();
    }

    public abstract SearchMenuHandler createSearchLocation();

    @Override
    public void clearRefreshCallbacks() {
        // Does nothing when no listener was ever added.
        if (listeners != null) {
            listeners.clear();
        }
    }

    /**
     * Static access to a page's folder. load uses it to read the old name before folder is
     * replaced.
     */
    public static FileEntry folderOf(AbstractBrowserPage page) {
        return page.folder;
    }
}
