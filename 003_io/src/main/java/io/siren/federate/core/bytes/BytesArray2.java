/*
 * Exposes a region of a byte array, held as a Lucene BytesRef, through the ByteView interface, and
 * reads it either by absolute index or in sequence through an inner StreamInput. Every accessor
 * adds the BytesRef offset to the caller's index, so index 0 means the first byte of the region,
 * not of the backing array. Slices and stream inputs share the same backing array, nothing is
 * copied, and there is nothing to release.
 */
package io.siren.federate.core.bytes;

import io.siren.federate.core.memory.ByteView;
import io.siren.federate.core.memory.ManagedBufferManager;
import io.siren.federate.core.util.ByteUtils;

import java.io.EOFException;
import java.io.IOException;

import org.apache.lucene.util.BytesRef;
import org.elasticsearch.common.io.stream.StreamInput;
import org.elasticsearch.common.io.stream.StreamOutput;

/**
 * A ByteView of a bytes array. Can either be backed by a byte array or by a
 * BytesRef.
 */
public class BytesArray2 extends ByteView {
	/**
	 * Never reassigned after construction, so a view's region is fixed for its lifetime; its
	 * offset and length bound every read below.
	 */
	private final BytesRef bytesRef;

	public BytesArray2(BytesRef bytesRef) {
		this.bytesRef = bytesRef;
	}

	/**
	 * Creates a new BytesArray2 containing the given bytes.
	 */
	public BytesArray2(byte[] bytes) {
		// Lucene's BytesRef keeps a reference to the array rather than copying it, so later writes
		// to the array show through this view.
		this.bytesRef = new BytesRef(bytes, 0, bytes.length);
	}

	/**
	 * Creates a new BytesArray2 containing the given bytes (offset and length).
	 */
	public BytesArray2(byte[] bytes, int offset, int length) {
		this.bytesRef = new BytesRef(bytes, offset, length);
	}

	/**
	 * Creates a new BytesArray2 that is empty.
	 */
	public BytesArray2() {
		// The no-argument BytesRef has length 0, so capacity is 0 and the stream input reports end
		// of data on its first read.
		this.bytesRef = new BytesRef();
	}

	public BytesRef getBytesRef() {
		return bytesRef;
	}

	@Override
	public int capacity() {
		return bytesRef.length;
	}

	@Override
	public byte getByte(int index) {
		// Example: with offset 10, getByte(2) reads bytes[12].
		return bytesRef.bytes[bytesRef.offset + index];
	}

	@Override
	public void getBytes(int index, byte[] dst, int dstIndex, int length) {
		// The range is passed to the inherited checkIndex before anything is copied into dst.
		checkIndex(index, length);
		System.arraycopy(bytesRef.bytes, bytesRef.offset + index, dst, dstIndex, length);
	}

	@Override
	public short getShort(int index) {
		int pos = bytesRef.offset + index;
		byte[] data = bytesRef.bytes;
		// Decoding the two bytes at the shifted position is left to ByteUtils; getInt and getLong
		// follow the same pattern with four and eight bytes.
		return ByteUtils.readShort(data, pos);
	}

	@Override
	public int getInt(int index) {
		int pos = bytesRef.offset + index;
		byte[] data = bytesRef.bytes;
		return ByteUtils.readInt(data, pos);
	}

	@Override
	public long getLong(int index) {
		int pos = bytesRef.offset + index;
		byte[] data = bytesRef.bytes;
		return ByteUtils.readLong(data, pos);
	}

	@Override
	public ByteView slice(int from, int length) {
		checkIndex(from, length);
		// The slice points into the same backing array at offset + from, so offsets add up when
		// slicing a slice: offset 4 with slice(3, 5) gives offset 7, length 5.
		return new BytesArray2(bytesRef.bytes, bytesRef.offset + from, length);
	}

	@Override
	public StreamInput streamInput() {
		// Each call returns a fresh reader at position 0, so several readers can walk the same
		// view independently.
		return new BytesArrayStreamInput();
	}

	@Override
	public void release() {
		// nothing to do
	}

	@Override
	public ByteView withManager(ManagedBufferManager bufferManager) {
		// No managed buffer is involved, so the manager is ignored and this same instance is
		// returned.
		return this;
	}

	@Override
	public void writeTo(StreamOutput out) throws IOException {
		if (bytesRef == null) {
			return;
		}
		// Writes only the visible region, not the whole backing array.
		out.write(bytesRef.bytes, bytesRef.offset, bytesRef.length);
	}

	/**
	 * Keeps its own cursor over the enclosing view; every read goes through the outer view's
	 * accessors or its BytesRef, so positions count from the region start.
	 */
	public class BytesArrayStreamInput extends StreamInput {

		private int position = 0;

		@Override
		public int read() throws IOException {
			// Returns -1 at the end of the region and otherwise the byte as an unsigned value from
			// 0 to 255, as InputStream.read requires.
			if (position >= BytesArray2.this.capacity()) {
				return -1;
			}
			return (BytesArray2.this.getByte(position++) & 0xff);
		}

		@Override
		public byte readByte() throws IOException {
			return BytesArray2.this.getByte(position++);
		}

		@Override
		public void readBytes(byte[] b, int offset, int len) throws IOException {
			// The cursor moves only after getBytes returns, so a failed range check leaves the
			// position where it was.
			BytesArray2.this.getBytes(position, b, offset, len);
			position += len;
		}

		@Override
		public short readShort() throws IOException {
			// Reads at the absolute array position and then advances the cursor by the value's
			// width: 2 here, 4 for readInt and 8 for readLong.
			int pos = BytesArray2.this.bytesRef.offset + position;
			byte[] data = BytesArray2.this.bytesRef.bytes;
			short v = ByteUtils.readShort(data, pos);
			position += 2;
			return v;
		}

		@Override
		public int readInt() throws IOException {
			int pos = BytesArray2.this.bytesRef.offset + position;
			byte[] data = BytesArray2.this.bytesRef.bytes;
			int v = ByteUtils.readInt(data, pos);
			position += 4;
			return v;
		}

		@Override
		public long readLong() throws IOException {
			int pos = BytesArray2.this.bytesRef.offset + position;
			byte[] data = BytesArray2.this.bytesRef.bytes;
			long v = ByteUtils.readLong(data, pos);
			position += 8;
			return v;
		}

		@Override
		public long skip(long n) throws IOException {
			// Skips at most what remains: with capacity 10 and position 7, skip(5) moves to 10 and
			// returns 3.
			long skipped = Math.min(n, BytesArray2.this.capacity() - position);
			position += skipped;
			return skipped;
		}

		@Override
		public void reset() throws IOException {
			// Rewinds to the region start; no mark position is kept.
			position = 0;
		}

		@Override
		public void close() throws IOException {
			// nothing to do here...
		}

		@Override
		public int available() throws IOException {
			return BytesArray2.this.capacity() - position;
		}

		/**
		 * Compares the requested length with capacity minus position and puts both numbers in the
		 * EOFException message.
		 */
		@Override
		protected void ensureCanReadBytes(int length) throws EOFException {
			int bytesAvailable = 0;
			try {
				bytesAvailable = available();
			} catch (IOException e) {
				// ignore...
			}

			if (bytesAvailable < length) {
				throw new EOFException("tried to read: " + length + " bytes but only " + bytesAvailable
						+ " are available");
			}
		}

	}
}
