package io.siren.federate.core.memory;

import org.apache.arrow.memory.ArrowBuf;

/**
 * A variant of {@link ArrowByteView} that overrides the default ones in order
 * to work with managers.
 */
public class ManagedArrowBuffer extends ArrowByteView {
	/**
	 * Creates an instance backed by an {@link ArrowBuf} and that is managed by a
	 * {@link ManagedBufferManager}. Calling {@link #release()} hands the buffer
	 * back to the manager.
	 * 
	 * @param arrowBuf The buffer to hold.
	 * @param manager  The manager that is responsible for this buffer.
	 */
	public ManagedArrowBuffer(ArrowBuf arrowBuf, ManagedBufferManager manager) {
		super(arrowBuf);
		// This is the manager that release hands the buffer back to.
		this.manager = manager;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see io.siren.federate.core.memory.ArrowByteView#slice(int, int)
	 */
	@Override
	public ByteView slice(int index, int length) {
		// The slice is a SlicedArrowBuffer, not a ManagedArrowBuffer, so it holds no reference to
		// this manager.
		return new SlicedArrowBuffer(this.buffer.slice(index, length));
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see io.siren.federate.core.memory.ArrowByteView#release()
	 */
	@Override
	public void release() {
		// Release goes through the manager instead of the ArrowBuf, so the manager can account for
		// it.
		this.manager.releaseBuffer(this);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * io.siren.federate.core.memory.ArrowByteView#withManager(io.siren.federate.
	 * io.siren.federate.core.memory.ManagedBufferManager)
	 */
	@Override
	public ManagedArrowBuffer withManager(ManagedBufferManager bufferManager) {
		// The target manager performs the transfer and supplies the returned buffer.
		return bufferManager.transferOwnership(this);
	}

	private final ManagedBufferManager manager;
}
