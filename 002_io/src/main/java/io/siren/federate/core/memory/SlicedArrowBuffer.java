package io.siren.federate.core.memory;

import org.apache.arrow.memory.ArrowBuf;

/**
 * A view on a part of an {@link ArrowBuf} that another view owns. It shares that memory and holds
 * no reference of its own, so releasing it does nothing.
 */
public class SlicedArrowBuffer extends ArrowByteView {

	public SlicedArrowBuffer(ArrowBuf arrowBuf) {
		super(arrowBuf);
	}

	@Override
	public ByteView slice(int index, int length) {
		return new SlicedArrowBuffer(this.buffer.slice(index, length));
	}

	@Override
	public void release() {
		// The owner of the sliced buffer releases it.
	}

	/**
	 * The slice cannot change owner on its own, so its bytes are copied into a buffer of the
	 * given manager.
	 */
	@Override
	public ManagedArrowBuffer withManager(ManagedBufferManager bufferManager) {
		final int length = capacity();
		final ManagedArrowBuffer copy = bufferManager.allocate(length);
		copy.getBuffer().setBytes(0, this.buffer, 0, length);
		copy.getBuffer().writerIndex(length);
		return copy;
	}
}
