/*
 * Abstract base that stores a name given at construction and returns it.
 */
package io.siren.federate.core.util;

public abstract class NamedBase {

  private String name;

  protected NamedBase(final String name) {
    this.name = name;
  }

  public String getName() {
    return name;
  }

}
