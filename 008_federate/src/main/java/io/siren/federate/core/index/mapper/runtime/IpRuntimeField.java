/*
 * Defines the _siren_ip runtime field, which exposes a staged column of 16-byte IP point encodings
 * as an ip field. createFieldTypes builds an IpFieldType. Its per-segment script factory loads the
 * staged bytes, and StagedIpScript decodes each value to address text before emitting it.
 * IpFieldType backs display, formatting, field data and the exists, term, range and CIDR queries
 * with that script, encoding query terms and bounds with InetAddressPoint.encode.
 */
package io.siren.federate.core.index.mapper.runtime;

import io.siren.federate.core.staging.DataStore;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.time.ZoneId;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Stream;

import org.apache.lucene.document.InetAddressPoint;
import org.apache.lucene.index.LeafReaderContext;
import org.apache.lucene.search.Query;
import org.apache.lucene.util.BytesRef;
import org.elasticsearch.common.io.stream.NamedWriteableRegistry;
import org.elasticsearch.common.lucene.BytesRefs;
import org.elasticsearch.common.network.InetAddresses;
import org.elasticsearch.common.network.NetworkAddress;
import org.elasticsearch.common.time.DateMathParser;
import org.elasticsearch.index.fielddata.FieldDataContext;
import org.elasticsearch.index.fielddata.IpScriptFieldData;
import org.elasticsearch.index.mapper.AbstractScriptFieldType;
import org.elasticsearch.index.mapper.IpFieldMapper;
import org.elasticsearch.index.mapper.MappedFieldType;
import org.elasticsearch.index.mapper.OnScriptError;
import org.elasticsearch.index.query.SearchExecutionContext;
import org.elasticsearch.script.IpFieldScript;
import org.elasticsearch.script.Script;
import org.elasticsearch.script.field.IpDocValuesField;
import org.elasticsearch.search.DocValueFormat;
import org.elasticsearch.search.lookup.SearchLookup;
import org.elasticsearch.search.runtime.IpScriptFieldExistsQuery;
import org.elasticsearch.search.runtime.IpScriptFieldRangeQuery;
import org.elasticsearch.search.runtime.IpScriptFieldTermQuery;

/**
 * An IP runtime field (_siren_ip) over the data a join staged: the staged column holds the
 * addresses in their 16-byte point encoding.
 */
public class IpRuntimeField extends StagedRuntimeField {

    static final String TYPE = "_siren_ip";

    public IpRuntimeField(DataStore dataStore, NamedWriteableRegistry namedWriteableRegistry, String name) {
        super(TYPE, dataStore, namedWriteableRegistry, name);
    }

    @Override
    protected Stream<MappedFieldType> createFieldTypes(String name) {
        return Stream.of(ipFieldType(this, name, name));
    }

    /**
     * An IP field type whose values are those of the staged column.
     */
    static MappedFieldType ipFieldType(StagedRuntimeField field, String name, String column) {
        final IpFieldScript.Factory factory = new IpFieldScript.Factory() {
            @Override
            public IpFieldScript.LeafFactory newFactory(String fieldName, Map<String, Object> params, SearchLookup lookup,
                                                        OnScriptError onScriptError) {
                // Unlike the numeric fields, this passes true as the last loadValues argument.
                return context -> new StagedIpScript(fieldName, params, lookup, onScriptError, context, field.loadValues(context, column, true));
            }
        };
        return new IpFieldType(name, lookup -> factory.newFactory(name, Map.of(), lookup, OnScriptError.FAIL), field.script(column), field.meta());
    }

    private static class StagedIpScript extends IpFieldScript {
        private final Map<Integer, List<Object>> values;
        private int doc;

        StagedIpScript(String fieldName, Map<String, Object> params, SearchLookup lookup, OnScriptError onScriptError,
                       LeafReaderContext context, Map<Integer, List<Object>> values) {
            super(fieldName, params, lookup, onScriptError, context);
            this.values = values;
        }

        @Override
        public void setDocument(int docId) {
            super.setDocument(docId);
            this.doc = docId;
        }

