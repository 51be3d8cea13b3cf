package app.preview;

import android.view.View;

import androidx.viewpager.widget.ViewPager;

import com.melterio.preview.PreviewActivity;

/**
 * Keeps the title and the actions bar in step with the selected page.
 */
public class PreviewPageChangeListener implements ViewPager.OnPageChangeListener {
    public final PreviewActivity activity;
    public final PreviewPagerAdapter adapter;

    public PreviewPageChangeListener(PreviewActivity activity, PreviewPagerAdapter adapter) {
        this.activity = activity;
        this.adapter = adapter;
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    /**
     * The title comes from the adapter, and position also indexes activity.files. Actions are
     * hidden (GONE) for deleted entries and shown otherwise.
     */
    @Override
    public void onPageSelected(int position) {
        this.activity.setTitle(this.adapter.getPageTitle(position));
        this.activity.bottomBar.setVisibility(this.activity.files[position].isDeleted ? View.GONE : View.VISIBLE);
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }
}
