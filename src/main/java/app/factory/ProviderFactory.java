package app.factory;

import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.ViewModelStoreOwner;

/**
 * Creates a factory for an owner that also provides a store.
 */
public abstract class ProviderFactory {

    /**
     * The owner supplies both the lifecycle and the store the factory uses.
     */
    public static <T extends LifecycleOwner & ViewModelStoreOwner> ProviderFactory create(T t) {
        return new DefaultProviderFactory(t, t.getViewModelStore());
    }
}
