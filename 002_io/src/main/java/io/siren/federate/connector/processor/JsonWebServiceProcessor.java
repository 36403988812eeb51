/*
 * Implements an ingest processor that, for each document, builds an HTTP request from the
 * document's fields, calls a web service and copies values from its JSON response back into the
 * document. The Factory reads the pipeline settings into a Configuration. The constructor builds
 * one OkHttpClient, adding BasicAuthenticator when credentials are given, and registers with a
 * throttle shared by resource_name. processDocument serialises the document to JSON, resolves the
 * URL and request body through extractValue, waits on the throttle, runs the call and maps the
 * response through output_map. Failures either propagate or are written to error_output_field.
 */
package io.siren.federate.connector.processor;

import com.jayway.jsonpath.JsonPath;
import com.jayway.jsonpath.PathNotFoundException;
import com.jayway.jsonpath.ReadContext;

import java.io.IOException;
import java.io.InputStream;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.TimeUnit;
import java.util.function.BiConsumer;

import okhttp3.Authenticator;
import okhttp3.Credentials;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;
import okhttp3.Route;
import okhttp3.internal.http.HttpMethod;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.elasticsearch.ElasticsearchException;
import org.elasticsearch.common.Strings;
import org.elasticsearch.xcontent.XContentFactory;
import org.elasticsearch.ingest.ConfigurationUtils;
import org.elasticsearch.ingest.IngestDocument;
import org.elasticsearch.ingest.Processor;

/**
 * Performs HTTP request to an endpoint and processes a JSON response.
 *
 * Example:
 * <pre>
 *     "processors":[
 *         {
 *             "json-ws":{
 *                 "method":"get"
 *                 "url":"https://jsonplaceholder.typicode.com/todos/1",
 *                 "resource_name":"TypeicodeFakeObject",
 *                 "requests_per_second":50,
 *                 "output_map": {
 *                     "userId": "userId",
 *                     "id": "id",
 *                     "title": "title",
 *                 },
 *             }
 *         }
 *     ]
 * </pre>
 */
public class JsonWebServiceProcessor extends BaseProcessor {
    private static final Logger LOG = LogManager.getLogger(JsonWebServiceProcessor.class);

    public static final String TYPE = "json-ws";
    private static final int DEFAULT_REQUESTS_PER_SECOND = 0;
    private static final int DEFAULT_TIME_OUT = 300;

    private final Configuration configuration;
    private final OkHttpClient httpClient;
    /**
     * Obtained from ThrottleRegistry by resource_name, so processors with the same resource_name
     * draw from one throttle; throttleId identifies this processor's registration with its
     * requests_per_second.
     */
    private final ThrottleRegistry.Throttle throttle;
    private final int throttleId;

    private JsonWebServiceProcessor(String tag, Configuration configuration,
                                    ProcessorServices processorService) {
        super(TYPE, tag);
        this.configuration = configuration;

        // The client is built inside doPrivileged so that its construction runs with this code's
        // own permissions rather than those of every caller on the stack.
        httpClient = AccessController.doPrivileged((PrivilegedAction<OkHttpClient>) () -> {
            OkHttpClient.Builder httpClientBuilder = new OkHttpClient.Builder()
                    .connectTimeout(configuration.timeOut, TimeUnit.SECONDS)
                    .writeTimeout(configuration.timeOut, TimeUnit.SECONDS)
                    .readTimeout(configuration.timeOut, TimeUnit.SECONDS);


            // An authenticator is installed when either credential is non-blank; the other one is
            // passed on as it is, possibly empty.
            if(!StringUtils.isBlank(configuration.username) || !StringUtils.isBlank(configuration.password)) {
                httpClientBuilder.authenticator(new BasicAuthenticator(configuration.username, configuration.password));
            }
            return httpClientBuilder.build();
        });

        throttle = processorService.getService(ThrottleRegistry.class).getThrottle(configuration.resourceName);
        throttleId = throttle.register(configuration.requestsPerSecond);
    }

