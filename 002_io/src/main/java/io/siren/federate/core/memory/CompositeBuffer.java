package io.siren.federate.core.memory;

import com.google.common.base.Throwables;

import java.io.EOFException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.elasticsearch.common.io.stream.StreamInput;
import org.elasticsearch.common.io.stream.StreamOutput;

/**
 * A basic composite byte buffer. Composite byte buffers are used to implement
 * {@link ByteView} to hold a grouping of other underlying {@link ByteView} of
 * arbitrary kind and size.
 */
public class CompositeBuffer extends ByteView {

	/**
	 * Constructs a new composite byte buffer.
	 * 
	 * @param expectedNumComponents The number of expected components.
	 */
	public CompositeBuffer(int expectedNumComponents) {
		// The argument only sizes the list up front; any number of components may be added later.
		this.components = new ArrayList<>(expectedNumComponents);
	}

	@Override
	public String toString() {
		return this.components.toString();
	}

	/**
	 * This method takes a component and adds the component to the internal list.
	 * 
	 * @param buffer The buffer that corresponds to the component.
	 */
	public void addComponent(ByteView buffer) {
		assert buffer != null;
		// Zero-length components are rejected, so every component covers at least one byte and the
		// binary search in componentIndex never meets an empty range.
		assert buffer.capacity() > 0;

		Component component = new Component(buffer);
		// Components are laid end to end, each starting where the previous one ended. Adding
		// buffers of 10 and 6 bytes gives ranges [0,10) and [10,16).
		if (this.components.isEmpty()) {
			this.components.add(component);
			component.offset = 0;
			component.endOffset = component.offset + buffer.capacity();
		} else {
			Component previousComponent = this.components.get(this.components.size() - 1);
			this.components.add(component);
			component.offset = previousComponent.endOffset;
			component.endOffset = component.offset + buffer.capacity();
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see io.siren.federate.core.memory.ByteView#capacity()
	 */
	@Override
	public int capacity() {
		// An empty composite has capacity 0; otherwise capacity is the end offset of the last
		// component.
		int numComponents = this.components.size();
		if (numComponents == 0) {
			return 0;
		}

		return this.components.get(numComponents - 1).endOffset;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see io.siren.federate.core.memory.ByteView#getByte(int)
	 */
	@Override
	public byte getByte(int index) {
		Component component = this.componentAt(index);
		// The absolute index becomes an index local to the component that contains it.
		return component.buffer.getByte(index - component.offset);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see io.siren.federate.core.memory.ByteView#getBytes(int, byte[], int, int)
	 */
	@Override
	public void getBytes(int index, final byte[] dst, int dstIndex, int length) {
		// Return early so that componentIndex is never asked for an index equal to capacity, which
		// would throw.
		if (length == 0) {
			return;
		}

		int currentIndex = componentIndex(index);
		int adjustment;
		while (length > 0) {
			Component component = this.components.get(currentIndex);
			final ByteView buffer = component.buffer;
			adjustment = component.offset;
			// Copy what remains in this component, then continue at local index 0 of the next one.
			// With [0,10) and [10,16), reading 8 bytes from index 6 copies local 6..9 of the
			// first, then local 0..3 of the second.
			int localLength = Math.min(length, component.length - (index - adjustment));
			buffer.getBytes(index - adjustment, dst, dstIndex, localLength);
			index += localLength;
			dstIndex += localLength;
			length -= localLength;
			currentIndex++;
		}
	}

	@Override
	public short getShort(int index) {
		// The whole value is read from the component holding index, so it must not straddle a
		// component boundary.
		Component component = componentAt(index);
		return component.buffer.getShort(index - component.offset);
	}

	@Override
	public int getInt(int index) {
		Component component = componentAt(index);
		return component.buffer.getInt(index - component.offset);
	}

	@Override
	public long getLong(int index) {
		Component component = componentAt(index);
		return component.buffer.getLong(index - component.offset);
	}

	@Override
	public ByteView slice(int index, int length) {
		int startComponentIndex = componentIndex(index);
		// This uses the index of the last byte, not the exclusive end, so a range ending exactly
		// on a boundary stays within one component.
		int endComponentIndex = componentIndex(index + length - 1);

		if (startComponentIndex == endComponentIndex) {
			Component startComponent = this.components.get(startComponentIndex);
			return startComponent.buffer.slice(index - startComponent.offset, length);
		} else {
			CompositeBuffer slice = new CompositeBuffer(1 + (endComponentIndex - startComponentIndex));
			Component startComponent = this.components.get(startComponentIndex);
			int startLocalIndex = index - startComponent.offset;
			// A spanning slice takes the tail of the first component, the middle buffers whole,
			// and the head of the last. With [0,10), [10,16), [16,30), slice(6, 14) takes local
			// 6..9, all of [10,16), then slice(0, 6 + 14 - 16 = 4).
			slice.addComponent(
					startComponent.buffer.slice(startLocalIndex, startComponent.length - startLocalIndex));
			for (int i = startComponentIndex + 1; i < endComponentIndex; i++) {
				slice.addComponent(this.components.get(i).buffer);
			}

			Component endComponent = this.components.get(endComponentIndex);
			slice.addComponent(endComponent.buffer.slice(0, index + length - endComponent.offset));

			return slice;
		}
	}

	@Override
	public StreamInput streamInput() {
		return new CompositeInputStream();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see io.siren.federate.core.memory.ByteView#release()
	 */
	@Override
	public void release() {
		// Every component is released even if earlier ones throw. The first failure is rethrown
		// with later ones attached as suppressed.
		Throwable throwable = null;

		for (Component component : this.components) {
			try {
				component.buffer.release();
			} catch (Throwable e) {
				if (throwable == null) {
					throwable = e;
				} else {
					throwable.addSuppressed(e);
				}
			}
		}

		// The list is cleared even when a release failed, so a second call releases nothing.
		this.components.clear();

		if (throwable != null) {
			// Guava rethrows errors and runtime exceptions unchanged and wraps checked ones in a
			// RuntimeException.
			throw Throwables.propagate(throwable);
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * io.siren.federate.core.memory.ByteView#withManager(io.siren.federate.core.
	 * io.siren.federate.core.memory.ManagedBufferManager)
	 */
	@Override
	public CompositeBuffer withManager(ManagedBufferManager bufferManager) {
		// Each component is converted separately, and offsets are recomputed by addComponent from
		// the converted buffers.
		CompositeBuffer compositeByteBuffer = new CompositeBuffer(this.components.size());
		for (Component component : this.components) {
			compositeByteBuffer.addComponent(component.buffer.withManager(bufferManager));
		}

		return compositeByteBuffer;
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
		// Components are written back to back in list order, with no length prefix or separator.
		for (Component component : this.components) {
			component.buffer.writeTo(out);
		}
	}

	private Component componentAt(int offset) {
		return this.components.get(componentIndex(offset));
	}

	/**
	 * Binary search over contiguous, ascending ranges; it returns the component whose [offset,
	 * endOffset) holds offset. A negative offset, an offset at or past capacity, or an empty
	 * composite ends in the RuntimeException below.
	 */
	public final int componentIndex(int offset) {
		int low = 0;
		int high = this.components.size() - 1;
		while (low <= high) {
			// Addition binds tighter than >>>, so this is (low + high) >>> 1; the unsigned shift
			// keeps the midpoint non-negative even if the sum overflows.
			int mid = low + high >>> 1;
			Component component = this.components.get(mid);
			if (offset >= component.endOffset) {
				low = mid + 1;
			} else if (offset >= component.offset) {
				return mid;
			} else {
				high = mid - 1;
			}
		}

		// shouldn't reach here
		throw new RuntimeException("should not reach here: offset=" + offset + " components="
				+ this.components);
	}

	// Each item in this.components represents a chunk of the bigger buffer.
	private final List<Component> components;

	/**
	 * Private class that represents each chunk of the bigger buffer.
	 */
	private static final class Component {
		/** The buffer that holds this chunk of the bigger buffer. */
		final ByteView buffer;
		/** The length of the chunk. */
		final int length;
		/** The offset of the buffer. */
		int offset;
		/** The end offset of the buffer. */
		int endOffset;

		/**
		 * Constructs a component.
		 * 
		 * @param buffer The buffer of the component.
		 */
		Component(ByteView buffer) {
			this.buffer = buffer;
			// Length is captured once, when the component is added.
			this.length = buffer.capacity();
		}

		@Override
		public String toString() {
			return String.format("length=%s offset=%s endOffset=%s", this.length, this.offset,
					this.endOffset);
		}

	}

	/**
	 * Provides functionality to read from a derived set of components instead of
	 * from the whole original buffer.
	 */
	private class CompositeInputStream extends StreamInput {
		/** The absolute position in the bigger buffer. */
		private int position;
		/** The index of the current component. */
		private int componentIndex;
		/**
		 * The relative, local position in the current component.
		 */
		private int localPosition = 0;
		/** The component that is being read right now. */
		private Component currentComponent;

		/**
		 * Constructs a {@link CompositeInputStream} and sets the current component to
		 * the first one in the list.
		 */
		public CompositeInputStream() {
			this.componentIndex = 0;
			this.position = 0;
			// This reads the first component directly, so opening a stream on an empty composite
			// throws IndexOutOfBoundsException.
			this.currentComponent = CompositeBuffer.this.components.get(this.componentIndex);
		}

		/*
		 * (non-Javadoc)
		 * 
		 * @see java.io.InputStream#read()
		 */
		@Override
		public int read() throws IOException {
			return readByte() & 0xFF;
		}

		/*
		 * (non-Javadoc)
		 * 
		 * @see org.elasticsearch.common.io.stream.StreamInput#readByte()
		 */
		@Override
		public byte readByte() throws IOException {
			// Moves on only after the current component is used up. On the last component it
			// stays, so reads past the end are left to that buffer.
			advanceComponent();
			byte value = this.currentComponent.buffer.getByte(this.localPosition++);
			this.position++;
			return value;
		}

		/*
		 * (non-Javadoc)
		 * 
		 * @see org.elasticsearch.common.io.stream.StreamInput#readShort()
		 */
		@Override
		public short readShort() throws IOException {
			advanceComponent();
			final ByteView buffer = this.currentComponent.buffer;
			// The value is read from the current component only, so it must fit within it.
			final short value = buffer.getShort(this.localPosition);
			this.localPosition += Short.BYTES;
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
			advanceComponent();
			final ByteView buffer = this.currentComponent.buffer;
			final int value = buffer.getInt(this.localPosition);
			this.localPosition += Integer.BYTES;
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
			advanceComponent();
			final ByteView buffer = this.currentComponent.buffer;
			final long value = buffer.getLong(this.localPosition);
			this.localPosition += Long.BYTES;
			this.position += Long.BYTES;
			return value;
		}

		/**
		 * This method sets the current component as the next one and resets the local
		 * position to 0. If the local position is less than the current component
		 * length or if the current component index is the last component then it does
		 * not do anything.
		 */
		private final void advanceComponent() {
			if (this.localPosition < this.currentComponent.length
					|| this.componentIndex + 1 >= CompositeBuffer.this.components.size()) {
				return;
			}

			this.componentIndex++;
			this.currentComponent = CompositeBuffer.this.components.get(this.componentIndex);
			this.localPosition = 0;
		}

		/*
		 * (non-Javadoc)
		 * 
		 * @see org.elasticsearch.common.io.stream.StreamInput#readBytes(byte[], int,
		 * int)
		 */
		@Override
		public void readBytes(byte[] target, int offset, int len) throws IOException {
			for (int i = this.componentIndex; len > 0 && i < CompositeBuffer.this.components
					.size(); i++) {
				// The component and its local index are derived from the absolute position on
				// every pass, not from localPosition. If len exceeds what remains, the loop stops
				// after the last component without raising an error.
				this.currentComponent = CompositeBuffer.this.components.get(i);
				final ByteView buffer = this.currentComponent.buffer;
				final int localIndex = this.position - this.currentComponent.offset;
				int localLength = Math.min(len, this.currentComponent.length - localIndex);
				buffer.getBytes(localIndex, target, offset, localLength);
				this.position += localLength;
				offset += localLength;
				len -= localLength;
				this.componentIndex = i;
			}

			// Resynchronises localPosition for later single-value reads. A read ending exactly at
			// a boundary leaves it equal to the component length, so the next read advances.
			this.localPosition = this.position - this.currentComponent.offset;
		}

		/*
		 * (non-Javadoc)
		 * 
		 * @see org.elasticsearch.common.io.stream.StreamInput#skip(long)
		 */
		@Override
		public long skip(long n) throws IOException {
			int skipped = 0;
			for (int i = this.componentIndex; n > 0 && i < CompositeBuffer.this.components
					.size(); i++) {
				this.currentComponent = CompositeBuffer.this.components.get(i);
				final int localIndex = this.position - this.currentComponent.offset;
				// The step is capped by what remains in the component, so the result can be less
				// than n at the end of the buffer.
				final long localLength = Math.min(n, this.currentComponent.length - localIndex);
				this.position += localLength;
				skipped += localLength;
				n -= localLength;
				this.componentIndex = i;
			}

			this.localPosition = this.position - this.currentComponent.offset;

			return skipped;
		}

		/*
		 * (non-Javadoc)
		 * 
		 * @see org.elasticsearch.common.io.stream.StreamInput#reset()
		 */
		@Override
		public void reset() throws IOException {
			this.localPosition = 0;
			this.componentIndex = 0;
			this.position = 0;
			this.currentComponent = CompositeBuffer.this.components.get(this.componentIndex);
		}

		/*
		 * (non-Javadoc)
		 * 
		 * @see org.elasticsearch.common.io.stream.StreamInput#close()
		 */
		@Override
		public void close() throws IOException {
			// nothing to do for this close.
		}

		/*
		 * (non-Javadoc)
		 * 
		 * @see org.elasticsearch.common.io.stream.StreamInput#available()
		 */
		@Override
		public int available() throws IOException {
			return CompositeBuffer.this.capacity() - this.position;
		}

		/*
		 * (non-Javadoc)
		 * 
		 * @see
		 * org.elasticsearch.common.io.stream.StreamInput#ensureCanReadBytes(int)
		 */
		@Override
		protected void ensureCanReadBytes(int length) throws EOFException {
			// If available() fails, zero is assumed, so any positive length raises EOFException.
			int available = 0;
			try {
				available = available();
			} catch (IOException ignored) {
			}

			if (available < length) {
				throw new EOFException("tried to read: " + length + " bytes but only " + available
						+ " are available");
			}
		}
	}

}
