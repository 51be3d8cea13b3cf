/*
 * Makes a Task.Action usable as a Task.Function for thenRun: apply discards the previous result,
 * runs the action and returns null.
 */
package app.task;

import java.io.FileNotFoundException;

import org.json.JSONException;

public final class VoidFunction implements Task.Function {

    private final Task.Action action;

    public VoidFunction(Task.Action action) {
        this.action = action;
    }

    @Override
    public final Object apply(Object o) throws FileNotFoundException, JSONException {
        action.run();
        return null;
    }
}
