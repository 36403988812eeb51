/*
 * Semi-join query that matches documents whose indexed terms for a field are among the binary
 * values of the input data. collectTerms gathers the values of the first column of every packet
 * into a BytesRefTermsSet and sorts it. matchingDocs then walks a segment's terms dictionary
 * against that sorted set and unions the postings of each term it finds.
 */
package io.siren.federate.core.index.query;

import io.siren.federate.core.data.DataStore;
import io.siren.federate.core.data.DataId;
import io.siren.federate.core.io.batch.Packet;
import io.siren.federate.core.io.batch.PacketGroup;
import io.siren.federate.core.io.vector.ValueVector;

import java.io.IOException;

import org.apache.arrow.vector.holders.NullableVarBinaryHolder;
import org.apache.lucene.index.LeafReaderContext;
import org.apache.lucene.index.PostingsEnum;
import org.apache.lucene.index.Terms;
import org.apache.lucene.search.DocIdSetIterator;
import org.apache.lucene.search.join.SeekingTermSetTermsEnum;
import org.apache.lucene.util.DocIdSetBuilder;
import org.elasticsearch.index.mapper.MappedFieldType;

public class TermsJoinQuery extends AbstractTermsJoinQuery {

    public TermsJoinQuery(String jobId, DataId inputDataId, DataStore dataStore, MappedFieldType fieldType) {
        super(jobId, inputDataId, dataStore, fieldType);
    }

    @Override
    protected BytesRefTermsSet collectTerms(PacketGroup tuplesInput) {
        // The group's size is the capacity hint given to the set.
        BytesRefTermsSet termsSet = new BytesRefTermsSet(tuplesInput.size());
        for (Packet packet : tuplesInput) {
            // Only the first column of each packet is read.
            ValueVector values = packet.getVector(0);
            ValueVector.ColumnReader reader = values.reader();
            while(reader.hasNext()) {
                NullableVarBinaryHolder holder = reader.next();
                assert holder.isSet == 1;
                termsSet.addBinary(holder);
            }
        }
        termsSet.sort(); // sort for lookups during collection
        return termsSet;
    }

    @Override
    public DocIdSetIterator matchingDocs(BytesRefTermsSet bytesRefTermsSet, LeafReaderContext context) throws IOException {
        // An empty set, or a segment without terms for the field, has no matches, and null is
        // returned for it.
        if (bytesRefTermsSet.isEmpty()) {
            return null;
        }
        final Terms terms = context.reader().terms(fieldType.name());
        if (terms == null) {
            return null;
        }
        // Passing terms lets the builder size itself from the field's statistics.
        DocIdSetBuilder result = new DocIdSetBuilder(context.reader().maxDoc(), terms);
        // The enum uses the sorted ids to visit the set's terms in term order, seeking in the
        // segment dictionary instead of scanning every term.
        SeekingTermSetTermsEnum termsEnum = new SeekingTermSetTermsEnum(terms.iterator(), bytesRefTermsSet.hash,
                bytesRefTermsSet.sortedIds);
        PostingsEnum docs = null;
        while (termsEnum.next() != null) {
            // The previous PostingsEnum is reused, and flag 0 asks for document ids only.
            docs = termsEnum.postings(docs, 0);
            result.add(docs);
        }
        return result.build().iterator();
    }

    @Override
    public String toString(String s) {
        StringBuilder sb = new StringBuilder("TermsJoinQuery");
        sb.append("(");
        sb.append(fieldType.name());
        sb.append(":");
        sb.append("[inputData=").append(inputDataId).append("]");
        sb.append(")");
        return sb.toString();
    }
}
