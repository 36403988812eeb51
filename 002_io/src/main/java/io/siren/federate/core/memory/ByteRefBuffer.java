/*
 * Exposes a Lucene BytesRef as a ByteView, where every index is relative to the reference's
 * offset, so index 0 is the view's first byte and not the backing array's. Multi-byte reads hand
 * the absolute array position to ByteReader. Slices share the backing array with a composed
 * offset. The inner stream keeps its own cursor over the same bytes, reading through the outer
 * getters or through ByteReader. Release and manager transfer do nothing, so the bytes stay owned
 * by whoever holds the array.
 */
package io.siren.federate.core.memory;

import java.io.EOFException;
import java.io.IOException;

import org.apache.lucene.util.BytesRef;
import org.elasticsearch.common.io.stream.StreamInput;
import org.elasticsearch.common.io.stream.StreamOutput;

import io.siren.federate.core.util.ByteReader;

/**
 * A basic byte buffer for Lucene's {@link BytesRef}.
 */
public class ByteRefBuffer extends ByteView {

	/**
	 * All reads add ref.offset to the caller's index; length bounds the view.
	 */
	private final BytesRef ref;

	/**
	 * Wraps the given reference as is, so its offset and length define this view.
	 */
	public ByteRefBuffer(BytesRef bytesRef) {
		this.ref = bytesRef;
	}

	/**
	 * Covers the whole array; a 10-byte array gives capacity 10.
	 */
	public ByteRefBuffer(byte[] bytes) {
		this.ref = new BytesRef(bytes, 0, bytes.length);
	}

	/**
	 * Views part of an array; with offset 4 and length 3, getByte(0) reads bytes[4].
	 */
	public ByteRefBuffer(byte[] bytes, int offset, int length) {
		this.ref = new BytesRef(bytes, offset, length);
	}

	/**
	 * Starts from an empty BytesRef, so capacity is 0.
	 */
	public ByteRefBuffer() {
		this.ref = new BytesRef();
	}

