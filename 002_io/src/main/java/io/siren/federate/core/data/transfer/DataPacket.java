/*
 * Holds one unit of transfer data: a schema, a content buffer and an optional list of path
 * strings. The wire format is a VInt schema length and its bytes, a VInt content length and its
 * bytes, then a boolean flag and, if true, the path strings. The reading constructor keeps the
 * schema in a byte array but copies content into a buffer taken from the job's buffer manager, and
 * frees that buffer if reading fails. After release, content is null, so the packet must not be
 * written, copied, printed or released again.
 */
package io.siren.federate.core.data.transfer;

import io.siren.federate.core.memory.ByteRefBuffer;
import io.siren.federate.core.memory.ByteView;
import io.siren.federate.core.memory.JobBufferManager;
import io.siren.federate.core.memory.ManagedArrowBuffer;
import io.siren.federate.core.memory.ManagedBufferManager;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

import org.elasticsearch.common.io.stream.StreamInput;
import org.elasticsearch.common.io.stream.StreamOutput;

import org.apache.arrow.memory.ArrowBuf;

public class DataPacket implements Packet {
    private ByteView schema;
    private ByteView content;
    private List<String> path;
    /**
     * 8192 bytes per copy step, so the temporary array stays small however large the content is.
     */
    private static final int CHUNK_SIZE = 8 * 1024;

    public DataPacket() {
    }

    /**
     * Expects the stream to be at the start of a packet laid out as writeTo emits it.
     */
    public DataPacket(JobBufferManager bufferManager, StreamInput in) throws IOException {
        int schemaLength = in.readVInt();
        byte[] schemaBytes = new byte[schemaLength];
        in.readBytes(schemaBytes, 0, schemaLength);
        schema = new ByteRefBuffer(schemaBytes);

        int contentLength = in.readVInt();
        // From here on the buffer is allocated, so any failure below must release it.
        ManagedArrowBuffer managedByteBuffer = bufferManager.allocate(contentLength);
        content = managedByteBuffer;
        try {
            ArrowBuf arrowBuf = managedByteBuffer.getBuffer();

            byte[] tmp = new byte[CHUNK_SIZE];
            int len;
            // Example: contentLength 20000 is read as 8192, 8192 and then 3616 bytes; a length of
            // 0 skips the loop and leaves the buffer empty.
            for(int remainingBytes=contentLength; remainingBytes>0; remainingBytes-=len) {
                len = remainingBytes < tmp.length ? remainingBytes : tmp.length;
                in.readBytes(tmp, 0, len);
                arrowBuf.writeBytes(tmp, 0, len);
            }

            // A false flag leaves path null, so getPath returns an empty Optional.
            if (in.readBoolean()) {
                path = Arrays.asList(in.readStringArray());
            }
        } catch (IOException | RuntimeException e) {
            managedByteBuffer.release();
            content = null;
            throw e;
        }
    }

    @Override
    public String toString() {
        return String.format("[%s,size=%s]", path, content.capacity());
    }

    public void setSchema(ByteView schema) {
        this.schema = Objects.requireNonNull(schema, "schema may not be null");
    }

    public ByteView getSchema() {
        return schema;
    }

    public void setContent(ByteView content) {
        this.content = Objects.requireNonNull(content, "content may not be null");
    }

    public ByteView getContent() {
        return content;
    }

    public void setPath(List<String> path) {
        this.path = Objects.requireNonNull(path, "path may not be null");
    }

    public Optional<List<String>> getPath() {
        return Optional.ofNullable(path);
    }

    @Override
    public void writeTo(StreamOutput out) throws IOException {
        // The reader takes exactly this many bytes after the length, so the view must write
        // exactly capacity bytes for the stream to stay aligned.
        out.writeVInt(schema.capacity());
        schema.writeTo(out);
        out.writeVInt(content.capacity());
        content.writeTo(out);
        if (path == null) {
            out.writeBoolean(false);
        } else {
            out.writeBoolean(true);
            out.writeStringArray(path.toArray(new String[path.size()]));
        }
    }

    @Override
    public DataPacket copy(ManagedBufferManager bufferManager) {
        // Only content goes through the new manager; schema and path are shared by reference with
        // this packet.
        ByteView newContent = content.withManager(bufferManager);
        DataPacket newPacket = new DataPacket();
        newPacket.setContent(newContent);
        newPacket.setSchema(schema);
        // Set directly rather than through setPath, so a null path is carried over instead of
        // failing the null check.
        newPacket.path = path;
        return newPacket;
    }

    @Override
    public void release() {
        content.release();
        content = null;
    }
}
