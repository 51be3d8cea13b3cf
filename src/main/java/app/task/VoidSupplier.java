/*
 * Adapts a Task.Action into a Task.ResultSupplier whose get runs the action and returns null,
 * passing its exceptions on unchanged.
 */
package app.task;

import java.io.FileNotFoundException;

import org.json.JSONException;

public final class VoidSupplier implements Task.ResultSupplier {

    private final Task.Action action;

    public VoidSupplier(Task.Action action) {
        this.action = action;
    }

    @Override
    public final Object get() throws FileNotFoundException, JSONException {
        action.run();
        return null;
    }
}
