/*
 * Each test builds vectors from the extension types on its own RootAllocator, closed at the end,
 * and checks what comes back. The write helper writes a given number of fields by index through a
 * FieldWriter and asserts the total against getSizeInBytes. toBuffer copies those bytes into an
 * ArrowBuf whose writer index marks their end, so a reader vector or a slice can be built over
 * exactly the written bytes. The plain and run-length families are both driven through the common
 * ValueVector calls: allocate, setValue, setValueCount, filter, transfer and splitNew.
 */
package io.siren.federate.core.io.vector;

import java.io.IOException;

import org.apache.arrow.memory.ArrowBuf;
import org.apache.arrow.memory.BufferAllocator;
import org.apache.arrow.memory.RootAllocator;
import org.apache.arrow.vector.holders.NullableUInt8Holder;
import org.apache.arrow.vector.types.pojo.ArrowType;
import org.apache.arrow.vector.types.pojo.Field;
import org.apache.arrow.vector.types.pojo.FieldType;
import org.elasticsearch.common.bytes.BytesReference;
import org.elasticsearch.common.io.stream.BytesStreamOutput;
import org.elasticsearch.test.ESTestCase;

import io.siren.federate.core.io.exception.VectorTransferredException;

/**
 * The vectors that the data transfer writes and reads back: type lookup, serialization of all or
 * of selected rows, and the ownership rules of transfer and split.
 */
public class VectorFamilyTests extends ESTestCase {

    private static Field field(VectorExtensionType type, boolean nullable) {
        // Only nullability and the extension type vary; the field name is fixed and the field has
        // no children.
        return new Field("f", new FieldType(nullable, type, null), null);
    }

    private static byte[] write(FieldWriter writer, int fields) throws IOException {
        BytesStreamOutput out = new BytesStreamOutput();
        for (int i = 0; i < fields; i++) {
            // Fields are written from index 0 upward, two for the nullable short column and one
            // for the run-length column, as the tests call it.
            writer.writeField(i, true, out);
        }
        byte[] bytes = BytesReference.toBytes(out.bytes());
        assertEquals(writer.getSizeInBytes(true), bytes.length);
        return bytes;
    }

    private static ArrowBuf toBuffer(BufferAllocator allocator, byte[] bytes) {
        ArrowBuf buf = allocator.buffer(bytes.length);
        buf.setBytes(0, bytes);
        // Setting the writer index lets callers slice exactly the written bytes, as the run-length
        // test does with writerIndex().
        buf.writerIndex(bytes.length);
        return buf;
    }

    public void testVectorTypeComesFromTheFederateExtensionTypes() {
        // The plain and the run-length extension types both report the element type they were
        // built with.
        assertEquals(VectorType.INT, VectorType.fromArrowType(new PlainValuesType(VectorType.INT)));
        RunLengthValuesVector runLength = new RunLengthValuesVector(VectorType.LONG);
        assertEquals(VectorType.LONG, VectorType.fromArrowType(runLength));
        // The run-length type survives the id written in front of each transferred column.
        VectorExtensionType read = VectorExtensionType.typeFromId(VectorExtensionType.idOf(runLength), VectorType.LONG);
        assertTrue(read.extensionEquals(runLength));
        // An Arrow type that is not one of the extension types is rejected.
        expectThrows(IllegalArgumentException.class, () -> VectorType.fromArrowType(ArrowType.Utf8.INSTANCE));
        // Building a run-length type for BINARY succeeds; the refusal comes only when a vector is
        // created from it.
        expectThrows(UnsupportedOperationException.class,
            () -> new RunLengthValuesVector(VectorType.BINARY).createVector(field(runLength, false), null));
    }

