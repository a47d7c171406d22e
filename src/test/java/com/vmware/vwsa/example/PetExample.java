/*
 * Runs a local HTTP server that keeps one pet as JSON and echoes it on each request, replacing it
 * first when the request is a POST. A small `EasyRestBase` client then reads the pet, increments
 * its age, posts it back and prints the echoed result. The port is chosen by the system and read
 * back to build the client's host. The server is stopped in a finally block.
 */
package com.vmware.vwsa.example;

import static java.nio.charset.StandardCharsets.UTF_8;

import com.sun.net.httpserver.HttpServer;
import com.vmware.vwsa.rest.EasyRestBase;

import java.net.InetSocketAddress;
import java.util.concurrent.atomic.AtomicReference;

import org.springframework.http.HttpHeaders;

/**
 * The library as a caller uses it: a client of a small local JSON API, built on EasyRestBase.
 */
public class PetExample {
    /**
     * The field names match the JSON keys "name" and "age", which is how the client maps bodies to
     * and from this class.
     */
    public static class Pet {
        String name;
        int age;
    }

    static class PetApi extends EasyRestBase {
        /**
         * Returned by `getHost` for each request. Paths are appended after the "/api/" prefix
         * given to the superclass.
         */
        private final String host;

        PetApi(String host) {
            super("/api/");
            this.host = host;
        }

        @Override
        protected String getHost() {
            return host;
        }

        @Override
        protected void updateRequestHeaders(HttpHeaders headers) {
            // Set on each request this client sends.
            headers.set("X-Client", "pet-example");
        }
    }

    public static void main(String[] args) throws Exception {
        // Holds the current pet JSON, read and replaced by the server's handler. It starts with
        // the pet the first GET returns.
        AtomicReference<String> pet = new AtomicReference<>("{\"name\":\"rex\",\"age\":3}");
        // Port 0 lets the system pick a free port.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/api/pet", ex -> {
            // Only a POST changes the stored pet. Any method then gets the stored JSON back, so a
            // POST's response is the pet just saved.
            if (ex.getRequestMethod().equals("POST")) {
                pet.set(new String(ex.getRequestBody().readAllBytes(), UTF_8));
            }
            byte[] out = pet.get().getBytes(UTF_8);
            ex.getResponseHeaders().set("Content-Type", "application/json");
            ex.sendResponseHeaders(200, out.length);
            ex.getResponseBody().write(out);
            ex.close();
        });
        server.start();
        try {
            PetApi api = new PetApi("http://127.0.0.1:" + server.getAddress().getPort());
            Pet rex = api.get("pet", Pet.class);
            System.out.println("GET  /api/pet: " + rex.name + ", age " + rex.age);
            rex.age++;
            // The response body is the posted pet echoed back, so `saved` shows the age
            // incremented from 3 to 4.
            Pet saved = api.post("pet", rex, Pet.class);
            System.out.println("POST /api/pet: " + saved.name + ", age " + saved.age);
        } finally {
            // The server is stopped even if a call fails.
            server.stop(0);
        }
    }
}
