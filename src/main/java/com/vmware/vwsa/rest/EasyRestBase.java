package com.vmware.vwsa.rest;

import com.google.gson.Gson;

import jakarta.validation.constraints.NotNull;

import java.util.Map;

import org.apache.hc.client5.http.classic.HttpClient;
import org.apache.hc.client5.http.config.ConnectionConfig;
import org.apache.hc.client5.http.config.RequestConfig;
import org.apache.hc.client5.http.impl.classic.HttpClientBuilder;
import org.apache.hc.client5.http.impl.io.PoolingHttpClientConnectionManager;
import org.apache.hc.core5.http.io.SocketConfig;
import org.apache.hc.core5.util.Timeout;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.http.client.HttpComponentsClientHttpRequestFactory;
import org.springframework.web.client.RestTemplate;

/**
 * Base REST client. Subclasses supply the host and the default headers, and every call goes
 * through request(), which rejects non-2xx statuses.
 */
public abstract class EasyRestBase implements EasyRest {
    private static final Logger log = LoggerFactory.getLogger(EasyRestBase.class);

    protected RestTemplate restTemplate;

    /**
     * Gson instances are thread-safe, so one shared instance serializes request bodies for all
     * callers.
     */
    protected final static Gson gson = new Gson();

    // Base API context such as "/rest/v2/"
    private final String baseApiContext;

    /**
     * Uses a RestTemplate whose pooled client applies a 15-second limit to connecting, to each
     * socket read, and to leasing a pooled connection.
     */
    public EasyRestBase(String baseApiContext) {
        this(baseApiContext, defaultRestTemplate());
    }

    public EasyRestBase(String baseApiContext, RestTemplate restTemplate) {
        this.baseApiContext = baseApiContext;
        this.restTemplate = restTemplate;
    }

    private static RestTemplate defaultRestTemplate() {
        HttpComponentsClientHttpRequestFactory requestFactory = new HttpComponentsClientHttpRequestFactory();

        // Set the connect timeout to avoid request getting stuck at the client side. When the server is
        // unresponsive, the client can get stuck indefinitely.

        // Configure the connection pool parameters  with the same timeout value
        final int TIMEOUT_SECONDS = 15;
        // One value bounds each phase separately, so a request can take longer than 15 s in total
        // when several phases are slow.
        Timeout timeout = Timeout.ofSeconds(TIMEOUT_SECONDS);

        requestFactory.setConnectTimeout(timeout.toDuration());

        // Configure the connection manager
        ConnectionConfig connectionConfig = ConnectionConfig.custom()
                .setConnectTimeout(timeout)
                .build();
        // The socket timeout limits each wait for data on an open connection, so a server that
        // stops answering fails the call instead of hanging it.
        SocketConfig socketConfig = SocketConfig.custom()
                .setSoTimeout(timeout)
                .build();
        // This limits how long a request waits for a free connection when the pool is exhausted.
        RequestConfig requestConfig = RequestConfig.custom()
                .setConnectionRequestTimeout(timeout)
                .build();
        PoolingHttpClientConnectionManager connectionManager = new PoolingHttpClientConnectionManager();
        connectionManager.setDefaultSocketConfig(socketConfig);
        connectionManager.setDefaultConnectionConfig(connectionConfig);

        // Create an HTTP client
        HttpClient httpClient = HttpClientBuilder.create()
                .setConnectionManager(connectionManager)
                .setDefaultRequestConfig(requestConfig)
                .build();

        // Build the RestTemplate
        RestTemplate restTemplate = new RestTemplate();
        restTemplate.setRequestFactory(new HttpComponentsClientHttpRequestFactory(httpClient));

        return restTemplate;
    }

    /**
     * Sends a JSON body with the subclass's default headers.
     */
    public <T> ResponseEntity<T> request(HttpMethod method, String endpoint, Object data, Class<T> responseType) {
        return this.request(method, endpoint, data, responseType, MediaType.APPLICATION_JSON, null);
    }

