/*
 * Keeps the plugin's license in the cluster state and answers whether it is valid. The constructor
 * loads a public key from the classpath resource "pub.asc" and builds the decoder used for every
 * read. updateLicense and deleteLicense submit acknowledged cluster state tasks that add or remove
 * the LicenseMetaData custom entry, and currentLicense decodes whatever entry is present.
 * isLicenseValid passes that decoded license to a validator whose data node count is set in the
 * constructor and then refreshed on each cluster change. The service only receives those changes
 * between doStart and doStop.
 */
package io.siren.federate.core.license;

import io.siren.federate.core.action.license.delete.DeleteLicenseRequest;
import io.siren.federate.core.action.license.delete.LicenseDeleteResponse;
import io.siren.federate.core.action.license.update.LicenseUpdateRequest;
import io.siren.federate.core.action.license.update.LicenseUpdateResponse;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.security.AccessController;
import java.security.PrivilegedAction;

import org.apache.commons.io.IOUtils;
import org.elasticsearch.SpecialPermission;
import org.elasticsearch.action.ActionListener;
import org.elasticsearch.cluster.AckedClusterStateUpdateTask;
import org.elasticsearch.cluster.ClusterChangedEvent;
import org.elasticsearch.cluster.ClusterState;
import org.elasticsearch.cluster.ClusterStateListener;
import org.elasticsearch.cluster.metadata.MetaData;
import org.elasticsearch.cluster.service.ClusterService;
import org.elasticsearch.common.component.AbstractLifecycleComponent;
import org.elasticsearch.common.inject.Inject;
import org.elasticsearch.common.settings.Settings;

import solutions.siren.license.core.LicenseDecoder;
import solutions.siren.license.core.LicenseValidator;
import solutions.siren.license.core.SirenLicense;

/**
 * Manages verification, installation and deletion of the plugin's license in the cluster state of
 * Elasticsearch.
 */
public class LicenseService extends AbstractLifecycleComponent implements ClusterStateListener {

  /**
   * Elasticsearch's cluster service
   */
  private final ClusterService clusterService;

  /**
   * Decodes licenses with the public key
   */
  private final LicenseDecoder decoder;

  /**
   * The license validator
   */
  private final LicenseValidator validator;

  @Inject
  public LicenseService(final Settings settings, final ClusterService clusterService) {
    super(settings);
    this.clusterService = clusterService;

    // Create the license decoder with the public key found in the classpath
    final ClassLoader classLoader = this.getClass().getClassLoader();
    // The key is looked up through this class's own class loader, so it has to be bundled on the
    // plugin's classpath; without it the service cannot be built at all.
    final URL publicKeyResource = classLoader.getResource("pub.asc");
    if (publicKeyResource == null) {
      throw new IllegalStateException("Unable to load Northwind's public key: not present in classpath");
    }
    // The stream is closed by try-with-resources, and a read failure is rethrown as
    // IllegalStateException so construction fails instead of leaving the decoder unset.
    try (final InputStream is = publicKeyResource.openStream()) {
      final byte[] publicKey = IOUtils.toByteArray(is);
      decoder = new LicenseDecoder(publicKey, "Northwind Labs", "siren-license");
    } catch (final IOException e) {
      throw new IllegalStateException("Unable to load Northwind's public key", e);
    }

    // Initialize the license validator
    validator = new LicenseValidator();
    // This sets a starting count from the cluster state visible at construction; clusterChanged
    // keeps it current afterwards.
    validator.setNumNodes(countDataNodes());
  }

  /**
   * Returns the number of data nodes
   */
  private int countDataNodes() {
    // Only data nodes are counted, so master-only or other non-data nodes do not affect the
    // validator.
    return clusterService.state().nodes().getDataNodes().size();
  }