	public BytesRef getBytesRef() {
		return this.ref;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see io.siren.federate.core.memory.ByteView#capacity()
	 */
	@Override
	public int capacity() {
		// Capacity is the view's length, not the backing array's size.
		return this.ref.length;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see io.siren.federate.core.memory.ByteView#getByte(int)
	 */
	@Override
	public byte getByte(int index) {
		// Maps a view index to an array index; with offset 4, index 2 reads bytes[6].
		return this.ref.bytes[this.ref.offset + index];
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see io.siren.federate.core.memory.ByteView#getBytes(int, byte[], int, int)
	 */
	@Override
	public void getBytes(int index, byte[] dst, int dstIndex, int length) {
		// The range is validated through the inherited checkIndex before the copy starts at
		// ref.offset + index.
		checkIndex(index, length);
		System.arraycopy(this.ref.bytes, this.ref.offset + index, dst, dstIndex, length);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see io.siren.federate.core.memory.ByteView#getShort(int)
	 */
	@Override
	public short getShort(int index) {
		int offset = this.ref.offset + index;
		byte[] bytes = this.ref.bytes;
		// ByteReader decodes from the absolute array position, so the byte order is whatever
		// ByteReader uses.
		return ByteReader.readShort(bytes, offset);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see io.siren.federate.core.memory.ByteView#getInt(int)
	 */
	@Override
	public int getInt(int index) {
		// Use this view's offset only.
		int offset = this.ref.offset + index;
		byte[] bytes = this.ref.bytes;
		return ByteReader.readInt(bytes, offset);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see io.siren.federate.core.memory.ByteView#getLong(int)
	 */
	@Override
	public long getLong(int index) {
		// Use this view's offset only.
		int offset = this.ref.offset + index;
		byte[] bytes = this.ref.bytes;
		return ByteReader.readLong(bytes, offset);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see io.siren.federate.core.memory.ByteView#slice(int, int)
	 */
	@Override
	public ByteView slice(int index, int length) {
		checkIndex(index, length);

		// The slice shares the backing array and offsets compose: slicing index 2 from a view at
		// offset 4 yields offset 6.
		return new ByteRefBuffer(this.ref.bytes, this.ref.offset + index, length);
	}

	@Override
	public StreamInput streamInput() {
		// Each call returns a new stream whose cursor starts at 0.
		return new ByteRefInputStream();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see io.siren.federate.core.memory.ByteView#release()
	 */
	@Override
	public void release() {
		// Nothing to do here so it doesn't need to do anything.
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * io.siren.federate.core.memory.ByteView#withManager(io.siren.federate.core.
	 * io.siren.federate.core.memory.ManagedBufferManager)
	 */
	@Override
	public ByteView withManager(ManagedBufferManager bufferManager) {
		// Nothing to do here so it doesn't need to do anything.
		return this;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * io.siren.federate.core.memory.ByteView#writeTo(org.elasticsearch.common.io.
	 * stream.StreamOutput)
	 */
	@Override
	public void writeTo(StreamOutput out) throws IOException {
		if (this.ref == null) {
			return;
		}
		// Writes only this view's range of the backing array.
		out.write(this.ref.bytes, this.ref.offset, this.ref.length);
	}

	/**
	 * An input stream to read the current byte reference.
	 */
	public class ByteRefInputStream extends StreamInput {
		/**
		 * Cursor relative to the view, moving from 0 toward capacity().
		 */
		private int position = 0;

		/*
		 * (non-Javadoc)
		 * 
		 * @see java.io.InputStream#read()
		 */
		@Override
		public int read() throws IOException {
			// Reports end of stream with -1 once the cursor reaches capacity.
			if (this.position >= capacity()) {
				return -1;
			}
			// The mask turns a byte such as 0xFF into 255, so it is not mistaken for the -1 end
			// marker.
			return getByte(this.position++) & 0xFF;
		}

		/*
		 * (non-Javadoc)
		 * 
		 * @see org.elasticsearch.common.io.stream.StreamInput#readByte()
		 */
		@Override
		public byte readByte() throws IOException {
			// Advances by one without the capacity check that read() makes.
			return getByte(this.position++);
		}

		/*
		 * (non-Javadoc)
		 * 
		 * @see org.elasticsearch.common.io.stream.StreamInput#readBytes(byte[], int,
		 * int)
		 */
		@Override
		public void readBytes(byte[] target, int offset, int len) throws IOException {
			// The cursor moves only after getBytes has copied len bytes.
			getBytes(this.position, target, offset, len);
			this.position += len;
		}

		/*
		 * (non-Javadoc)
		 * 
		 * @see org.elasticsearch.common.io.stream.StreamInput#readShort()
		 */
		@Override
		public short readShort() throws IOException {
			// Reads straight from the backing array at ref.offset + position.
			int offset = ByteRefBuffer.this.ref.offset + this.position;
			byte[] bytes = ByteRefBuffer.this.ref.bytes;
			short value = ByteReader.readShort(bytes, offset);
			// Advancing after the read leaves the cursor unchanged if the read throws.
			this.position += Short.BYTES;
			return value;
		}

		/*
		 * (non-Javadoc)
		 * 
		 * @see org.elasticsearch.common.io.stream.StreamInput#readInt()
		 */
		@Override
		public int readInt() throws IOException {
			int offset = ByteRefBuffer.this.ref.offset + this.position;
			byte[] bytes = ByteRefBuffer.this.ref.bytes;
			int value = ByteReader.readInt(bytes, offset);
			this.position += Integer.BYTES;
			return value;
		}

		/*
		 * (non-Javadoc)
		 * 
		 * @see org.elasticsearch.common.io.stream.StreamInput#readLong()
		 */
		@Override
		public long readLong() throws IOException {
			int offset = ByteRefBuffer.this.ref.offset + this.position;
			byte[] bytes = ByteRefBuffer.this.ref.bytes;
			long value = ByteReader.readLong(bytes, offset);
			this.position += Long.BYTES;
			return value;
		}

		/*
		 * (non-Javadoc)
		 * 
		 * @see org.elasticsearch.common.io.stream.StreamInput#skip(long)
		 */
		@Override
		public long skip(long n) throws IOException {
			// Clamps to the remaining bytes: with capacity 10 and position 7, skip(5) moves 3 and
			// returns 3.
			long skipped = Math.min(n, capacity() - this.position);
			this.position += skipped;
			return skipped;
		}

		/*
		 * (non-Javadoc)
		 * 
		 * @see org.elasticsearch.common.io.stream.StreamInput#reset()
		 */
		@Override
		public void reset() throws IOException {
			// Rewinds to the start of the view, not of the backing array.
			this.position = 0;
		}

		/*
		 * (non-Javadoc)
		 * 
		 * @see org.elasticsearch.common.io.stream.StreamInput#close()
		 */
		@Override
		public void close() throws IOException {
			// Nothing to do here.
		}

		/*
		 * (non-Javadoc)
		 * 
		 * @see org.elasticsearch.common.io.stream.StreamInput#available()
		 */
		@Override
		public int available() throws IOException {
			// Bytes left before the end of the view; 0 once the cursor reaches capacity.
			return (ByteRefBuffer.this.capacity() - this.position);
		}

		/*
		 * (non-Javadoc)
		 * 
		 * @see
		 * org.elasticsearch.common.io.stream.StreamInput#ensureCanReadBytes(int)
		 */
		@Override
		protected void ensureCanReadBytes(int length) throws EOFException {
			// available() is declared to throw IOException, so it is caught here to keep this
			// method's EOFException-only signature; on such a failure available stays 0.
			int available = 0;
			try {
				available = available();
			} catch (IOException ignored) {
			}

			// For example, with 3 bytes left and length 8 this throws EOFException.
			if (available < length) {
				throw new EOFException("tried to read: " + length + " bytes but only " + available
						+ " are available");
			}
		}

	}

}
