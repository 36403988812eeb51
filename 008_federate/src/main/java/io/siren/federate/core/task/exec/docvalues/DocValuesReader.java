/*
 * Positions on a document with advanceTo, then reports through isMissing and docValueCount what
 * that document holds.
 */
package io.siren.federate.core.task.exec.docvalues;

import io.siren.federate.core.io.vector.IterableValueProducer;

public interface DocValuesReader extends IterableValueProducer {

    public void advanceTo(int atomicDocId);
    
    public boolean isMissing();

    public int docValueCount();
}
