/*
 * Ingest processor that sends selected values of a document as a JSON body to a configured HTTP
 * endpoint, then copies selected values of the JSON reply back into the document. The document's
 * source and metadata are serialized to JSON and read with JsonPath through input_map to build the
 * request. Each call is first paced by a ResourceQuota shared under resource_name. output_map then
 * maps JsonPath expressions on the reply onto document fields. Failures either propagate or, when
 * error_output_field is set, become a message stored in the document.
 */
package io.siren.federate.connector.processor;

import com.jayway.jsonpath.JsonPath;
import com.jayway.jsonpath.PathNotFoundException;
import com.jayway.jsonpath.ReadContext;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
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
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;
import okhttp3.Route;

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

public class JsonWebServiceProcessor extends TypedProcessor {

	private final Logger logger = LogManager.getLogger(JsonWebServiceProcessor.class);

	public static final String TYPE = "json-ws";

	/**
	 * Zero requests per second yields a zero interval, which turns pacing off.
	 */
	private static final int DEFAULT_REQUESTS_PER_SECOND = 0;
	/**
	 * Applied separately to the connect, write and read timeouts of the HTTP client.
	 */
	private static final int DEFAULT_TIMEOUT_SECONDS = 300;

	private final Configuration configuration;
	private final OkHttpClient httpClient;
	private final ResourceQuotas.ResourceQuota quota;
	/**
	 * Pause between calls in ms, derived once from requests_per_second; for example, 4 per second
	 * gives 250.
	 */
	private final int intervalMs;

	private JsonWebServiceProcessor(String tag, Configuration configuration, ProcessSingletonRegistry processorService){
		super(TYPE, tag);
		this.configuration = configuration;
		// The client is built inside a privileged block, and each processor instance gets its own
		// client carrying the configured timeouts and optional credentials.
		this.httpClient = AccessController.doPrivileged((PrivilegedAction<OkHttpClient>) () -> {
			OkHttpClient.Builder builder = new OkHttpClient.Builder()
					.connectTimeout(configuration.timeoutSeconds, TimeUnit.SECONDS)
					.writeTimeout(configuration.timeoutSeconds, TimeUnit.SECONDS)
					.readTimeout(configuration.timeoutSeconds, TimeUnit.SECONDS);
			// Basic authentication is set up when either credential is non-blank, so a username
			// with an empty password still sends credentials.
			if (!StringUtils.isBlank(configuration.username) || !StringUtils.isBlank(configuration.password)){
				builder.authenticator(new BasicAuthenticator(configuration.username, configuration.password));
			}
			return builder.build();
		});
		// Quotas are keyed by resource name in a registry-wide singleton, so every processor
		// naming the same resource shares one pacing clock.
		this.quota = processorService.getSingleton(ResourceQuotas.class).getQuota(configuration.resourceName);
		this.intervalMs = quota.computeIntervalMs(configuration.requestsPerSecond);
	}

	/**
	 * Reads one JsonPath value and hands it to the consumer under targetField. A missing path
	 * counts as null and falls back to defaultValue. If both are null the field is skipped, so it
	 * is absent from the request or left untouched in the document.
	 */
	private void copyValue(ReadContext readContext, String jsonPath, String targetField, String defaultValue, BiConsumer<String, Object> keyValueConsumer){
		Object value;
		try {
			value = readContext.read(jsonPath);
		} catch (PathNotFoundException pnfe){
			value = null;
		}
		if (value == null) value = defaultValue;
		if (value != null){
			keyValueConsumer.accept(targetField, value);
		}
	}

	public static final MediaType JSON_MEDIA_TYPE = MediaType.parse("application/json; charset=utf-8");

