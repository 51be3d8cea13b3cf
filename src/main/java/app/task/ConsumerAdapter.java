/*
 * Wraps a Task.ResultConsumer as a Task.Function that hands its input to the consumer and then
 * returns null.
 */
package app.task;

public final class ConsumerAdapter implements Task.Function {

    private final Task.ResultConsumer consumer;

    public ConsumerAdapter(Task.ResultConsumer consumer) {
        this.consumer = consumer;
    }

    @Override
    public final Object apply(Object o) {
        consumer.accept(o);
        return null;
    }
}
