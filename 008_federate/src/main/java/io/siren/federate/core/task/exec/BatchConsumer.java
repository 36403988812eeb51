package io.siren.federate.core.task.exec;

/**
 * A pipeline stage that takes the items pushed to it by the stage before it.
 */
public interface BatchConsumer<T> {
    void accept(T t);
}
