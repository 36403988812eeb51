/*
 * Keeps a signed license in cluster-state metadata under a fixed custom key, decodes it with a
 * public key loaded from the classpath, and validates it against the current number of active
 * sessions and data nodes. registerLicense and removeLicense change that metadata through
 * acknowledged cluster state updates, while getLicense reads it back and decodes it only when it
 * has changed. The shared validator gets its data node count from clusterChanged, which runs only
 * after doStart has registered the service as a listener. It gets its session count from each
 * validateLicenseAsync call.
 */
package io.siren.federate.core.license;

import io.siren.federate.core.action.license.delete.DeleteLicenseRequest;
import io.siren.federate.core.action.license.put.PutLicenseRequest;
import io.siren.federate.core.codec.ErrorClassifier;
import io.siren.federate.session.action.admin.cluster.GetSessionsRequest;
import io.siren.federate.session.action.admin.cluster.GetSessionsResponse;
import io.siren.federate.session.action.admin.cluster.InternalGetSessionsAction;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.concurrent.CompletableFuture;

import org.apache.commons.io.IOUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.elasticsearch.SpecialPermission;
import org.elasticsearch.action.ActionListener;
import org.elasticsearch.action.support.master.AcknowledgedResponse;
import org.elasticsearch.client.internal.Client;
import org.elasticsearch.cluster.AckedClusterStateUpdateTask;
import org.elasticsearch.cluster.ClusterChangedEvent;
import org.elasticsearch.cluster.ClusterState;
import org.elasticsearch.cluster.ClusterStateListener;
import org.elasticsearch.cluster.metadata.Metadata;
import org.elasticsearch.cluster.service.ClusterService;
import org.elasticsearch.common.component.AbstractLifecycleComponent;
import org.elasticsearch.common.inject.Inject;
import org.elasticsearch.common.util.concurrent.UncategorizedExecutionException;

import solutions.siren.license.core.AbstractSirenLicense;
import solutions.siren.license.core.LicenseDecoder;
import solutions.siren.license.core.v2.LicenseValidationV2;
import solutions.siren.license.core.v2.LicenseValidatorV2;
import solutions.siren.license.core.v2.SirenEmptyLicenseV2;
import solutions.siren.license.core.v2.SirenLicenseV2;

/**
 * Manages license.
 */
public class LicenseService extends AbstractLifecycleComponent implements ClusterStateListener {

	private static final Logger logger = LogManager.getLogger(LicenseService.class);

	private final Client client;

	private final ClusterService clusterService;

	private final LicenseDecoder licenseDecoder;

	private final LicenseValidatorV2 licenseValidator;

	private final SirenEmptyLicenseV2 emptyLicense;

	/**
	 * Last decoded license; read and written only inside the synchronized getLicense, together
	 * with cachedMetadata.
	 */
	private SirenLicenseV2 license;

	/**
	 * Metadata the cached license was decoded from; stays null while no license is registered.
	 */
	private LicenseMetadata cachedMetadata;

	@Inject
	public LicenseService(ClusterService clusterService, Client client) {
		this.clusterService = clusterService;
		this.client = client;

		// load the public key
		ClassLoader classLoader = getClass().getClassLoader();
		// A missing key resource makes construction fail, so the service cannot be built without
		// it.
		URL publicKeyResource = classLoader.getResource("pub.asc");
		if (publicKeyResource == null) {
			throw new IllegalStateException("Unable to load Acme's public key: not present in classpath");
		}

		try (InputStream is = publicKeyResource.openStream()) {
			byte[] publicKey = IOUtils.toByteArray(is);
			this.licenseDecoder = new LicenseDecoder(
					publicKey,
					"Siren Solutions",
					"siren-license"
			);
		} catch (IOException e) {
			throw new IllegalStateException("Unable to load Acme's public key", e);
		}

		// setup the license validator
		this.licenseValidator = new LicenseValidatorV2();

		// create an empty license
		this.emptyLicense = AccessController.doPrivileged(
				(PrivilegedAction<SirenEmptyLicenseV2>) SirenEmptyLicenseV2::new
		);
	}

	public synchronized SirenLicenseV2 getLicense() {
		LicenseMetadata metadata = clusterService.state().metadata().custom("siren_license");

		// Decoding happens only when the metadata differs from the cached one. With no license
		// registered the metadata is null and cachedMetadata stays null, so every call goes
		// through decodeLicense again and gets the shared empty license back.
		if (cachedMetadata == null || !cachedMetadata.equals(metadata)) {
			license = decodeLicense(metadata);
			cachedMetadata = metadata;
		}

		return license;
	}

