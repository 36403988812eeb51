/*
 * Callback that takes one value pushed by an upstream component.
 */
package io.siren.federate.core.h.task;

public interface Receiver<T> {
	void receive(T value);
}
