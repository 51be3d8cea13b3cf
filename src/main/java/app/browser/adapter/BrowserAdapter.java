/*
 * Turns file entries, group titles or stored search queries into FileRowItem rows held in one
 * array, which each setter replaces whole before the RecyclerView is told to redraw. setItems and
 * reloadRecentSearches always notify; setSections notifies only when entries or titles differ from
 * the rows already shown. Binding splits on the row: a title row gets its text and, for a search,
 * a tap that runs the query again; a file row takes its text, state and clicks from the current
 * BrowserMode. Binding also points the holder's thumbnail callback at the row and hooks the
 * entry's progress, size and warning listeners, so later changes post a rebind on the main thread.
 */
package app.browser.adapter;

import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import app.browser.nav.BrowserMode;
import app.browser.pages.AbstractBrowserPage;
import app.filecache.ThumbnailCache;
import app.filelist.FileListFragment;
import app.model.FileEntry;
import app.task.MainThread;
import app.ui.BaseFileActivity;
import app.ui.FileRowItem;

import it.fastcloud.drive.R;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Objects;
import java.util.Set;

import storage.Preferences;
import ui.browser.actions.SearchMenuHandler;

/**
 * Rows of a file list. View type 0 is a file row, bound through the list's BrowserMode; view
 * type 1 is a title row, for a group header or a recent search.
 */
