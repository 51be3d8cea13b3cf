/*
 * Wraps a Task.ResultSupplier as a Task.Function that ignores its input and returns the supplier's
 * value, so Task.create can start a chain from a supplier.
 */
package app.task;

import java.io.FileNotFoundException;

import org.json.JSONException;

public final class SupplierFunction implements Task.Function {

    private final Task.ResultSupplier supplier;

    public SupplierFunction(Task.ResultSupplier supplier) {
        this.supplier = supplier;
    }

    @Override
    public final Object apply(Object o) throws FileNotFoundException, InterruptedException, JSONException {
        return supplier.get();
    }
}
