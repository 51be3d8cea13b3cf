/*
 * Runnable that executes an ApiClient task by casting it to ToastQueue.QueuedTask; any other task
 * type throws ClassCastException.
 */
package app.download;

import app.toast.ToastQueue;

public final class TaskRunner implements Runnable {

    private final ApiClient.Task task;


    public TaskRunner(ApiClient.Task task) {

        this.task = task;
    }

    @Override
    public final void run() {
        ((ToastQueue.QueuedTask) task).execute();
    }
}
