/*
 * Shows a search request's progress and outcome in a FileListFragment. onDone clears the shown
 * sections, hides the empty view and starts the search animation. onSuccess and onError return
 * early when the request is cancelled; otherwise they hide the animation and, after 100 ms
 * matching the fade in setSearchAnimationVisible, pass the entries or null to the ResultCallback.
 * The fragment then gets one results section, its empty state, the offline message or a toast.
 */
package app.filelist;

import logging.FileLogger;

import app.download.ApiClient;
import app.model.FileEntry;
import app.search.SearchResult;
import app.task.MainThread;
import app.toast.CustomToast;
import app.toast.PasscodeBaseActivity;

import it.fastcloud.drive.R;

public class SearchCallback extends ApiClient.Callback {
    public final FileListFragment fragment;
    public final ApiClient.UploadTask request;
    public final FileListFragment.ResultCallback callback;

    public SearchCallback(FileListFragment fragment, PasscodeBaseActivity activity, ApiClient.UploadTask request, FileListFragment.ResultCallback callback) {
        super(activity);
        this.fragment = fragment;
        this.request = request;
        this.callback = callback;
    }

    @Override
    public void onSuccess(Object result) {
        SearchResult searchResult = (SearchResult) result;
        // Checked here and again inside the delayed task, since the request can be cancelled
        // during the 100 ms wait.
        if (request.cancelled) {
            return;
        }
        fragment.setSearchAnimationVisible(false);
        Runnable task = () -> {
            if (request.cancelled) {
                return;
            }
            FileEntry[] entries = searchResult.entries;
            callback.onResult(entries);
            if (entries.length == 0) {
                fragment.showEmptyState();
            } else {
                fragment.hideEmptyView();
                FileListFragment.ItemGroup group = new FileListFragment.ItemGroup(fragment.activity.getString(R.string.searchResults), entries);
                // All hits go into a single section titled with the searchResults string.
                fragment.adapter.setSections(new FileListFragment.ItemGroup[]{group});
            }
        };
        MainThread.handler.postDelayed(task, 100);
    }

    @Override
    public void onDone() {
        // A starting search clears the results and shows the search animation.
        fragment.adapter.setSections(new FileListFragment.ItemGroup[0]);
        fragment.hideEmptyView();
        fragment.setSearchAnimationVisible(true);
    }

    @Override
    public void onError(Exception error) {
        if (request.cancelled) {
            return;
        }

        Runnable task = () -> {
            callback.onResult(null);
            fragment.setSearchAnimationVisible(false);
            if (error instanceof ApiClient.ConnectivityException) {
                FileListFragment.showNoConnectivity(fragment);
            } else {
                FileLogger.log(FileListFragment.TAG, error.getLocalizedMessage());
                CustomToast.create(fragment.activity, error.getLocalizedMessage()).show();
            }
        };
        MainThread.handler.postDelayed(task, 100);
    }
}
