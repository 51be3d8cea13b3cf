package app.factory;

import androidx.lifecycle.ViewModelStore;

import app.lifecycle.LifecycleProvider;

/**
 * The factory ProviderFactory.create makes: it keeps the owner and the owner's store.
 */
public class DefaultProviderFactory extends ProviderFactory {

    public final LifecycleProvider owner;
    public final ViewModelStore store;

    public DefaultProviderFactory(LifecycleProvider owner, ViewModelStore store) {
        this.owner = owner;
        this.store = store;
    }
}
