/*
 * A single row of field values that can be written into and read out of per-field holders, with
 * indexed access to those holders and their count.
 */
package io.siren.federate.core.io.tuple;

import io.siren.federate.core.io.vector.ValueHolderWriter;
import io.siren.federate.core.io.vector.VectorAccessor;

import org.apache.arrow.vector.holders.ValueHolder;

public interface Tuple extends ValueHolderWriter, VectorAccessor {


  ValueHolder getHolder(int index);

  int size();
}
