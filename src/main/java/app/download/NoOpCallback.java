/*
 * Shared result callback that releases the request through ApiClient and returns null.
 */
package app.download;

public final class NoOpCallback implements ApiClient.ResultCallback {

    public static final NoOpCallback INSTANCE = new NoOpCallback();

    private NoOpCallback() {
    }

    @Override
    public final Object handle(ApiClient.Request request) {

        ApiClient.release(request);
        return null;
    }
}