    public void testNullableShortsReadBackAllRowsOrTheSelectedOnes() throws IOException {
        try (BufferAllocator allocator = new RootAllocator()) {
            Field field = field(new PlainValuesType(VectorType.SHORT), true);
            // 70 rows exceed one 64-bit validity word, so the second word holds six rows.
            int valueCount = 70;
            try (ValueVector vector = new PlainValuesType(VectorType.SHORT).createVector(field, allocator)) {
                assertTrue(vector instanceof NullableShortVector);
                vector.allocateValues(valueCount);
                for (int i = 0; i < valueCount; i++) {
                    // Every fourth row from 0 is null with isSet 0, and each other row holds i -
                    // 35, so the values run from -34 to 34 and include negatives.
                    vector.setValue(i, i % 4 == 0 ? 0 : 1, i - 35);
                }
                vector.setValueCount(valueCount);

                // One UInt8 holder serves every element type; its value field carries the short
                // read back.
                NullableUInt8Holder holder = new NullableUInt8Holder();
                try (ArrowBuf buf = toBuffer(allocator, write(vector.getFieldWriter(), 2));
                     NullableShortVector read = new NullableShortVector(field, allocator, buf, valueCount)) {
                    for (int i = 0; i < valueCount; i++) {
                        read.getValue(i, holder);
                        assertEquals(i % 4 == 0 ? 0 : 1, holder.isSet);
                        if (holder.isSet == 1) {
                            assertEquals(i - 35, holder.value);
                        }
                    }
                }

                // filter(selection, 1, 3) takes the three entries from index 1 of the selection,
                // rows 4, 69 and 2, in that order.
                int[] selection = {9, 4, 69, 2};
                try (ArrowBuf buf = toBuffer(allocator, write(vector.filter(selection, 1, 3), 2));
                     NullableShortVector read = new NullableShortVector(field, allocator, buf, 3)) {
                    read.getValue(0, holder);
                    // Row 4 is a multiple of 4, so it was written as null.
                    assertEquals(0, holder.isSet);
                    read.getValue(1, holder);
                    // Row 69 holds 69 - 35 = 34.
                    assertEquals(34, holder.value);
                    read.getValue(2, holder);
                    // Row 2 holds 2 - 35 = -33.
                    assertEquals(-33, holder.value);
                }
            }
        }
    }

    public void testRunLengthRowsKeepTheirValuesWhenSelected() throws IOException {
        try (BufferAllocator allocator = new RootAllocator()) {
            // Unlike the plain vector, no values are allocated before setValue here.
            ValueVector vector = new RunLengthValuesVector(VectorType.INT).createVector(
                field(new RunLengthValuesVector(VectorType.INT), false), allocator);
            // The runs are 7 three times, 9 twice and 7 twice, so the value 7 forms two separate
            // runs.
            long[] values = {7, 7, 7, 9, 9, 7, 7};
            for (int i = 0; i < values.length; i++) {
                vector.setValue(i, 1, values[i]);
            }
            vector.setValueCount(values.length);
            // Rows 1, 2, 4 and 6 hold 7, 7, 9 and 7, so the selection touches all three runs.
            int[] selection = {1, 2, 4, 6};
            try (ArrowBuf buf = toBuffer(allocator, write(vector.filter(selection, 0, selection.length), 1))) {
                // A column is read from a slice of the packet buffer, exactly as long as its bytes.
                RunLengthIntVector read = new RunLengthIntVector(buf.slice(0, buf.writerIndex()), selection.length);
                NullableUInt8Holder holder = new NullableUInt8Holder();
                for (int i = 0; i < selection.length; i++) {
                    read.getValue(i, holder);
                    assertEquals(values[selection[i]], holder.value);
                }
            }
            // Selecting a row past the last run cannot be written.
            expectThrows(IllegalArgumentException.class, () -> vector.filter(new int[] {3, 7}, 0, 2).getSizeInBytes(true));
        }
    }

    public void testTransferHandsTheValuesOverOnceAndSplitCopiesThem() {
        try (BufferAllocator allocator = new RootAllocator()) {
            Field field = field(new PlainValuesType(VectorType.LONG), false);
            // This vector is left out of try-with-resources and closed by hand once its copy and
            // its transferred vector are closed.
            ValueVector vector = new PlainValuesType(VectorType.LONG).createVector(field, allocator);
            vector.allocateValues(4);
            for (int i = 0; i < 4; i++) {
                vector.setValue(i, 1, 10L * i);
            }
            vector.setValueCount(4);
            NullableUInt8Holder holder = new NullableUInt8Holder();
            // splitNew runs before transfer, while the vector still holds its values; once
            // transfer has handed them over, both calls throw.
            try (ValueVector copy = vector.splitNew(allocator); ValueVector moved = vector.transfer(allocator)) {
                copy.getValue(3, holder);
                // Row 3 holds 10 * 3 = 30 in the independent copy.
                assertEquals(30L, holder.value);
                moved.getValue(2, holder);
                assertEquals(20L, holder.value);
                expectThrows(VectorTransferredException.class, () -> vector.transfer(allocator));
                expectThrows(VectorTransferredException.class, () -> vector.splitNew(allocator));
            }
            // Closing the source after its values were handed over has to succeed, or the test
            // fails here.
            vector.close();
            // A run-length column refuses a second transfer the same way.
            ValueVector runLength = new RunLengthValuesVector(VectorType.LONG).createVector(
                field(new RunLengthValuesVector(VectorType.LONG), false), allocator);
            // One row is enough to give the run-length column a run to hand over.
            runLength.setValue(0, 1, 5L);
            runLength.setValueCount(1);
            runLength.transfer(allocator);
            expectThrows(VectorTransferredException.class, () -> runLength.transfer(allocator));
        }
    }
}
