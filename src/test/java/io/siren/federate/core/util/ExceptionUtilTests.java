/*
 * Checks how ExceptionUtil turns failures into the exception the caller sees. toRuntimeException
 * returns an ExecutionException's Elasticsearch or runtime cause unchanged, passes runtime
 * exceptions straight through and wraps checked ones. isFatal searches the whole cause chain for a
 * VirtualMachineError.
 */
package io.siren.federate.core.util;

import java.io.IOException;
import java.util.concurrent.ExecutionException;

import org.elasticsearch.ElasticsearchStatusException;
import org.elasticsearch.common.util.concurrent.UncategorizedExecutionException;
import org.elasticsearch.rest.RestStatus;
import org.elasticsearch.test.ESTestCase;

/**
 * How planner and task failures are turned into the exception the caller sees.
 */
public class ExceptionUtilTests extends ESTestCase {

    public void testPlannerFailuresKeepTheirElasticsearchOrRuntimeCause() {
        ElasticsearchStatusException refused = new ElasticsearchStatusException("refused", RestStatus.BAD_REQUEST);
        assertSame(refused, ExceptionUtil.toRuntimeException(new ExecutionException(refused)));
        IllegalStateException state = new IllegalStateException("state");
        assertSame(state, ExceptionUtil.toRuntimeException(new ExecutionException(state)));
        assertSame(state, ExceptionUtil.toRuntimeException(state));
        IOException io = new IOException("io");
        // A checked exception given directly is wrapped, with it as the cause.
        assertSame(io, ExceptionUtil.toRuntimeException(io).getCause());
        // A checked cause inside an ExecutionException is not unwrapped; the result is an
        // UncategorizedExecutionException.
        assertTrue(ExceptionUtil.toRuntimeException(new ExecutionException(io)) instanceof UncategorizedExecutionException);
    }

    public void testAVirtualMachineErrorAnywhereAmongTheCausesIsFatal() {
        // The StackOverflowError sits two causes deep and still makes the failure fatal.
        assertTrue(ExceptionUtil.isFatal(new RuntimeException(new IOException(new StackOverflowError()))));
        assertFalse(ExceptionUtil.isFatal(new RuntimeException(new IOException("io"))));
    }
}
