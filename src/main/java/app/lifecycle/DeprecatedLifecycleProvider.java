package app.lifecycle;

import androidx.lifecycle.LifecycleRegistry;

@SuppressWarnings("deprecation")
@Deprecated
public interface DeprecatedLifecycleProvider extends LifecycleProvider {
    /**
     * Narrows the return type so callers get a LifecycleRegistry without casting.
     */
    @Override
    LifecycleRegistry getLifecycle();
}
