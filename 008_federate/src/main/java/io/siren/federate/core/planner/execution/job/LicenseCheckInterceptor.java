package io.siren.federate.core.planner.execution.job;

import io.siren.federate.core.action.planner.ExplainRequest;
import io.siren.federate.core.action.planner.MultiPlannerRequest;
import io.siren.federate.core.license.LicenseService;
import io.siren.federate.core.license.LicenseWarningFormatter;
import io.siren.federate.core.util.ExceptionUtil;

import java.util.concurrent.ExecutorService;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.elasticsearch.action.ActionRequest;

import solutions.siren.license.core.LicenseException;

/**
 * The license check is asynchronous and never blocks the request. An invalid license only produces
 * a warning.
 */
public class LicenseCheckInterceptor implements RequestInterceptor {
    private static final Logger LOGGER = LogManager.getLogger(LicenseCheckInterceptor.class);
    private final LicenseService licenseService;
    private final ExecutorService executor;

    /**
     * Constructs a {@code LicenseCheckInterceptor} with the specified license service and executor service.
     *
     * @param licenseService The service used to validate the license.
     * @param executorService The executor service used to asynchronously license validation.
     */
    public LicenseCheckInterceptor(LicenseService licenseService, ExecutorService executorService) {
        this.licenseService = licenseService;
        this.executor = executorService;
    }

    /**
     * Begins the license check for the specified {@link ActionRequest}.
     *
     * @param request The action request to check.
     */
    @Override
    public void intercept(ActionRequest request) {
        // Only search and explain planner requests are checked; every other request passes without
        // a license lookup.
        if (request instanceof MultiPlannerRequest || request instanceof ExplainRequest) {
            try {
                // intercept returns before validation completes; the callback runs later on the
                // executor.
                licenseService.validateLicenseAsync()
                    .whenCompleteAsync((licenseValidation, err) -> {
                        if (err != null) {
                            Throwable err2 = ExceptionUtil.unwrapCompletion(err);
                            throw new LicenseException("Failed to validate license", err2);
                        }

                        // An invalid license is logged with its invalid parameters, and the
                        // request still proceeds.
                        if (!licenseValidation.valid()) {
                            LOGGER.warn(LicenseWarningFormatter.format(licenseValidation.getInvalidParameters()));
                        }
                    }, executor);
            } catch (Exception e) {
                // Only exceptions thrown while starting the validation reach this handler; they
                // are rethrown after wrapping.
                throw ExceptionUtil.toRuntimeException(e);
            }
        }
    }
}
