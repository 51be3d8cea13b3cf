package app.filelist;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;

// Restarts the animation whenever it ends; after the first run it starts with a delay.
public class EndDelayListener extends AnimatorListenerAdapter {
    public boolean delayApplied = false;
    public final AnimatorSet animatorSet;

    public EndDelayListener(FileListFragment fileListFragment, AnimatorSet set) {
        animatorSet = set;
    }

    @Override
    public void onAnimationEnd(Animator animation) {
        // The 200 ms delay is set only once, so every restart after the first run waits for it.
        if (!delayApplied) {
            delayApplied = true;
            animatorSet.setStartDelay(200);
        }
        animation.start();
    }
}
