/*
 * Holds a changeable column label for vectors read through cursor type C; subclasses supply the
 * value count, iteration and random access.
 */
package io.siren.federate.core.schema.convert;

import io.siren.federate.core.vector.read.CursorBase;

/**
 * A named vector
 *
 */
public abstract class AbstractNamedVector<C extends CursorBase> implements ValueVector<C> {
  private String label;

  public AbstractNamedVector(String label) {
    this.label = label;
  }

  public void setLabel(String label) {
    this.label = label;
  }

  @Override
  public String getLabel() {
    return label;
  }
}
