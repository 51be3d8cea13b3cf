/*
 * Shared result callback that completes the request through ApiClient and returns that same
 * request.
 */
package app.download;

public final class PassThroughCallback implements ApiClient.ResultCallback {

    public static final PassThroughCallback INSTANCE = new PassThroughCallback();

    private PassThroughCallback() {
    }

    @Override
    public final Object handle(ApiClient.Request request) {

        ApiClient.complete(request);
        return request;
    }

}