        @Override
        public void execute() {
            for (Object value : valuesOf(values, doc)) {
                BytesRef bytes = (BytesRef) value;
                emit(NetworkAddress.format(InetAddressPoint.decode(BytesRef.deepCopyOf(bytes).bytes)));
            }
        }
    }

    private static class IpFieldType extends AbstractScriptFieldType<IpFieldScript.LeafFactory> {

        IpFieldType(String name, Function<SearchLookup, IpFieldScript.LeafFactory> factory, Script script, Map<String, String> meta) {
            super(name, factory, script, false, meta);
        }

        @Override
        public String typeName() {
            // Reports the standard ip type name.
            return IpFieldMapper.CONTENT_TYPE;
        }

        @Override
        public Object valueForDisplay(Object value) {
            // A displayed value is the encoded bytes formatted as address text; null stays null.
            return value == null ? null : DocValueFormat.IP.format((BytesRef) value);
        }

        @Override
        public DocValueFormat docValueFormat(String format, ZoneId timeZone) {
            // IP values accept neither a custom format nor a time zone.
            checkNoFormat(format);
            checkNoTimeZone(timeZone);
            return DocValueFormat.IP;
        }

        @Override
        public IpScriptFieldData.Builder fielddataBuilder(FieldDataContext fieldDataContext) {
            return new IpScriptFieldData.Builder(name(), leafFactory(fieldDataContext.lookupSupplier().get()), IpDocValuesField::new);
        }

        @Override
        public Query existsQuery(SearchExecutionContext context) {
            applyScriptContext(context);
            return new IpScriptFieldExistsQuery(script, leafFactory(context), name());
        }

        @Override
        public Query rangeQuery(Object lowerTerm, Object upperTerm, boolean includeLower, boolean includeUpper, ZoneId timeZone,
                                DateMathParser parser, SearchExecutionContext context) {
            applyScriptContext(context);
            // The mapper's rangeQuery parses the bounds and handles exclusivity, then passes
            // InetAddress limits to the lambda, which encodes them as 16-byte points.
            return IpFieldMapper.IpFieldType.rangeQuery(lowerTerm, upperTerm, includeLower, includeUpper,
                    (lower, upper) -> new IpScriptFieldRangeQuery(script, leafFactory(context), name(),
                            new BytesRef(InetAddressPoint.encode(lower)), new BytesRef(InetAddressPoint.encode(upper))));
        }

        @Override
        public Query termQuery(Object value, SearchExecutionContext context) {
            applyScriptContext(context);
            if (value instanceof InetAddress == false && BytesRefs.toString(value).contains("/")) {
                return cidrQuery(BytesRefs.toString(value), context);
            }
            // An InetAddress is used as is; any other value is parsed from its string form.
            final InetAddress address = value instanceof InetAddress inetAddress ? inetAddress
                    : InetAddresses.forString(BytesRefs.toString(value));
            return new IpScriptFieldTermQuery(script, leafFactory(context), name(), new BytesRef(InetAddressPoint.encode(address)));
        }

        private Query cidrQuery(String term, SearchExecutionContext context) {
            // Yields the address and the prefix length in bits.
            final var cidr = InetAddresses.parseCidr(term);
            final byte[] lower = cidr.v1().getAddress();
            final byte[] upper = cidr.v1().getAddress();
            for (int i = cidr.v2(); i < 8 * lower.length; i++) {
                // Bit i lies in byte i >> 3, counted from the most significant bit, so i = 16
                // gives byte 2 with mask 0x80.
                int m = 1 << (7 - (i & 7));
                lower[i >> 3] &= ~m;
                upper[i >> 3] |= m;
            }
            try {
                return new IpScriptFieldRangeQuery(script, leafFactory(context), name(),
                        new BytesRef(InetAddressPoint.encode(InetAddress.getByAddress(lower))),
                        new BytesRef(InetAddressPoint.encode(InetAddress.getByAddress(upper))));
            } catch (UnknownHostException e) {
                // getByAddress throws only for an illegal array length; the checked exception is
                // rethrown as IllegalArgumentException.
                throw new IllegalArgumentException(e);
            }
        }
    }
}
