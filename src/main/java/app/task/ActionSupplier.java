/*
 * Adapts a Task.Action into a Task.ResultSupplier, so get runs the action and always returns null,
 * letting a void action start a chain.
 */
package app.task;

import java.io.FileNotFoundException;

import org.json.JSONException;

public final class ActionSupplier implements Task.ResultSupplier {

    private final Task.Action action;

    public ActionSupplier(Task.Action action) {
        this.action = action;
    }

    @Override
    public final Object get() throws FileNotFoundException, JSONException {
        action.run();
        return null;
    }
}
