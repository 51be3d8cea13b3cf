/*
 * Turns a Task.ResultConsumer into a Task.Function: apply passes the incoming value to the
 * consumer, then yields null.
 */
package app.task;

public final class ConsumerFunction implements Task.Function {

    private final Task.ResultConsumer consumer;

    public ConsumerFunction(Task.ResultConsumer consumer) {
        this.consumer = consumer;
    }

    @Override
    public final Object apply(Object o) {
        consumer.accept(o);
        return null;
    }
}
