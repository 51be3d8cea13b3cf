package storage;

/**
 * The monitor that key and cipher work synchronizes on.
 */
public final class CryptoLock {

    private CryptoLock() {
    }
}
