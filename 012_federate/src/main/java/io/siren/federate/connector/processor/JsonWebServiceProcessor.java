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
 * The {@link JsonWebServiceProcessor} class provides a way to interact with any external
 * service that supports JSON webservice call.
 * <p>
 * Required properties:
 * <ul>
 *     <li>resource_name: the name of the service that will be used for the throttling</li>
 *     <li>url or url_from_json_path: The URL that will be called on each request. If both are set, then
 *     url_from_json_path wins.</li>
 * </ul>
 *
 * Optional parameters:
 * <ul>
 *     <li>method: The http method to use. Default: post when input_map is set, else get</li>
 *     <li>requests_per_second: Maximum number of requests per seconds. Each call will be blocked to ensure that
 *     the throughput is not higher than the desired level. If not set, then every call will be executed without
 *     any limitation.</li>
 *     <li>request_type: The type of the body that will be sent. Permitted values: json or form. Default: json.
 *     Only used when input_map is defined.
 *     <ul>
 *         <li>json: The content will be the content of the input_map as JSON content.</li>
 *         <li>form: The content will be the content of the input map as form fields. Each key used to
 *         build the input_map will be used as form field name.</li>
 *     </ul>
 *     </li>
 *     <li>input_map: Map defining the data to send in the request. Each key is a full json path and
 *     the value is the name of the field to use in the request. When this option is not set, then
 *     no request content is sent.</li>
 *     <li>input_default: Default value to apply in each field of the input_map when the json path yields
 *     no value. The format is a map where each key is the target field and the value is the value
 *     to use as default. By default, the target field is not created.</li>
 *     <li>error_output_field: If any error occurs while calling the webservice, then store the root
 *     cause message in the target field. By default, the Exception is propagated.</li>
 *     <li>output_map: Map containing the data to extract from the output of the webservice. Each key
 *     is the name of the field to modify in the document and the value is a full json path. If the field
 *     defined in the output map was not defined, it is created.</li>
 *     <li>output_default: Default value to apply in each field of the output_map when the json path yields
 *     no value. The format is a map where each key is the target field and the value is the value
 *     to use as default. By default, the target field is not created.</li>
 * </ul>
 *
 *
 */
public class JsonWebServiceProcessor extends TypedProcessor {
    private static final Logger LOGGER = LogManager.getLogger(JsonWebServiceProcessor.class);
    public static final String TYPE_NAME = "json-ws";
    private static final int DEFAULT_REQUESTS_PER_SECOND = 0; // no throttling
    private static final int DEFAULT_TIME_OUT_SECONDS = 300;
    private final ProcessorConfig config;
    private final OkHttpClient httpClient;
    private final QuotaRegistry.Quota rateLimiter;
    private final int timeSpaceMs;

    public enum RequestTypes {
        JSON,
        FORM
    }

    private JsonWebServiceProcessor(final String tag, final ProcessorConfig configuration,
                                   final ProcessorServices processorService) {
        super(TYPE_NAME, tag);
        this.config = configuration;
        httpClient = AccessController.doPrivileged((PrivilegedAction<OkHttpClient>)() -> {
            final OkHttpClient.Builder okHttpBuilder = new OkHttpClient.Builder()
                    .connectTimeout(configuration.timeOutSeconds, TimeUnit.SECONDS)
                    .writeTimeout(configuration.timeOutSeconds, TimeUnit.SECONDS)
                    .readTimeout(configuration.timeOutSeconds, TimeUnit.SECONDS);
            if (!StringUtils.isBlank(configuration.username) || !StringUtils.isBlank(configuration.password)) {
                okHttpBuilder.authenticator(new BasicAuthenticator(configuration.username, configuration.password));
            }
            return okHttpBuilder.build();
        });
        this.rateLimiter = processorService.getSingleton(QuotaRegistry.class).getQuota(configuration.resourceName);
        this.timeSpaceMs = rateLimiter.spacingMillis(configuration.requestsPerSecond);
    }

    private Object readValue(final ReadContext readContext, final String jsonPath, final String targetField,
                             final String defaultValue, final BiConsumer<String, Object> keyValueConsumer) {
        Object value;
        try {
            value = readContext.read(jsonPath);
        } catch (PathNotFoundException e) {
            value = null;
        }
        if (value == null) {
            value = defaultValue;
        }

        if (value != null && keyValueConsumer != null) {
            keyValueConsumer.accept(targetField, value);
        }
        return value;
    }