	@Override
	protected IngestDocument doExecute(IngestDocument ingestDocument) throws IOException {
		// Extract some path from the document with a static input map.
		String sourceMetadataJson = Strings.toString(XContentFactory.jsonBuilder().map(ingestDocument.getSourceAndMetadata()));
		// The whole source-and-metadata map is parsed, so input paths address the document as
		// XContent serialized it, with metadata fields alongside source fields.
		final ReadContext inputContext = JsonPath.parse(sourceMetadataJson);
		Map<String, Object> webServiceRequest = new HashMap<>();
		// Keys of input_map are JsonPath expressions on the document and values are request field
		// names, and defaults are looked up by request field name. Example: input_map {"$.title":
		// "q"} with input_default {"q": "none"} and no title in the document sends {"q": "none"}.
		configuration.inputMap.forEach((jsonPath, dest) -> copyValue(inputContext, jsonPath, dest, configuration.inputDefaults != null ? configuration.inputDefaults.get(dest) : null, webServiceRequest::put));
		String webServiceJson = Strings.toString(XContentFactory.jsonBuilder().map(webServiceRequest));
		RequestBody body = RequestBody.create(JSON_MEDIA_TYPE, webServiceJson);
		// Prepare the HTTP request.
		final Request request = new Request.Builder()
				.url(configuration.url.toString())
				.method(configuration.method, body)
				.addHeader("User-Agent", "siren-federate")
				.addHeader("Accept", JSON_MEDIA_TYPE.toString())
				.build();
		// Delay if necessary.
		quota.throttle(intervalMs);
		// Execute the request.
		try (Response response = httpClient.newCall(request).execute()){
			// A non-success status is raised inside the try, so the error_output_field branch
			// below handles it like any other failure.
			if (!response.isSuccessful()){
				throw new ElasticsearchException("The JSON web service was not successful: {}.  ", response.toString());
			}
			final ReadContext outputContext;
			// A missing body fails here with a NullPointerException, which the outer catch also
			// handles.
			try (ResponseBody responseBody = Objects.requireNonNull(response.body(), "The web service did not return any body")){
				MediaType responseContentType = responseBody.contentType();
				// Only the primary type of the reply is compared with that of the JSON media type,
				// and a reply with no content type is accepted.
				if (responseContentType != null && !JSON_MEDIA_TYPE.type().equals(responseContentType.type())){
					throw new ElasticsearchException("The JSON web service returned an unexpected content type: {}.  ", responseContentType);
				}
				try (InputStream input = responseBody.byteStream()){
					outputContext = JsonPath.parse(input);
				}
			}
			try {
				// Here the mapping runs the other way: keys are document fields and values are
				// JsonPath expressions on the reply, and each hit is written with setFieldValue.
				// Failures are wrapped together with the sent JSON for context.
				configuration.outputMap.forEach((dest, jsonPath) -> copyValue(outputContext, jsonPath, dest, configuration.outputDefaults != null ? configuration.outputDefaults.get(dest) : null, ingestDocument::setFieldValue));
			} catch (Exception e) {
				throw new ElasticsearchException("JSON WebService call failed. The sent JSON structure was: {}.", e, webServiceJson);
			}
		} catch (Exception e){
			// With no error field configured, the failure is rethrown unchanged. Otherwise the
			// root-cause message is stored in that field and the document is still returned,
			// keeping any output fields already set.
			if (configuration.errorOutputField.isEmpty()){
				throw e;
			} else {
				ingestDocument.setFieldValue(configuration.errorOutputField, ExceptionUtils.getRootCauseMessage(e));
			}
		}
		// Logs the resulting document only when debug is set; the supplier defers building the
		// string until the logger needs it.
		if (configuration.debug){
			logger.debug(ingestDocument::toString);
		}
		return ingestDocument;
	}

	/**
	 * Settings parsed from the processor's config map. url, resource_name, input_map and
	 * output_map are read without a default, while the two default maps are optional and may be
	 * null, hence the null checks in doExecute.
	 */
	static class Configuration {
		private final String method;
		private final URI url;
		private final int requestsPerSecond;
		private final String resourceName;
		private final Map<String, String> inputMap;
		private final Map<String, String> inputDefaults;
		private final Map<String, String> outputMap;
		private final Map<String, String> outputDefaults;
		private final String errorOutputField;
		private final boolean debug;
		private final int timeoutSeconds;
		private final String username;
		private final String password;

