/*
 * Adds one headless framework fragment to an activity, found by a fixed tag. Each of its lifecycle
 * callbacks first calls super and then sends the matching Lifecycle event to the activity's
 * registry. This lets an activity that does not dispatch events itself still drive a
 * LifecycleRegistry. dispatch picks the registry from the owner type, as noted inside it.
 */
package app.lifecycle;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.os.Bundle;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.LifecycleRegistry;
import androidx.lifecycle.LifecycleRegistryOwner;

/**
 * Fragment that forwards the lifecycle events of the activity it is added to.
 */
@SuppressWarnings("deprecation")
public class ReportFragment extends Fragment {

    /**
     * The tag is how injectIfNeeded finds an instance that is already there, so a repeated call
     * does not add a second one.
     */
    private static final String REPORT_FRAGMENT_TAG =
            "androidx.lifecycle.LifecycleDispatcher.report_fragment_tag";

    public static void injectIfNeeded(Activity activity) {
        FragmentManager fragmentManager = activity.getFragmentManager();
        if (fragmentManager.findFragmentByTag(REPORT_FRAGMENT_TAG) == null) {
            fragmentManager.beginTransaction().add(new ReportFragment(), REPORT_FRAGMENT_TAG)
                    .commit();
            // Runs the commit at once instead of later. A call that comes straight after then
            // finds the fragment by its tag.
            fragmentManager.executePendingTransactions();
        }
    }

    @SuppressWarnings("deprecation")
    public final void dispatch(Lifecycle.Event event) {
        Activity activity = getActivity();
        // Deprecated registry owners are checked first. Other owners get the event only if their
        // lifecycle is a LifecycleRegistry; otherwise the event is dropped, as it is when there is
        // no activity.
        if (activity instanceof LifecycleRegistryOwner) {
            ((LifecycleRegistryOwner) activity).getLifecycle().handleLifecycleEvent(event);
            return;
        }

        if (activity instanceof LifecycleOwner) {
            Lifecycle lifecycle = ((LifecycleOwner) activity).getLifecycle();
            if (lifecycle instanceof LifecycleRegistry) {
                ((LifecycleRegistry) lifecycle).handleLifecycleEvent(event);
            }
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // ON_CREATE is sent from onActivityCreated, which the framework calls after the activity's
        // onCreate has finished.
        dispatch(Lifecycle.Event.ON_CREATE);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        dispatch(Lifecycle.Event.ON_DESTROY);
    }

    @Override
    public void onPause() {
        super.onPause();
        dispatch(Lifecycle.Event.ON_PAUSE);
    }

    @Override
    public void onResume() {
        super.onResume();
        dispatch(Lifecycle.Event.ON_RESUME);
    }

    @Override
    public void onStart() {
        super.onStart();
        dispatch(Lifecycle.Event.ON_START);
    }

    @Override
    public void onStop() {
        super.onStop();
        dispatch(Lifecycle.Event.ON_STOP);
    }
}
