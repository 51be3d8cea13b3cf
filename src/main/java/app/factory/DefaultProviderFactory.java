package app.factory;

import androidx.lifecycle.ViewModelStore;

import androidx.lifecycle.LifecycleOwner;

/**
 * The factory ProviderFactory.create makes: it keeps the owner and the owner's store.
 */
public class DefaultProviderFactory extends ProviderFactory {

    public final LifecycleOwner owner;
    public final ViewModelStore store;

    public DefaultProviderFactory(LifecycleOwner owner, ViewModelStore store) {
        this.owner = owner;
        this.store = store;
    }
}
