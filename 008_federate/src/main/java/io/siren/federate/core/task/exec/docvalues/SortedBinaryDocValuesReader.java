/*
 * Adapts Elasticsearch SortedBinaryDocValues to DocValuesReader. advanceTo records whether the
 * document has values and how many. nextVarBinary then returns them one per call, or an unset
 * holder when the document is missing.
 */
package io.siren.federate.core.task.exec.docvalues;

import io.siren.federate.core.io.vector.BytesRefHolder;

import java.io.IOException;

import org.elasticsearch.ElasticsearchException;
import org.elasticsearch.index.fielddata.SortedBinaryDocValues;

public class SortedBinaryDocValuesReader implements DocValuesReader {

    private final SortedBinaryDocValues docValues;
    private int valueCount;

    private boolean missing;

    public SortedBinaryDocValuesReader(SortedBinaryDocValues docValues) {
        this.docValues = docValues;
    }

    @Override
    public void advanceTo(int atomicDocId) {
        try {
            if (docValues.advanceExact(atomicDocId)) {
                this.valueCount = docValues.docValueCount();
                this.missing = false;
            }
            else {
                // A missing document reports one value so callers still emit a single null entry;
                // nextVarBinary then never touches the source.
                valueCount = 1;
                this.missing = true;
            }
        }
        catch (IOException e) {
            throw new ElasticsearchException(e);
        }
    }

    @Override
    public boolean isMissing() {
        return missing;
    }

    @Override
    public int docValueCount() {
        return valueCount;
    }

    @Override
    public void nextVarBinary(BytesRefHolder holder) throws IOException {
        if (missing) {
            holder.isSet = 0;
        }
        else {
            // The holder points at the BytesRef returned by the source, with no copy.
            holder.bytes = docValues.nextValue();
            holder.isSet = 1;
        }
    }
}