  /**
   * Returns the current license, or null if none is installed
   */
  public SirenLicense currentLicense() {
    // The stored entry keeps the encoded bytes, so every call decodes them again instead of
    // caching a decoded license.
    final LicenseMetaData metadata = clusterService.state().metaData().custom(LicenseMetaData.TYPE_NAME);
    if (metadata != null && metadata.getLicense() != null) {
      // The SpecialPermission check comes before doPrivileged, so code without that permission is
      // stopped before decoding runs with the plugin's privileges.
      final SecurityManager sm = System.getSecurityManager();
      if (sm != null) {
        sm.checkPermission(new SpecialPermission());
      }
      return AccessController.doPrivileged((PrivilegedAction<SirenLicense>)() -> decoder.decode(metadata.getLicense()));
    }
    return null;
  }

  /**
   * Check that the current license is valid.
   *
   * @return true if the current license is valid
   */
  public boolean isLicenseValid() {
    // A missing license counts as invalid, so the validator is only called with a non-null
    // license.
    final SirenLicense license = currentLicense();
    if (license == null) {
      return false;
    }
    return validator.isValid(license);
  }

  /**
   * Registers the given license in the cluster state
   */
  public void updateLicense(final LicenseUpdateRequest request, final ActionListener<LicenseUpdateResponse> listener) {
    final SecurityManager sm = System.getSecurityManager();
    if (sm != null) {
      sm.checkPermission(new SpecialPermission());
    }
    // The license is decoded before the task is submitted, so the log line shows its decoded form;
    // the cluster state still stores the raw request bytes.
    final SirenLicense license = AccessController.doPrivileged((PrivilegedAction<SirenLicense>)() -> decoder.decode(request.getLicense()));
    logger.info("Registering new Northwind's license: {}", license);
    // AckedClusterStateUpdateTask reports to the listener through newResponse once nodes
    // acknowledge or the request times out.
    clusterService.submitStateUpdateTask("register new license",
            new AckedClusterStateUpdateTask<LicenseUpdateResponse>(request, listener) {

              @Override
              protected LicenseUpdateResponse newResponse(boolean acknowledged) {
                return new LicenseUpdateResponse(acknowledged);
              }

              @Override
              public ClusterState execute(ClusterState currentState) throws Exception {
                final MetaData.Builder mdBuilder = MetaData.builder(currentState.metaData());
                // putCustom replaces any earlier license entry under the same name, so at most one
                // license is kept.
                mdBuilder.putCustom(LicenseMetaData.TYPE_NAME, new LicenseMetaData(request.getLicense()));
                return ClusterState.builder(currentState).metaData(mdBuilder).build();
              }
            });
  }

  /**
   * Deletes the license from the cluster state
   */
  public void deleteLicense(final DeleteLicenseRequest request, final ActionListener<LicenseDeleteResponse> listener) {
    logger.info("Removing Northwind's license");
    clusterService.submitStateUpdateTask("delete license", new AckedClusterStateUpdateTask<LicenseDeleteResponse>(request, listener) {

      @Override
      protected LicenseDeleteResponse newResponse(boolean acknowledged) {
        return new LicenseDeleteResponse(acknowledged);
      }

      @Override
      public ClusterState execute(ClusterState currentState) throws Exception {
        final MetaData metaData = currentState.metaData();
        // Removal is only built when an entry exists; otherwise the unchanged state instance is
        // returned, so nothing is altered.
        final LicenseMetaData currentLicense = (LicenseMetaData) metaData.custom(LicenseMetaData.TYPE_NAME);
        if (currentLicense != null) {
          final MetaData.Builder mdBuilder = MetaData.builder(currentState.metaData());
          mdBuilder.removeCustom(LicenseMetaData.TYPE_NAME);
          return ClusterState.builder(currentState).metaData(mdBuilder).build();
        } else {
          return currentState;
        }
      }
    });
  }

  @Override
  protected void doStart() {
    // Registering here is what makes clusterChanged run; doStop removes the same listener.
    clusterService.addListener(this);
  }

  @Override
  protected void doStop() {
    clusterService.removeListener(this);
  }

  @Override
  protected void doClose() {

  }

  @Override
  public void clusterChanged(ClusterChangedEvent event) {
    // Every cluster change resets the validator's node count, so isLicenseValid checks against the
    // current number of data nodes.
    validator.setNumNodes(event.state().getNodes().getDataNodes().size());
  }
}