    /**
     * Reads one JSON path from input. A missing path or a null value falls back to defaultValue,
     * and only a non-null result is handed to consumer as (destination, value). The value is also
     * returned, which lets the URL lookup pass a null consumer and destination. For example,
     * input_map {"$.user.id": "userId"} on a document with user.id 7 puts userId=7 into the
     * request map.
     */
    private Object extractValue(ReadContext input, String path, String destination, String defaultValue,
                                BiConsumer<String, Object> consumer) {
        Object value;
        try {
            value = input.read(path);
        } catch (PathNotFoundException pathNotFoundException) {
            value = null;
        }
        if (value == null) {
            value = defaultValue;
        }
        if (value != null && consumer != null) {
            consumer.accept(destination, value);
        }
        return value;
    }

    public static final MediaType JSON_MEDIA_TYPE = MediaType.parse("application/json; charset=utf-8");

    @Override
    protected IngestDocument processDocument(IngestDocument document) throws IOException {
        // Source and metadata are serialised together, so JSON paths can address metadata fields
        // as well as source fields.
        String source = Strings.toString(XContentFactory.jsonBuilder().map(document.getSourceAndMetadata()));
        ReadContext input = JsonPath.parse(source);
        String url;

        if (configuration.urlFromJsonPath == null) {
            url = configuration.url;
        } else {
            // The path result is turned into a string, so a numeric value also yields a URL
            // string; a missing value stops processing before any request is built.
            final Object urlObj = extractValue(input, configuration.urlFromJsonPath, null, null, null);
            if (urlObj == null) {
                throw new ElasticsearchException("The source does not contain an URL using the json path {}",
                        configuration.urlFromJsonPath);
            } else {
                url = urlObj.toString();
            }
        }

        final String debugInfo;
        final RequestBody requestBody;

        // Without input_map no content is sent (an empty body where the method needs one), and
        // debugInfo holds the configured url.
        if (configuration.inputMap == null) {
            debugInfo = configuration.url;
            requestBody = HttpMethod.requiresRequestBody(configuration.method) ? RequestBody.create(null, new byte[0]) : null;
        } else {
            final Map<String, Object> webServiceRequest = new HashMap<>();
            // Keys of input_map are JSON paths into the document and its values are request field
            // names; input_default is looked up by the request field name, not by the path.
            configuration.inputMap.forEach((k, v) ->
                    extractValue(input, k, v,
                        configuration.inputDefault == null ? null : configuration.inputDefault.get(v),
                            webServiceRequest::put));

            switch (configuration.requestType) {
                case JSON:
                    final String json = Strings.toString(XContentFactory.jsonBuilder().map(webServiceRequest));
                    requestBody = RequestBody.create(JSON_MEDIA_TYPE, json);
                    debugInfo = json;
                    break;

                case FORM:
                    final MultipartBody.Builder builder = new MultipartBody.Builder().setType(MultipartBody.FORM);
                    // Each value becomes a text part through toString, so nested maps or lists are
                    // sent as their string form.
                    webServiceRequest.forEach((k, v) -> builder.addFormDataPart(k, v.toString()));
                    requestBody = builder.build();
                    debugInfo = requestBody.toString();
                    break;

                default:
                    throw new ElasticsearchException("Unsupported request type {}", configuration.requestType);
            }


        }

        // OkHttp rejects a body on GET and requires one on POST. An explicit GET with input_map is
        // therefore thrown here, before the try, so error_output_field does not capture it.
        Request request = new Request.Builder()
                .url(url)
                .method(configuration.method, requestBody)
                .addHeader("User-Agent", "siren-federate")
                .addHeader("Accept", JSON_MEDIA_TYPE.toString())
                .build();

        // Blocks on the throttle before the call, so time spent waiting does not count toward the
        // HTTP timeouts.
        throttle.acquire(throttleId);
        // Try-with-resources closes the Response whether the body was read or an exception was
        // thrown.
        try (final Response response = httpClient.newCall(request).execute()) {
            if (response.isSuccessful()) {
                final ReadContext output;
                try (final ResponseBody body = Objects.requireNonNull(response.body(),
                        "The web service did not return any body")) {
                    final MediaType contentType = body.contentType();
                    if (contentType == null || JSON_MEDIA_TYPE.type().equals(contentType.type())) {
                        try (final InputStream inputStream = body.byteStream()) {
                            output = JsonPath.parse(inputStream);
                        }
                    } else {
                        throw new ElasticsearchException("The JSON web service returned an unexpected content type: {}.  ",
                                contentType);
                    }
                }

                try {
                    // Here the direction flips: output_map keys are document field names, its
                    // values are JSON paths into the response, and output_default is keyed by the
                    // field name. With output_map {"title": "$.title"} and a response {"title":
                    // "x"}, the document gets title=x. A field whose path is missing and that has
                    // no default is left untouched.
                    configuration.outputMap.forEach((k, v) ->
                            extractValue(
                                    output, v, k,
                                    configuration.outputDefault != null ? configuration.outputDefault.get(k) : null,
                                    document::setFieldValue));
                } catch (Exception exception) {
                    // Errors from setting fields are wrapped with debugInfo (the request JSON, the
                    // form body description or the configured url) to show what was sent.
                    throw new ElasticsearchException("JSON WebService call failed. {}.", exception, debugInfo);
                }
            } else {
                throw new ElasticsearchException(
                        "The JSON web service was not successful: {}.  ", response.toString());
            }
        } catch (Exception failure) {
            // Failures from the call, the status check, parsing and mapping all land here. When
            // error_output_field is set, the root cause message is stored in that field and the
            // document goes on down the pipeline instead of failing.
            if (configuration.errorOutputField.isEmpty()) {
                throw failure;
            } else {
                document.setFieldValue(configuration.errorOutputField, ExceptionUtils.getRootCauseMessage(failure));
            }
        }

        if (configuration.debug) {
            // The supplier form defers building the document string until debug logging is
            // enabled.
            LOG.debug(document::toString);
        }

        return document;
    }


