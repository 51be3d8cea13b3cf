package app.preview;

import android.net.Uri;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;

import m0.j_2;
import m0.r_2;

import app.model.FileEntry;

/**
 * Pager over the file entries. fragments has one slot per item, sized at construction.
 */
public class PreviewPagerAdapter extends r_2 {
    public Fragment[] fragments;
    public ArrayList<FileEntry> items;

    public PreviewPagerAdapter(j_2 fm, ArrayList<FileEntry> items) {
        super(fm, 1);
        this.items = items;
        this.fragments = new Fragment[items.size()];
    }

    /**
     * Titles are the entry names with URI escapes decoded.
     */
    @Override
    public CharSequence a(int index) {
        return Uri.decode(this.items.get(index).name);
    }

    @Override
    public int a(Object object) {
        return -2;
    }

    @Override
    public int a() {
        return this.items.size();
    }
}
