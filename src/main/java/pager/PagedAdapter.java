/*
 * Base contract for a pager's data source: subclasses supply the count, titles and item lifecycle
 * callbacks, and notifyDataSetChanged tells both a single directly held observer and any observers
 * registered on the shared observable.
 */
package pager;

import android.database.DataSetObservable;
import android.database.DataSetObserver;
import android.os.Parcelable;
import android.view.View;
import android.view.ViewGroup;

public abstract class PagedAdapter {

    public abstract void startUpdate(ViewGroup parent);

    public abstract void destroyItem(ViewGroup container, int position, Object object);

    public abstract void setPrimaryItem(ViewGroup container, int position, Object object);

    public abstract void finishUpdate(ViewGroup container);

    public abstract boolean isViewFromObject(View view, Object object);

    public abstract void restoreState(Parcelable state, ClassLoader loader);

    public abstract int getCount();

    public abstract int getItemPosition(Object object);

    public abstract CharSequence getPageTitle(int position);

    /**
     * Defaults to 1.f; subclasses may override it.
     */
    public float getPageWidth() {
        return 1.f;
    }

    public final DataSetObservable dataSetObservable = new DataSetObservable();
    /**
     * A single slot, guarded by the instance lock; setting it replaces any previous observer.
     */
    public DataSetObserver dataSetObserver;

    public void notifyDataSetChanged() {
        synchronized (this) {
            if (dataSetObserver != null) {
                dataSetObserver.onChanged();
            }
        }
        // Registered observers are notified after the single observer, outside the lock.
        dataSetObservable.notifyChanged();
    }

    public void setDataSetObserver(DataSetObserver observer) {
        synchronized (this) {
            dataSetObserver = observer;
        }
    }
}
