package app.factory;

import app.lifecycle.LifecycleProvider;
import androidx.lifecycle.ViewModelStoreOwner;

/**
 * Creates a factory for an owner that also provides a store.
 */
public abstract class ProviderFactory {

    /**
     * The owner supplies both the lifecycle and the store the factory uses.
     */
    public static <T extends LifecycleProvider & ViewModelStoreOwner> ProviderFactory create(T t) {
        return new DefaultProviderFactory(t, t.getViewModelStore());
    }
}