    public final static MediaType JSON_MEDIA_TYPE = MediaType.parse("application/json; charset=utf-8");

    @Override
    protected IngestDocument doExecute(final IngestDocument ingestDocument) throws IOException {
        String debugInfo;
        final String sourceMetadataJson = Strings.toString(XContentFactory.jsonBuilder().map(ingestDocument.getSourceAndMetadata()));
        final ReadContext inputContext = JsonPath.parse(sourceMetadataJson);

        final String url;
        if (config.urlJsonPath == null) {
            url = config.url;
        } else {
            final Object value = readValue(inputContext, config.urlJsonPath, null, null, null);
            if (value == null) {
                throw new ElasticsearchException("The source does not contain an URL using the json path {}",
                        config.urlJsonPath);
            }
            url = value.toString();
        }

        RequestBody body = null;
        if (config.inputMap == null) {
            debugInfo = url;
            if (HttpMethod.requiresRequestBody(config.method)) {
                body = RequestBody.create(null, new byte[0]);
            }
        } else {
            final Map<String, Object> webServiceRequest = new HashMap<>();
            config.inputMap.forEach((keyPath, dest) -> {
                readValue(inputContext, keyPath, dest, config.inputDefault == null ? null : config.inputDefault.get(dest),
                        webServiceRequest::put);
            });
            switch (config.requestType) {
                case JSON:
                    debugInfo = Strings.toString(XContentFactory.jsonBuilder().map(webServiceRequest));
                    body = RequestBody.create(JSON_MEDIA_TYPE, debugInfo);
                    break;
                case FORM:
                    final MultipartBody.Builder bodyBuilder = new MultipartBody.Builder().setType(MultipartBody.FORM);
                    webServiceRequest.forEach((key, value) -> {
                        bodyBuilder.addFormDataPart(key, value.toString());
                    });
                    body = bodyBuilder.build();
                    debugInfo = body.toString();
                    break;
                default:
                    throw new ElasticsearchException("Unsupported request type {}",
                            config.requestType);
            }
        }

        final Request request = new Request.Builder()
                .url(url)
                .method(config.method, body)
                .addHeader("User-Agent", "siren-federate")
                .addHeader("Accept", JSON_MEDIA_TYPE.toString())
                .build();

        this.rateLimiter.throttle(timeSpaceMs);
        try {
            final ReadContext outputContext;
            try (Response response = httpClient.newCall(request).execute()) {
                if (!response.isSuccessful()) {
                    throw new ElasticsearchException("The JSON web service was not successful: {}.  ", response.toString());
                }
                try (ResponseBody responseBody = Objects.requireNonNull(response.body(), "The web service did not return any body")) {
                    final MediaType responseContentType = responseBody.contentType();
                    if (responseContentType != null && !JSON_MEDIA_TYPE.type().equals(responseContentType.type())) {
                        throw new ElasticsearchException("The JSON web service returned an unexpected content type: {}.  ", responseContentType);
                    }
                    try (InputStream input = responseBody.byteStream()) {
                        outputContext = JsonPath.parse(input);
                    }
                }
            }
            try {
                config.outputMap.forEach((dest, keyPath) -> {
                    readValue(outputContext, keyPath, dest, config.outputDefault != null ? config.outputDefault.get(dest) : null,
                            ingestDocument::setFieldValue);
                });
            } catch (Exception e) {
                throw new ElasticsearchException("JSON WebService call failed. {}.", e, debugInfo);
            }
        } catch (Exception e) {
            if (config.errorOutputField.isEmpty()) {
                throw e;
            }
            ingestDocument.setFieldValue(config.errorOutputField, ExceptionUtils.getRootCauseMessage(e));
        }

        if (config.debug) {
            LOGGER.debug(ingestDocument::toString);
        }
        return ingestDocument;
    }

    /**
     * The Factory used for creating a JsonWebServiceProcessor</br/>
     * {@link Factory#processorService} is used to keep track of the Quota registry.
     */
    public static final class Factory implements Processor.Factory {
        private final ProcessorServices processorService;

