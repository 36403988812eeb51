/*
 * Declares a named, tagged source of data that reports its column names, path, identifier and
 * payload. It reads its content as a ByteView and exposes a buffer manager. Its refresh method
 * takes no arguments and returns nothing.
 */
package io.siren.federate.core.data;

import io.siren.federate.core.memory.ByteView;
import io.siren.federate.core.memory.ManagedBufferManager;

import java.io.IOException;
import java.util.List;

public interface DataSource2 {

    public String[] getColumns();

    public ByteView readBuffer() throws IOException;

    public ManagedBufferManager getBufferManager();

    public DataId getDataId();

    public void refresh();

    public String getPath();

    public DataPayload getPayload();

    public String getName();

    public List<String> getTags();
}
