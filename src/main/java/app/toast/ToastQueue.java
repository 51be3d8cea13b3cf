package app.toast;

/**
 * Work queued to run after a toast; TaskRunner runs one.
 */
public final class ToastQueue {

    public interface QueuedTask {
        void execute();
    }

    private ToastQueue() {
    }
}
