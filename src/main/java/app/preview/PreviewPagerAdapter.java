/*
 * Supplies a ViewPager with one PreviewFragment per file entry, creating each on first request,
 * and titles each page with the URI-decoded entry name.
 */
package app.preview;

import android.net.Uri;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import java.util.ArrayList;

import app.model.FileEntry;

/**
 * Pager over the file entries. fragments has one slot per item, sized at construction, and keeps
 * each page's PreviewFragment once made.
 */
public class PreviewPagerAdapter extends FragmentStatePagerAdapter {
    public Fragment[] fragments;
    public ArrayList<FileEntry> items;

    public PreviewPagerAdapter(FragmentManager fm, ArrayList<FileEntry> items) {
        // Only the visible page reaches the resumed state, while neighbouring pages stay at most
        // started.
        super(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
        this.items = items;
        // getItem indexes this array, so items must not grow after construction.
        this.fragments = new Fragment[items.size()];
    }

    @Override
    public Fragment getItem(int index) {
        if (fragments[index] == null) {
            PreviewFragment fragment = new PreviewFragment();
            fragment.fileItem = items.get(index);
            fragments[index] = fragment;
        }
        return fragments[index];
    }

    @Override
    public CharSequence getPageTitle(int index) {
        return Uri.decode(this.items.get(index).name);
    }

    @Override
    public int getItemPosition(Object object) {
        // Reporting POSITION_NONE makes the pager rebuild every page whenever notifyDataSetChanged
        // is called.
        return POSITION_NONE;
    }

    @Override
    public int getCount() {
        return this.items.size();
    }
}
