/*
 * Builds the set of planner features a REST request enables. It merges comma-separated names from
 * the siren-federate-features header and from the URL parameter of the same name. When neither
 * source names SQP or AQP, the cluster's planner type setting decides which of the two is added,
 * so the result always holds at least one of them.
 */
package io.siren.federate.core.support;

import io.siren.federate.core.action.planner.aqp.RequestContext;
import io.siren.federate.core.planner.PlannerSettings;

import java.util.Arrays;
import java.util.EnumSet;
import java.util.function.Function;

import org.elasticsearch.cluster.service.ClusterService;
import org.elasticsearch.rest.RestRequest;

/**
 * Helper for extracting Federate enabled features from RestRequest.
 */
public class RequestFeatures {

    private RequestFeatures() {
    }

    /**
     * Returns set of features enabled at request level.
     */
    public static EnumSet<RequestContext.Feature> resolveFeatures(RestRequest request, ClusterService clusterService) {
        EnumSet<RequestContext.Feature> features = EnumSet.noneOf(RequestContext.Feature.class);
        parseHeaderFeatures(request::header, features);
        // Parameters are parsed after headers into the same set. Since an EnumSet holds no
        // duplicates, a feature named in both places is kept once.
        parseHeaderFeatures(request::param, features);
        // Always use cluster planning if SQP/AQP features not added explicitly.
        if (features.stream().noneMatch(feature ->  feature == RequestContext.Feature.SQP || feature == RequestContext.Feature.AQP)) {
            addPlannerFeature(features, clusterService);
        }
        return features;
    }

    private static void addPlannerFeature(EnumSet<RequestContext.Feature> features, ClusterService clusterService) {
        // The cluster-state metadata settings are passed as the primary source, so a dynamically
        // set planner type takes precedence over the node's own configuration.
        var dynamicSettings = clusterService.state().metadata().settings();
        var nodeSettings = clusterService.getSettings();
        var federatePlannerType = PlannerSettings.plannerType.get(dynamicSettings, nodeSettings);
        // Only the exact value static selects SQP. Any other value selects AQP.
        features.add(federatePlannerType.equals("static") ? RequestContext.Feature.SQP : RequestContext.Feature.AQP);
    }

    /**
     * Example: the value " sqp , unknown " is split, trimmed and upper-cased to SQP and UNKNOWN.
     * SQP is added, and a name matching no constant is silently dropped. A missing header adds
     * nothing.
     */
    public static void parseHeaderFeatures(Function<String, String> getHeader, EnumSet<RequestContext.Feature> features) {
        var header = getHeader.apply("siren-federate-features");
        if (header != null) {
            Arrays.stream(header.split(","))
                    .map(String::trim)
                    .map(String::toUpperCase)
                    .forEach(v -> {
                        try {
                            features.add(RequestContext.Feature.valueOf(v));
                        } catch (IllegalArgumentException ignored) {
                            // Ignoring invalid features
                        }
                    });
        }
    }

}
