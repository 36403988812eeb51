package io.siren.federate.core.util;

/**
 * Base class for an element that carries a name.
 */
public abstract class NamedElement {

  private String name;

  protected NamedElement(String name) {
    this.name = name;
  }

  public String getName() {
    return name;
  }
}
