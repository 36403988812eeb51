/*
 * Base task: execute runs doExecute and then always runs the onComplete hook, even when doExecute
 * throws, and returns the report; call lets a task be submitted as a Callable.
 */
package io.siren.federate.core.task;

import java.util.concurrent.Callable;

/**
 * Base class for task implementations.
 */
public abstract class Task2<E extends TaskReport> implements Callable {

  protected final E report;

  public Task2(E report) {
    this.report = report;
  }

  public E execute() throws Exception {
    try {
      doExecute();
      return this.report;
    } finally {
      onComplete();
    }
  }

  protected abstract void doExecute();

  protected void onComplete() {

  }

  @Override
  public Object call() throws Exception {
    return execute();
  }

}
