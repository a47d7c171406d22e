/*
 * Checks the `EasyRestBase` request path against a local `HttpServer` that records each request as
 * method, URI, the X-Token header and the body. Most requests get the same small JSON pet back.
 * The subclass supplies the host and a default header, and relative paths are prefixed with
 * "/api/". GET, POST, PUT, PATCH and DELETE are each checked, along with JSON mapping both ways
 * and per-call header overrides. A path ending in "/moved" answers 304 with no body, which must
 * become a `RestException` that carries the status.
 */
package com.vmware.vwsa;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.sun.net.httpserver.HttpServer;
import com.vmware.vwsa.rest.EasyRestBase;
import com.vmware.vwsa.rest.RestException;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.http.HttpHeaders;

class EasyRestTest {
    public static class Pet {
        String name;
        int age;
    }

    private HttpServer server;
    /**
     * Overwritten by each request, so every assertion reads the request made just before it.
     */
    private String lastRequest;

    class PetApi extends EasyRestBase {
        PetApi() {
            // Each relative path is joined to this prefix, so "pets/1" is sent as "/api/pets/1".
            super("/api/");
        }

        @Override
        protected String getHost() {
            // Read per call because the port is chosen only when the server starts.
            return "http://127.0.0.1:" + server.getAddress().getPort();
        }

        @Override
        protected void updateRequestHeaders(HttpHeaders headers) {
            // This hook sets the header on each request unless the call supplies its own.
            headers.set("X-Token", "default");
        }
    }

    @BeforeEach
    void start() throws Exception {
        // Port 0 lets the system pick a free port.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            lastRequest = ex.getRequestMethod() + " " + ex.getRequestURI() + " " + ex.getRequestHeaders().getFirst("X-Token") + " " + body;
            if (ex.getRequestURI().getPath().endsWith("/moved")) {
                // A length of -1 sends no body. 304 is outside 2xx and so exercises the error
                // path.
                ex.sendResponseHeaders(304, -1);
            } else {
                byte[] out = "{\"name\":\"rex\",\"age\":3}".getBytes(StandardCharsets.UTF_8);
                ex.getResponseHeaders().set("Content-Type", "application/json");
                ex.sendResponseHeaders(200, out.length);
                ex.getResponseBody().write(out);
            }
            ex.close();
        });
        server.start();
    }

    @AfterEach
    void stop() {
        server.stop(0);
    }

    @Test
    void callsTheServerAndMapsJson() {
        PetApi api = new PetApi();
        assertEquals("{\"name\":\"rex\",\"age\":3}", api.get("pets/1"));
        // The trailing space is the empty body of a GET.
        assertEquals("GET /api/pets/1 default ", lastRequest);
        Pet pet = api.get("pets/1", Pet.class);
        assertEquals("rex", pet.name);
        assertEquals(3, pet.age);

        pet.age = 4;
        api.post("pets", pet);
        assertEquals("POST /api/pets default {\"name\":\"rex\",\"age\":4}", lastRequest);
        // The header map given on this call replaces the default "X-Token" value for this request
        // only.
        api.postWithHearders("pets", pet, Map.of("X-Token", "other"), String.class);
        assertEquals("POST /api/pets other {\"name\":\"rex\",\"age\":4}", lastRequest);

        api.put("pets/1", "{}");
        assertEquals("PUT /api/pets/1 default {}", lastRequest);
        api.patch("pets/1", "{}");
        assertEquals("PATCH /api/pets/1 default {}", lastRequest);
        api.delete("pets/1");
        assertEquals("DELETE /api/pets/1 default ", lastRequest);
    }

    @Test
    void nonSuccessStatusThrowsRestException() {
        RestException e = assertThrows(RestException.class, () -> new PetApi().get("moved"));
        // The exception keeps the server's status code.
        assertEquals(304, e.getStatusCode());
    }
}