    /**
     * Builds one processor per pipeline definition; each call parses its config into a fresh
     * Configuration and reuses the ProcessorServices given at construction.
     */
    public static final class Factory implements Processor.Factory {
        private final ProcessorServices processorService;

        public Factory(ProcessorServices processorService) {
            this.processorService = processorService;
        }

        public JsonWebServiceProcessor createProcessor(
                Map<String, Processor.Factory> processorFactories, String tag,
                Map<String, Object> config) {

            return new JsonWebServiceProcessor(tag, new Configuration(tag, config), processorService);
        }

        @Override
        public Processor create(Map map, String s, Map map1) throws Exception {
            return createProcessor(map, s, map1);
        }
    }

    public enum RequestTypes {
        JSON,
        FORM
    }

    /**
     * Parsed once per processor. Reading fails with a configuration exception when resource_name
     * or output_map is absent, when request_type is neither JSON nor FORM, or when neither url nor
     * url_from_json_path is given.
     */
    static class Configuration {
        private final String method;
        private final String url;
        /**
         * When set, it takes precedence over url when choosing the request target.
         */
        private final String urlFromJsonPath;
        private final int requestsPerSecond;
        private final String resourceName;
        private final RequestTypes requestType;
        private final Map<String, String> inputMap;
        private final Map<String, String> inputDefault;
        private final Map<String, String> outputMap;
        private final Map<String, String> outputDefault;
        private final String errorOutputField;
        private final boolean debug;
        private final int timeOut;
        private final String username;
        private final String password;

