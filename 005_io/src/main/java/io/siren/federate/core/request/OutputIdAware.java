package io.siren.federate.core.request;

import io.siren.federate.core.data.DataId;

/**
 * The OutputIdAware type that the build has to implement.
 */
public interface OutputIdAware<B extends OutputIdAware<B>> {

    /**
     * @return the builder instance
     */
    OutputIdBuilder<?> getOutputIdBuilder();

    /**
     * Sets the output data id for this request.
     *
     * @param outputDataId the output data id.
     * @return the request.
     */
    default B setOutputDataId(DataId outputDataId) {
        getOutputIdBuilder().setOutputDataId(outputDataId);
        // This unchecked cast holds only when B is the implementing class itself. The id is kept
        // on the builder, not on this object.
        return (B) this;
    }
}