    public <T> ResponseEntity<T> request(HttpMethod method, String endpoint, Object data, Class<T> responseType, MediaType contentType, Map<String,String> headerOverride) {
        HttpHeaders headers = new HttpHeaders();

        // Explicitly provided headers replace the default request headers entirely
        if (headerOverride != null && !headerOverride.isEmpty()) {
            // The override replaces the defaults and updateRequestHeaders is not called, so every
            // header the server needs must be in the map. An empty map counts as no override.
            headers.setAll(headerOverride);
        }
        else {
            updateRequestHeaders(headers);
        }

        // Setup the full request. Requests with a body carry the given content type; non-string
        // bodies are serialized to JSON unless plain text is requested.
        HttpEntity<String> request;
        int contentLength = 0;

        if (data == null) {
            request = new HttpEntity<>(headers);
        } else {
            String content;

            // Strings are sent as-is. Passing them through gson would wrap them in quotes, e.g.
            // abc would be sent as "abc".
            if (data instanceof String || contentType == MediaType.TEXT_PLAIN) {
                content = data.toString();
            } else {
                content = gson.toJson(data);
            }
            // Counts UTF-16 chars, not bytes. It is used only in the debug log.
            contentLength = content.length();

            headers.setContentType(contentType);
            request = new HttpEntity<>(content, headers);
        }

        // Build full URL
        String context = baseApiContext + endpoint;
        // Plain concatenation adds no separators. With baseApiContext "/rest/v2/" and endpoint
        // "users", this gives host + "/rest/v2/users", which is why getHost has no trailing slash.
        String url = getHost() + context;
        // Right-aligns the method to 6 chars, e.g. "    GET /rest/v2/users", so log lines line up.
        String logTemplate = String.format(" %6s %s", method, context);
        log.debug("-->    " + logTemplate + " " + contentLength);

        //
        // Critical point of performing the REST call
        //
        ResponseEntity<T> response = restTemplate.exchange(url, method, request, responseType);

        log.debug("<-- " + response.getStatusCodeValue() + logTemplate);

        //
        // Project standard error handling
        //
        validateResponse(response);

        return response;
    }

    /**
     * With RestTemplate's default error handler, 4xx/5xx already throw inside exchange(). This
     * check then catches the remaining non-2xx codes. Subclasses may override it for
     * project-specific rules.
     */
    protected <T> void validateResponse(ResponseEntity<T> response) {
        // Check the response status
        int statusCode = response.getStatusCodeValue();
        if (statusCode < 200 || statusCode >= 300) {
            // Failure
            String msg = "Request failed with status code " + statusCode;
            // The response body is included so the failure reason reaches the exception message.
            msg += " Body: " + response.getBody();
            throw new RestException(msg, statusCode);
        }
    }

    public String get(String endpoint) {
        return get(endpoint, String.class);
    }

    /**
     * Returns 'String' or un-marshalled JSON object, depending on the response content type.
     *
     * @param endpoint API endpoint
     * @return the returned response as a un-marshalled JSON object or a 'String' GSON can't recognize
     */
    @Override
    public <T> T get(String endpoint, Class<T> responseType) {
        ResponseEntity<T> resp = request(HttpMethod.GET, endpoint, null, responseType);
        // A response without a body, e.g. 204, yields null instead of throwing.
        return resp.hasBody()? resp.getBody() : null;
    }

    /**
     * Returns 'String' or un-marshalled JSON object, depending on the response content type.
     *
     * @param endpoint API endpoint
     * @param data request body
     * @return the returned response as a un-marshalled JSON object or a 'String' GSON can't recognize
     */
    @Override
    public <T> T post(String endpoint, final Object data, final Class<T> responseType) {
        ResponseEntity<T> resp = request(HttpMethod.POST, endpoint, data, responseType);
        return resp.hasBody()? resp.getBody() : null;
    }

    public String post(String endpoint, final Object data) {
        return post(endpoint, data, String.class);
    }

    /**
     * The given headers replace the defaults entirely; an empty map falls back to
     * updateRequestHeaders.
     */
    public <T> T postWithHearders(String endpoint, final Object data, final @NotNull Map<String,String> headers, final Class<T> responseType) {
        ResponseEntity<T> resp = request(HttpMethod.POST, endpoint, data, responseType, MediaType.APPLICATION_JSON, headers);
        return resp.hasBody()? resp.getBody() : null;
    }

    /**
     * DELETE is sent without a body.
     */
    public <T> T delete(String endpoint, Class<T> responseType) {
        ResponseEntity<T> resp = request(HttpMethod.DELETE, endpoint, null, responseType);
        return resp.hasBody()? resp.getBody() : null;
    }

    public String delete(String endpoint) {
        return delete(endpoint, String.class);
    }

    public <T> T patch(String endpoint, final Object data, final Class<T> responseType) {
        ResponseEntity<T> resp =  request(HttpMethod.PATCH, endpoint, data, responseType);
        return resp.hasBody()? resp.getBody() : null;
    }

    public String patch(String endpoint, final Object data) {
        return patch(endpoint, data, String.class);
    }

    public <T> T put(String endpoint, final Object data, final Class<T> responseType) {
        ResponseEntity<T> resp =  request(HttpMethod.PUT, endpoint, data, responseType);
        return resp.hasBody()? resp.getBody() : null;
    }

    public String put(String endpoint, final Object data) {
        return put(endpoint, data, String.class);
    }

    /**
     * Subclasses should implement this method to provide the addressing/destination info of the rest API server.
     * <pre>
     * E.g. For connecting to localhost:8080, return "http://localhost:8080". Please note there is no trailing "/"
     * </pre>
     * @return address/destination of the rest API server
     */
    protected abstract String getHost();

    /**
     * Subclasses should implement this method to put required request headers for the project
     * @param headers headers to update
     */
    protected abstract void updateRequestHeaders(HttpHeaders headers);
}