public class BrowserAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    public final BaseFileActivity activity;
    public final FileListFragment fragment;
    /**
     * Every file row's bind reads this for its description, status, selection and clicks, so it
     * must be set before the first file row is bound; title rows never read it.
     */
    public BrowserMode mode;
    /**
     * Starts as an empty array rather than null, so getItemCount returns 0 before any setter has
     * run.
     */
    public FileRowItem[] rows = new FileRowItem[0];

    public BrowserAdapter(BaseFileActivity activity, FileListFragment fragment) {
        this.activity = activity;
        this.fragment = fragment;
    }

    public boolean isActive() {
        return fragment.isAdded();
    }

    /**
     * The position is the entry's index in the array given to setRows, or its index within its
     * group for setSections. It is not the adapter position.
     */
    public FileRowItem createRow(FileEntry entry, int position) {
        return new FileRowItem(this, entry, null, position);
    }

    public void setRows(FileEntry[] entries) {
        // The new array is filled first and then assigned in one step. setRows does not notify, so
        // a caller using it alone must notify itself, as setItems does.
        FileRowItem[] newRows = new FileRowItem[entries.length];
        for (int i = 0; i < entries.length; i++) {
            newRows[i] = createRow(entries[i], i);
        }
        rows = newRows;
    }

    public void setItems(FileEntry[] entries) {
        setRows(entries);
        notifyDataSetChanged();
    }

    public void setSections(FileListFragment.ItemGroup[] groups) {
        ArrayList<FileRowItem> newRows = new ArrayList<>();
        // Each group adds a header at position -1, then its items numbered from 0. Groups A with
        // two items and B with one give A(-1), a(0), a(1), B(-1), b(0).
        for (FileListFragment.ItemGroup group : groups) {
            newRows.add(new FileRowItem(this, null, group.title, -1));
            for (int i = 0; i < group.items.length; i++) {
                newRows.add(createRow(group.items[i], i));
            }
        }
        FileRowItem[] oldRows = rows;
        rows = newRows.toArray(new FileRowItem[0]);
        // A reload that lists the same entries under the same titles binds no row again, so a row
        // whose bind reloads the list (an ended upload) does not reload it over and over.
        boolean same = oldRows.length == rows.length;
        // Entries are compared by reference, so freshly parsed FileEntry objects for the same
        // files count as different and still trigger a redraw.
        for (int i = 0; same && i < rows.length; i++) {
            same = oldRows[i].entry == rows[i].entry && Objects.equals(oldRows[i].title, rows[i].title);
        }
        if (!same) {
            notifyDataSetChanged();
        }
    }

    /**
     * Lists the stored search queries. Returns false, leaving the rows empty, when there are none.
     */
    public boolean reloadRecentSearches() {
        Set<String> history = Preferences.instance.getStringSet("________________", new HashSet<>());
        FileRowItem[] newRows = new FileRowItem[history.size()];
        int i = 0;
        for (String query : history) {
            // Rows follow the set's iteration order. Each query's index becomes its position,
            // which is never -1, so onBindViewHolder makes every search row tappable.
            newRows[i] = new FileRowItem(this, null, query, i);
            i++;
        }
        rows = newRows;
        notifyDataSetChanged();
        return newRows.length > 0;
    }

    @Override
    public int getItemCount() {
        return rows.length;
    }

    @Override
    public int getItemViewType(int position) {
        // A null entry marks a title row. onCreateViewHolder and onBindViewHolder both rely on
        // this same 1/0 split.
        return rows[position].entry == null ? 1 : 0;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(activity);
        if (viewType == 1) {
            // RecyclerView.ViewHolder is abstract, hence the empty anonymous subclass. Binding
            // later reads this layout's first child as the title TextView.
            return new RecyclerView.ViewHolder(inflater.inflate(R.layout.file_browser_header, parent, false)) {
            };
        }
        return new FileRowHolder(inflater.inflate(R.layout.file_browser_row, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder viewHolder, int position) {
        FileRowItem row = rows[position];
        if (row.entry == null) {
            TextView title = (TextView) ((ViewGroup) viewHolder.itemView).getChildAt(0);
            title.setText(row.title);
            // A title row at position -1 is a group header; the others are recent searches,
            // which run again when tapped.
            viewHolder.itemView.setOnClickListener(row.position == -1 ? null : v -> searchAgain(row.title));
            return;
        }

        FileRowHolder holder = (FileRowHolder) viewHolder;
        FileEntry entry = row.entry;

        holder.name.setText(entry.name);
        CharSequence description = mode.getDescription(entry);
        // When the mode gives no description, the mode's status text fills the line instead.
        holder.details.setText(description != null ? description : mode.getStatusText(entry));
        holder.icon.setImageResource(entry.getIconResId());
        holder.isShared.setVisibility(entry.isShared ? View.VISIBLE : View.GONE);
        holder.hasLink.setVisibility(entry.hasLinks ? View.VISIBLE : View.GONE);
        holder.availableOffline.setVisibility(mode.isAvailableOffline(entry) ? View.VISIBLE : View.GONE);
        // Entries the mode cannot open are drawn at half opacity.
        holder.itemView.setAlpha(mode.isOpenable(entry) ? 1f : 0.5f);

        // The box shows only in selection mode and only for entries the mode can select. Its
        // checked state is always taken from entry.isSelected, so a hidden box still matches the
        // entry.
        holder.selectBox.setVisibility(mode.isSelectionMode() && mode.isSelectable(entry) ? View.VISIBLE : View.GONE);
        holder.selectBox.setChecked(entry.isSelected);

        holder.infoButton.setVisibility(View.VISIBLE);
        holder.infoButton.setImageResource(mode.getMoreIcon());
        holder.infoButton.setOnClickListener(v -> mode.showOptionsDialog(this, entry));
        holder.itemView.setOnClickListener(v -> mode.onItemClick(entry, holder, row.position));
        // Returning true consumes the long press, so the click listener does not also fire.
        holder.itemView.setOnLongClickListener(v -> {
            mode.onItemLongClick(entry, holder);
            return true;
        });

        // The cached thumbnail replaces the icon; a thumbnail loaded later fades in through the
        // holder's callback.
        Bitmap bitmap = ThumbnailCache.bitmaps != null ? ThumbnailCache.bitmaps.get(entry.href) : null;
        // Setting a null bitmap clears any thumbnail left over from a recycled row. The two alphas
        // swap, so exactly one of thumbnail and icon shows.
        holder.thumbnail.setImageBitmap(bitmap);
        holder.thumbnail.setAlpha(bitmap != null ? 1f : 0f);
        holder.icon.setAlpha(bitmap != null ? 0f : 1f);
        // The rebind below compares against this same row reference, so once the holder is rebound
        // to another row, older listeners stop redrawing it.
        holder.callback.row = row;
        ThumbnailCache.listeners.put(entry.href, holder.callback);

        // Progress, size and warning changes rebind the row while it still shows this entry.
        Runnable rebind = () -> MainThread.post(() -> {
            // NO_POSITION means the holder is no longer attached to a row. Posting moves
            // notifyItemChanged onto the main thread, whatever thread the entry's listener fires
            // on.
            int current = holder.getAdapterPosition();
            if (holder.callback.row == row && current != RecyclerView.NO_POSITION) {
                notifyItemChanged(current);
            }
        });
        // These assignments replace any listeners an earlier bind set on the same entry, so only
        // the latest holder's rebind runs for it.
        entry.positionListener = p -> rebind.run();
        entry.sizeListener = s -> rebind.run();
        entry.warningListener = w -> rebind.run();

        // This runs after every default above, so anything the mode sets here wins over those
        // defaults.
        mode.bindView(holder, entry, entry.position);
    }

    /**
     * Only a page whose actions are a SearchMenuHandler with a search view can run the query
     * again; for any other mode the tap does nothing.
     */
    private void searchAgain(String query) {
        if (mode instanceof AbstractBrowserPage
                && ((AbstractBrowserPage) mode).actions instanceof SearchMenuHandler) {
            SearchMenuHandler search = (SearchMenuHandler) ((AbstractBrowserPage) mode).actions;
            if (search.searchView != null) {
                search.searchView.setQuery(query, true);
            }
        }
    }
}