        Configuration(String tag, Map<String, Object> config) {
            // Upper-cased; the default is POST when input_map is set, else GET.
            method = ConfigurationUtils.readStringProperty(TYPE, tag, config, "method", config.containsKey("input_map") ? "post" : "get").toUpperCase();
            url = ConfigurationUtils.readOptionalStringProperty(TYPE, tag, config, "url");
            urlFromJsonPath = ConfigurationUtils.readOptionalStringProperty(TYPE, tag, config, "url_from_json_path");
            requestsPerSecond = ConfigurationUtils.readIntProperty(
                    TYPE, tag, config, "requests_per_second", DEFAULT_REQUESTS_PER_SECOND);
            resourceName = ConfigurationUtils.readStringProperty(TYPE, tag, config, "resource_name");
            final String type = ConfigurationUtils.readStringProperty(TYPE, tag, config, "request_type",
                    RequestTypes.JSON.name());
            try {
                // Matching is case-insensitive, so "form" and "FORM" both select FORM.
                requestType = RequestTypes.valueOf(type.toUpperCase());
            } catch (IllegalArgumentException exception) {
                throw ConfigurationUtils.newConfigurationException(TYPE, tag, null, "Unknown [request_type]: " + type);
            }
            inputMap = ConfigurationUtils.readOptionalMap(TYPE, tag, config, "input_map");
            inputDefault = ConfigurationUtils.readOptionalMap(TYPE, tag, config, "input_default");
            outputMap = ConfigurationUtils.readMap(TYPE, tag, config, "output_map");
            outputDefault = ConfigurationUtils.readOptionalMap(TYPE, tag, config, "output_default");
            // An empty string means failures are rethrown rather than recorded.
            errorOutputField = ConfigurationUtils.readStringProperty(TYPE, tag, config, "error_output_field", "");
            debug = ConfigurationUtils.readBooleanProperty(TYPE, tag, config, "debug", false);
            // Seconds, applied separately to connect, write and read; the default is 300.
            timeOut = ConfigurationUtils.readIntProperty(TYPE, tag, config, "time_out", DEFAULT_TIME_OUT);
            username = ConfigurationUtils.readStringProperty(TYPE, tag, config, "username", "");
            password = ConfigurationUtils.readStringProperty(TYPE, tag, config, "password", "");

            if (url == null && urlFromJsonPath == null) {
                throw ConfigurationUtils.newConfigurationException(TYPE, tag, null,
                        "[url] or [url_from_json_path] required property is missing");
            }
        }
    }

    /**
     * OkHttp calls authenticate after a 401 response; returning null stops the retry, and the 401
     * response is returned to the caller.
     */
    static class BasicAuthenticator implements Authenticator {
        private static final String AUTHORIZATION_HEADER = "Authorization";

        private final String username;
        private final String password;

        private BasicAuthenticator(String username, String password) {
            this.username = username;
            this.password = password;
        }

        @Override
        public Request authenticate(Route route, Response response) {

            // If the failed request already carried credentials, they were rejected, so giving up
            // here prevents an endless retry loop.
            if (response.request().header(AUTHORIZATION_HEADER) != null) {
                return null;
            }

            // Credentials go only to the scheme, host and port of the first request in the chain;
            // after a redirect from host a to host b, no header is added.
            if (!isSameOrigin(originalUrl(response), response.request().url())) {
                return null;
            }

            final String credential = Credentials.basic(username, password);
            return response.request().newBuilder().header(AUTHORIZATION_HEADER, credential).build();
        }

        private static HttpUrl originalUrl(Response response) {
            // Walks priorResponse back through redirects and retries to the request that started
            // the call.
            Response first = response;
            while (first.priorResponse() != null) {
                first = first.priorResponse();
            }
            return first.request().url();
        }

        private static boolean isSameOrigin(HttpUrl origin, HttpUrl current) {
            // Hosts compare case-insensitively, and HttpUrl reports the default port when none is
            // written, so an https URL with port 443 matches one with no port.
            return origin.scheme().equals(current.scheme())
                    && origin.host().equalsIgnoreCase(current.host())
                    && origin.port() == current.port();
        }
    }
}