        public Factory(final ProcessorServices processorService) {
            this.processorService = processorService;
        }

        public JsonWebServiceProcessor newProcessor(final Map<String, Processor.Factory> registry, final String processorTag,
                                                    final Map<String, Object> config) {
            return new JsonWebServiceProcessor(processorTag, new ProcessorConfig(processorTag, config), processorService);
        }

        @Override
        public Processor create(final Map<String, Processor.Factory> registry, final String processorTag,
                                final String description, final Map<String, Object> config) throws Exception {
            return newProcessor(registry, processorTag, config);
        }
    }

    static class ProcessorConfig {
        private final String method;
        private final String url;
        private final String urlJsonPath;
        private final int requestsPerSecond;
        private final String resourceName;
        private final RequestTypes requestType;
        private final Map<String, String> inputMap;
        private final Map<String, String> inputDefault;
        private final Map<String, String> outputMap;
        private final Map<String, String> outputDefault;
        private final String errorOutputField;
        private final boolean debug;
        private final int timeOutSeconds;
        private final String username;
        private final String password;

        ProcessorConfig(final String processorTag, final Map<String, Object> config) {
            method = ConfigurationUtils.readStringProperty(TYPE_NAME, processorTag, config, "method", config.containsKey("input_map") ? "post" : "get").toUpperCase();
            url = ConfigurationUtils.readOptionalStringProperty(TYPE_NAME, processorTag, config, "url");
            urlJsonPath = ConfigurationUtils.readOptionalStringProperty(TYPE_NAME, processorTag, config, "url_from_json_path");
            requestsPerSecond =ConfigurationUtils.readIntProperty(TYPE_NAME, processorTag, config, "requests_per_second", DEFAULT_REQUESTS_PER_SECOND);
            resourceName = ConfigurationUtils.readStringProperty(TYPE_NAME, processorTag, config, "resource_name");

            final String type = ConfigurationUtils.readStringProperty(TYPE_NAME, processorTag, config, "request_type", RequestTypes.JSON.name());
            try {
                requestType = RequestTypes.valueOf(type.toUpperCase());
            } catch (IllegalArgumentException e) {
                throw ConfigurationUtils.newConfigurationException(TYPE_NAME, processorTag, null, "Unknown [request_type]: " + type);
            }
            inputMap   = ConfigurationUtils.readOptionalMap(TYPE_NAME, processorTag, config, "input_map");
            inputDefault = ConfigurationUtils.readOptionalMap(TYPE_NAME, processorTag, config, "input_default");
            outputMap  = ConfigurationUtils.readMap(TYPE_NAME, processorTag, config, "output_map");
            outputDefault = ConfigurationUtils.readOptionalMap(TYPE_NAME, processorTag, config, "output_default");
            errorOutputField = ConfigurationUtils.readStringProperty(TYPE_NAME, processorTag, config, "error_output_field", "");
            debug      = ConfigurationUtils.readBooleanProperty(TYPE_NAME, processorTag, config, "debug", false);
            timeOutSeconds = ConfigurationUtils.readIntProperty(TYPE_NAME, processorTag, config, "time_out", DEFAULT_TIME_OUT_SECONDS);
            username = ConfigurationUtils.readStringProperty(TYPE_NAME, processorTag, config, "username", "");
            password = ConfigurationUtils.readStringProperty(TYPE_NAME, processorTag, config, "password", "");

            if (this.url == null && this.urlJsonPath == null) {
                throw ConfigurationUtils.newConfigurationException(TYPE_NAME, processorTag, null, "[url] or [url_from_json_path] required property is missing");
            }
        }
    }

    static class BasicAuthenticator implements Authenticator {

        private static final String AUTHORIZATION_HEADER = "Authorization";

        private final String username;
        private final String password;

        private BasicAuthenticator(final String username, final String password) {
            this.username = username;
            this.password = password;
        }

        @Override
        public Request authenticate(final Route route, final Response response) {
            if (response.request().header(AUTHORIZATION_HEADER) != null) {
                return null;
            }
            final String credential = Credentials.basic(username, password);
            return response.request().newBuilder().header(AUTHORIZATION_HEADER, credential).build();
        }
    }

}
