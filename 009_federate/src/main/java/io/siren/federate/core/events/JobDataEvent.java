/*
 * Base for named events tied to a job id and a data id. Both ids are set through setters after
 * construction and stay null until set. The nested subtype names a data packet transfer and can
 * only be created within this package or by subclasses.
 */
package io.siren.federate.core.events;

import io.siren.federate.core.util.NamedBase;

public abstract class JobDataEvent extends NamedBase {

    private String jobId;

    private String dataId;

    protected JobDataEvent(String name) {
        super(name);
    }

    public void setJobId(String jobId) {
        this.jobId = jobId;
    }

    public String getJobId() {
        return jobId;
    }

    public void setDataId(String dataId) {
        this.dataId = dataId;
    }

    public String getDataId() {
        return dataId;
    }

    public static final class DataPacketTransferEvent extends JobDataEvent {

        public static final String NAME = "DATA_PACKET_TRANSFER";

        /**
         * The constructor is protected, so the transfer event is created inside this package, as
         * DataStagingHandler does.
         */
        protected DataPacketTransferEvent() {
            super(NAME);
        }
    }

}