	private SirenLicenseV2 decodeLicense(LicenseMetadata metadata) {
		// A missing entry and an entry without license data both map to the same empty license
		// instance created in the constructor.
		if (metadata == null || metadata.getLicenseData() == null) {
			return emptyLicense;
		}

		// Decoding runs inside doPrivileged after the SpecialPermission check, the pattern
		// Elasticsearch plugins use to run code with their own permissions under the security
		// manager.
		SpecialPermission.check();
		return AccessController.doPrivileged((PrivilegedAction<SirenLicenseV2>) () ->
				(SirenLicenseV2) this.licenseDecoder.decode(metadata.getLicenseData()));
	}

	public CompletableFuture<LicenseValidationV2> validateLicenseAsync() {
		CompletableFuture<LicenseValidationV2> action = new CompletableFuture<>();

		// Active sessions are fetched first because the validator needs the concurrent session
		// count; the returned future is completed only from this listener.
		client.execute(InternalGetSessionsAction.INSTANCE, new GetSessionsRequest(new String[0]), new ActionListener<>() {
            @Override
            public void onResponse(final GetSessionsResponse response) {
                try {
                    int nActiveSessions = response.getActiveSessionIds().length;

					// get license validation status
					licenseValidator.setFederateNumConcurrentSessions(nActiveSessions);
					LicenseValidationV2 licenseValidation = licenseValidator.validate(getLicense());

					action.complete(licenseValidation);
                } catch (final Exception e) {
					// Any error from counting sessions or validating completes the future
					// exceptionally, wrapped with a message, instead of escaping the listener.
					action.completeExceptionally(new UncategorizedExecutionException("Failed to get the license validation", e));
                }
            }

            @Override
            public void onFailure(final Exception e) {
				Exception result;
				// An interruption resets the thread's interrupt flag so callers can still observe
				// it, then is reported as an IllegalStateException; every other failure goes
				// through ErrorClassifier.classify.
				if (e instanceof InterruptedException) {
					// Restore interrupted state...
					Thread.currentThread().interrupt();
					result = new IllegalStateException("Thread got interrupted", e);
				} else {
					result = ErrorClassifier.classify(e);
				}
				action.completeExceptionally(result);
            }
        });

		return action;
	}


	public void registerLicense(PutLicenseRequest request, ActionListener<AcknowledgedResponse> listener) {
		// validate
		SpecialPermission.check();
		// The license is decoded before the update is submitted, so license data that makes the
		// decoder throw never reaches the cluster state; the decoded object is only used for the
		// log line.
		AbstractSirenLicense license = AccessController.doPrivileged((PrivilegedAction<AbstractSirenLicense>) () ->
				licenseDecoder.decode(request.getLicenseData()));

		logger.info("Registering new Acme's license: {}", license);

		clusterService.submitUnbatchedStateUpdateTask("register new license", new AckedClusterStateUpdateTask(request, listener) {
			@Override
			public ClusterState execute(ClusterState currentState) {
				Metadata.Builder mdBuilder = Metadata.builder(currentState.metadata());
				// The raw license data is stored rather than the decoded license, replacing any
				// earlier entry under the same key; each node decodes it again in getLicense.
				mdBuilder.putCustom("siren_license", new LicenseMetadata(request.getLicenseData()));
				return ClusterState.builder(currentState).metadata(mdBuilder).build();
			}
		});
	}

	public void removeLicense(DeleteLicenseRequest request, ActionListener<AcknowledgedResponse> listener) {
		logger.info("Removing Acme's license");

		clusterService.submitUnbatchedStateUpdateTask("delete license", new AckedClusterStateUpdateTask(request, listener) {
			@Override
			public ClusterState execute(ClusterState currentState) {
				Metadata metaData = currentState.metadata();
				LicenseMetadata currentLicense = metaData.custom("siren_license");
				// With no license present the current state is returned unchanged, so removing a
				// license twice is a no-op.
				if (currentLicense != null) {
					Metadata.Builder mdBuilder = Metadata.builder(currentState.metadata());
					mdBuilder.removeCustom("siren_license");
					return ClusterState.builder(currentState).metadata(mdBuilder).build();
				}

				return currentState;
			}
		});
	}

	@Override
	protected void doStart() {
		clusterService.addListener(this);
	}

	@Override
	protected void doStop() {
		// do nothing
	}

	@Override
	protected void doClose() {
		logger.debug("license service closed");
		clusterService.removeListener(this);
	}

	@Override
	public void clusterChanged(ClusterChangedEvent event) {
		// Only data nodes are counted; for example a cluster of three data nodes and two
		// master-only nodes sets the count to 3.
		licenseValidator.setFederateNumNodes(event.state().getNodes().getDataNodes().size());
	}
}
