/*
 * Adapts a Task.Action into a Task.Function: apply ignores its input, runs the action, and always
 * yields null as the result.
 */
package app.task;

import java.io.FileNotFoundException;

import org.json.JSONException;

public final class ActionFunction implements Task.Function {

    private final Task.Action action;

    public ActionFunction(Task.Action action) {
        this.action = action;
    }

    @Override
    public final Object apply(Object o) throws FileNotFoundException, JSONException {
        action.run();
        return null;
    }
}