		Configuration(final String processorTag, final Map<String, Object> config) {
			// Upper-cased, defaulting to POST, as the input_map is always sent as the body.
			this.method = ConfigurationUtils.readStringProperty(TYPE, processorTag, config, "method", "post").toUpperCase();
			// URI.create rejects a malformed url with an IllegalArgumentException while the
			// processor is being created.
			this.url = URI.create(ConfigurationUtils.readStringProperty(TYPE, processorTag, config, "url"));
			this.requestsPerSecond = ConfigurationUtils.readIntProperty(TYPE, processorTag, config, "requests_per_second", DEFAULT_REQUESTS_PER_SECOND);
			this.resourceName = ConfigurationUtils.readStringProperty(TYPE, processorTag, config, "resource_name");
			// From document path to web service JSON fields.
			this.inputMap = ConfigurationUtils.readMap(TYPE, processorTag, config, "input_map");
			this.inputDefaults = ConfigurationUtils.readOptionalMap(TYPE, processorTag, config, "input_default");
			// From document fields to web service JSON paths.
			this.outputMap = ConfigurationUtils.readMap(TYPE, processorTag, config, "output_map");
			this.outputDefaults = ConfigurationUtils.readOptionalMap(TYPE, processorTag, config, "output_default");
			// Provide a field into which the error message is written if provided.
			// If empty, errors are thrown like other ingest errors.
			this.errorOutputField = ConfigurationUtils.readStringProperty(TYPE, processorTag, config, "error_output_field", "");
			// More log messages.
			this.debug = ConfigurationUtils.readBooleanProperty(TYPE, processorTag, config, "debug", false);
			this.timeoutSeconds = ConfigurationUtils.readIntProperty(TYPE, processorTag, config, "time_out", DEFAULT_TIMEOUT_SECONDS);
			// Authentication.
			this.username = ConfigurationUtils.readStringProperty(TYPE, processorTag, config, "username", "");
			this.password = ConfigurationUtils.readStringProperty(TYPE, processorTag, config, "password", "");
		}
	}

	/**
	 * Creates processors that all share the registry passed in here, and therefore the same quota
	 * singletons.
	 */
	public static final class Factory implements org.elasticsearch.ingest.Processor.Factory {

		private final ProcessSingletonRegistry processorService;

		public Factory(final ProcessSingletonRegistry processorService) {
			this.processorService = processorService;
		}

		public JsonWebServiceProcessor createProcessor(final Map<String, Processor.Factory> registry, final String processorTag, final Map<String, Object> config) {
			return new JsonWebServiceProcessor(processorTag, new Configuration(processorTag, config), processorService);
		}

		@Override
		public Processor create(Map registry, String processorTag, String description, Map config) throws Exception {
			return createProcessor(registry, processorTag, config);
		}
	}

	/**
	 * Supplies Basic credentials when OkHttp receives an authentication challenge from the server.
	 */
	static class BasicAuthenticator implements Authenticator {

		private static final String HEADER_NAME = "Authorization";

		private final String username;
		private final String password;

		private BasicAuthenticator(String username, String password) {
			this.username = username;
			this.password = password;
		}

		@Override
		public Request authenticate(Route route, Response response) {
			// A request that already carries Authorization was rejected with these credentials, so
			// returning null stops OkHttp from retrying endlessly.
			if (response.request().header(HEADER_NAME) != null) {
				return null; // Give up, we've already failed to authenticate.
			}

			String credential = Credentials.basic(username, password);
			return response.request().newBuilder()
					.header(HEADER_NAME, credential)
					.build();
		}
	}
}
