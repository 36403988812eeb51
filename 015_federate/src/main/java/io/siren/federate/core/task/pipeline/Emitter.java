/*
 * Output side of a stage; PipelineBuilder links stages by calling subscribe.
 */
package io.siren.federate.core.task.pipeline;

public interface Emitter<T> {
    void emit(T value);
    void subscribe(ValueConsumer<T> consumer);
}
