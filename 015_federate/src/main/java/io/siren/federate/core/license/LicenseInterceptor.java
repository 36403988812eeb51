/*
 * Wraps each transport handler passed to interceptHandler so that requests for two planner search
 * actions start a license validation and are then passed to the wrapped handler. Requests for any
 * other action go straight through. The validation runs through LicenseService and returns a
 * future. When the license is invalid, the outcome only produces a warning in the log, and the
 * request is handed on in either case.
 */
package io.siren.federate.core.license;

import io.siren.federate.core.codec.ErrorClassifier;

import java.util.concurrent.Executor;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.elasticsearch.tasks.Task;
import org.elasticsearch.transport.TransportChannel;
import org.elasticsearch.transport.TransportInterceptor;
import org.elasticsearch.transport.TransportRequest;
import org.elasticsearch.transport.TransportRequestHandler;

import solutions.siren.license.core.LicenseException;

public class LicenseInterceptor implements TransportInterceptor {

	private static final Logger logger = LogManager.getLogger(LicenseInterceptor.class);

	private final LicenseService licenseService;

	public LicenseInterceptor(LicenseService licenseService) {
		this.licenseService = licenseService;
	}

	@Override
	public <T extends TransportRequest> TransportRequestHandler<T> interceptHandler(String action, Executor executor, boolean forceExecution, TransportRequestHandler<T> actualHandler) {
		// The executor and forceExecution flag are not used; only the action name is kept, because
		// it decides whether a check runs for the wrapped handler.
		return new LicenseCheckingHandler<>(action, actualHandler);
	}

	private class LicenseCheckingHandler<T extends TransportRequest> implements TransportRequestHandler<T> {

		private final TransportRequestHandler<T> handler;
		private final String action;

		LicenseCheckingHandler(String action, TransportRequestHandler<T> requestHandler) {
			this.handler = requestHandler;
			this.action = action;
		}

		@Override
		public void messageReceived(T request, TransportChannel channel, Task task) throws Exception {
			// validate the license
			switch (action) {
				// Only these two action names start a license check; any other action, including
				// other federate actions, falls through the switch without one.
				case "indices:data/read/federate/planner/msearch":
				case "indices:data/read/federate/planner/search":
					checkLicense();
					break;
			}

			// Delegate to the next handler
			handler.messageReceived(request, channel, task);
		}

		/**
		 * Starts the asynchronous validation and attaches a result handler; the method returns
		 * once the handler is attached, without waiting for the validation to finish.
		 */
		private void checkLicense() throws Exception {
			try {
				licenseService.validateLicenseAsync()
						.handleAsync((licenseValidation, err) -> {
							if (err != null) {
								Throwable e = ErrorClassifier.unwrap(err);
								throw new LicenseException("Failed to validate license", e);
							}

							if (!licenseValidation.valid()) {
								// log a warning
								logger.warn(LicenseWarningFormatter.format(licenseValidation.getInvalidParameters()));
							}

							return null;
						});
			} catch (Exception e) {
				// Errors raised while starting the validation go through ErrorClassifier.classify
				// and are rethrown to messageReceived, which then never reaches the delegation to
				// the wrapped handler.
				throw ErrorClassifier.classify(e);
			}
		}
	}
}
