/*
 * Runs a chain of steps, each task holding a function, its input, its result and one successor. A
 * task executes as soon as create or a then-method builds it, on the main thread or in the
 * background according to its flag. A finished task hands its result to the successor as param and
 * runs it. With no successor yet it sets done, so a later then or thenRun starts the successor at
 * once. Failures go to the task's error handler or are rethrown wrapped.
 */
package app.task;

import android.os.Looper;

import java.io.FileNotFoundException;

import org.json.JSONException;

public class Task<Param, Result> {

    public interface ResultConsumer<Param> {
        void accept(Param t);
    }

    public interface Action {
        void run() throws FileNotFoundException, JSONException;
    }

    public interface ErrorHandler {
        void onError(Exception ex);
    }

    public interface Function<Param, Result> {
        Result apply(Param t) throws FileNotFoundException, InterruptedException, JSONException;
    }

    public interface ResultSupplier<Result> {
        Result get() throws FileNotFoundException, InterruptedException, JSONException;
    }

    public Function<Param, Result> function;
    public ErrorHandler errorHandler;
    /**
     * Each then or thenRun replaces next, so only the last attached successor runs.
     */
    public Task next;
    public Result result;
    public Param param;
    public boolean done;
    public boolean background;

    public static <R> Task<Void, R> fromCallable(ResultSupplier<R> action) {
        return Task.create(action, null, false);
    }

    public static <P, R> Task<P, R> create(ResultSupplier<R> supplier, ErrorHandler errorHandler, boolean background) {
        Task<P, R> task = new Task<>();
        task.function = new SupplierFunction(supplier);
        task.errorHandler = errorHandler;
        task.background = background;
        // Runs during creation, so the first task's param is always null.
        task.execute();

        return task;
    }

    public final void execute() {
        Runnable toExecute = () -> {
            try {
                result = function.apply(param);
            } catch (Exception ex) {
                // Without a handler the exception leaves the runnable before done is set or next
                // runs; after a handled one the chain continues with the old result.
                if (errorHandler == null) {
                    throw new RuntimeException(ex);
                } else {
                    errorHandler.onError(ex);
                }
            }

            // done is set only when no successor exists yet; otherwise the successor runs with
            // this result. then and thenRun attach a successor under the same lock, so one added
            // from another thread meanwhile either is seen here or finds done set.
            synchronized (this) {
                if (next == null) {
                    done = true;
                } else {
                    next.param = result;
                    next.execute();
                }
            }
        };

        // Runs inline when the thread already fits. For example, background=true on the main
        // thread gives true != true, which is false, so the step goes to runBackground.
        boolean canBeExecutedNow = background != isMainThread();
        if (canBeExecutedNow) {
            toExecute.run();
        } else {
            if (background) {
                MainThread.runBackground(toExecute);
            } else {
                MainThread.post(toExecute);
            }
        }
    }

    public void onResult(ResultConsumer<Result> consumer) {
        then(new ConsumerAdapter(consumer), null);
    }

    public synchronized <Result2> Task<Result, Result2> thenRun(Action action) {
        VoidFunction function = new VoidFunction(action);
        // Unlike then, background stays false here, so the action runs on the main thread.
        next = new Task<>();
        next.function = function;
        next.errorHandler = null;
        if (done) {
            next.param = result;
            next.execute();
        }

        return next;
    }

    public synchronized <Result2> Task<Result, Result2> then(Function<Result, Result2> function, ErrorHandler errorHandler) {
        next = new Task<>();
        next.function = function;
        next.errorHandler = errorHandler;
        next.background = true;
        if (done) {
            next.param = result;
            next.execute();
        }

        return next;
    }

    public <Result2> Task<Result, Result2> thenRunSilently(Action action) {
        return then(new ActionFunction(action), null);
    }

    public <Result2> Task<Result, Result2> thenAccept(ResultConsumer<Result> consumer) {
        return then(new ConsumerFunction(consumer), null);
    }

    private boolean isMainThread() {
        // myLooper is null on threads without a Looper, which therefore count as background.
        return (Looper.getMainLooper() == Looper.myLooper());
    }
}
