package app.preview;

import androidx.viewpager.widget.ViewPager;

import com.melterio.preview.PreviewActivity;

import app.model.FileEntry;

/**
 * Keeps the title and the actions bar in step with the selected page.
 */
public class PreviewPageChangeListener implements ViewPager.j_2 {
    public final PreviewActivity activity;
    public final PreviewPagerAdapter adapter;

    public PreviewPageChangeListener(PreviewActivity activity, PreviewPagerAdapter adapter) {
        this.activity = activity;
        this.adapter = adapter;
    }

    @Override
    public void a(int position, float positionOffset, int positionOffsetPixels) {
    }

    /**
     * The title comes from the adapter, and position also indexes activity.items. Actions are
     * hidden (GONE) for deleted entries and shown otherwise.
     */
    @Override
    public void a(int position) {
        this.activity.setTitle(this.adapter.a(position));
        PreviewActivity previewActivity = this.activity;
        FileEntry fileEntry = previewActivity.items[position];
        int visibility = fileEntry.isDeleted ? 8 : 0;
        previewActivity.actionsView.setVisibility(visibility);
    }

    @Override
    public void b(int state) {
    }
}
