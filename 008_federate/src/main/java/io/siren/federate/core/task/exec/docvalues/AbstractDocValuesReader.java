/*
 * Base for per-document readers; each subclass's advanceTo must set valueCount above zero before
 * docValueCount is called.
 */
package io.siren.federate.core.task.exec.docvalues;

import io.siren.federate.core.io.vector.ValueAccessor;

public abstract class AbstractDocValuesReader implements ValueAccessor {

    protected int valueCount;

    abstract public void advanceTo(int atomicDocId);

    abstract public boolean isMissing();

    public int docValueCount() {
        assert valueCount > 0;
        return valueCount;
    }

}
