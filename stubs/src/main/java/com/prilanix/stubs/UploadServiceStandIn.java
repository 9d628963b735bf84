package com.prilanix.stubs;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.time.Instant;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * A stand-in for the Prilanix upload service, which can't be had here.
 * HTTPS on 127.0.0.1:443 (the host name upload-service.example is mapped there by stubs/hosts), with the
 * self-signed certificate from the keystore in the system property stubs.keystore. Users, passwords and
 * their in-trays come from a JSON data file (stubs/users.json); uploaded documents are reassembled from
 * their chunks into documentsFolder/intrayId/documentId/name.
 */
public class UploadServiceStandIn {

    private static final ObjectMapper JSON = new ObjectMapper();
    private static final Pattern DOCUMENTS = Pattern.compile("/api/intrays/([^/]+)/documents");
    private static final Pattern CHUNKS = Pattern.compile("/api/documents/([^/]+)/chunks");

    private final JsonNode users;
    private final File documentsFolder;
    private final HttpsServer server;
    // access token -> user; document id -> document being uploaded
    private final Map<String, JsonNode> tokens = new HashMap<>();
    private final Map<String, Document> documents = new HashMap<>();

    /**
     * A document announced by its metadata, waiting for its chunks.
     */
    private static class Document {
        JsonNode user;
        String intrayId;
        String name;
        int chunksCount;
        long size;
        Map<Integer, byte[]> chunks = new TreeMap<>();
    }

    private UploadServiceStandIn(File usersFile, File documentsFolder) throws Exception {
        this.users = JSON.readTree(usersFile);
        this.documentsFolder = documentsFolder;
        server = server();
        // no executor: requests are handled one at a time, so the maps need no locking
        server.createContext("/", this::handle);
    }

    /**
     * An HTTPS server on the service's address and certificate, not yet started.
     */
    public static HttpsServer server() throws Exception {
        char[] password = "changeit".toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("stubs.keystore", "stubs/target/service.p12"))) {
            keyStore.load(in, password);
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keyStore, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keyManagers.getKeyManagers(), null, null);
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        return server;
    }

    public static UploadServiceStandIn start(File usersFile, File documentsFolder) throws Exception {
        UploadServiceStandIn standIn = new UploadServiceStandIn(usersFile, documentsFolder);
        standIn.server.start();
        return standIn;
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws Exception {
        start(new File(args[0]), new File(args[1]));
        System.out.println("Upload service stand-in on https://upload-service.example (127.0.0.1:443)");
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            // the whole body is read first, so the connection can be reused by the client
            byte[] body = exchange.getRequestBody().readAllBytes();
            String path = exchange.getRequestURI().getPath();
            String method = exchange.getRequestMethod();
            Matcher documentsPath = DOCUMENTS.matcher(path);
            Matcher chunksPath = CHUNKS.matcher(path);
            if (method.equals("POST") && path.equals("/token")) {
                token(exchange, new String(body, StandardCharsets.UTF_8));
                return;
            }
            JsonNode user = tokens.get(bearer(exchange));
            if (user == null) {
                // A refused token gets only a JSON body here, while OAuth 2 bearer-token use also
                // has the server send a WWW-Authenticate header with a 401.
                send(exchange, 401, error("invalid_token", "The access token is missing or unknown."));
            } else if (method.equals("GET") && path.equals("/api/intrays")) {
                send(exchange, 200, user.get("intrays"));
            } else if (method.equals("POST") && documentsPath.matches()) {
                createDocument(exchange, user, documentsPath.group(1), JSON.readTree(body));
            } else if (method.equals("POST") && chunksPath.matches()) {
                chunk(exchange, user, chunksPath.group(1), exchange.getRequestURI().getQuery(), body);
            } else {
                send(exchange, 404, error("not_found", "No such resource."));
            }
        } catch (Exception e) {
            send(exchange, 400, error("invalid_request", String.valueOf(e)));
        }
    }

    private void token(HttpExchange exchange, String form) throws IOException {
        // a token request is a form, as OAuth 2 has it; any other body is not read
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        if (type == null || !type.startsWith("application/x-www-form-urlencoded")) {
            send(exchange, 400, error("invalid_request", "The request body must be form-encoded."));
            return;
        }
        Map<String, String> fields = new HashMap<>();
        for (String field : form.split("&")) {
            String[] pair = field.split("=", 2);
            fields.put(URLDecoder.decode(pair[0], StandardCharsets.UTF_8),
                    pair.length > 1 ? URLDecoder.decode(pair[1], StandardCharsets.UTF_8) : "");
        }
        for (JsonNode user : users) {
            if ("password".equals(fields.get("grant_type"))
                    && user.get("login").asText().equals(fields.get("username"))
                    && user.get("password").asText().equals(fields.get("password"))) {
                String token = UUID.randomUUID().toString();
                tokens.put(token, user);
                // The answer holds only access_token, while an OAuth 2 token response must also
                // carry token_type.
                send(exchange, 200, Map.of("access_token", token));
                return;
            }
        }
        send(exchange, 400, error("invalid_grant", "The user name or password is incorrect."));
    }

    private void createDocument(HttpExchange exchange, JsonNode user, String intrayId, JsonNode request)
            throws IOException {
        if (!hasIntray(user, intrayId)) {
            send(exchange, 404, error("not_found", "No such in-tray."));
            return;
        }
        Document document = new Document();
        document.user = user;
        document.intrayId = intrayId;
        // only the file name part, so a name can't point outside the document's folder
        document.name = new File(request.get("name").asText()).getName();
        document.chunksCount = request.get("chunksCount").asInt();
        document.size = request.get("size").asLong();
        // a short id, new among the pending documents and those kept in the in-tray's folder
        String id;
        do {
            id = UUID.randomUUID().toString().substring(0, 8);
        } while (documents.containsKey(id) || new File(documentsFolder, intrayId + File.separator + id).exists());
        documents.put(id, document);
        send(exchange, 200, Map.of("id", id, "name", document.name, "creationDate", Instant.now().toString()));
    }

    private void chunk(HttpExchange exchange, JsonNode user, String documentId, String query, byte[] body)
            throws IOException {
        Document document = documents.get(documentId);
        if (document == null || document.user != user) {
            send(exchange, 404, error("not_found", "No such document."));
            return;
        }
        int number = Integer.parseInt(query.replaceFirst("^number=", ""));
        if (number < 1 || number > document.chunksCount) {
            send(exchange, 400, error("invalid_request", "Chunk number out of range."));
            return;
        }
        document.chunks.put(number, part(exchange.getRequestHeaders().getFirst("Content-Type"), body, "Chunk"));
        if (document.chunks.size() < document.chunksCount) {
            send(exchange, 200, Map.of("number", number));
            return;
        }
        // all chunks are in: join them in number order and keep the document if the size matches
        documents.remove(documentId);
        ByteArrayOutputStream joined = new ByteArrayOutputStream();
        for (byte[] chunk : document.chunks.values()) {
            joined.write(chunk);
        }
        if (joined.size() != document.size) {
            send(exchange, 400, error("invalid_request", "The document size differs from the announced size."));
            return;
        }
        File folder = new File(documentsFolder, document.intrayId + File.separator + documentId);
        folder.mkdirs();
        Files.write(new File(folder, document.name).toPath(), joined.toByteArray());
        send(exchange, 200, Map.of("number", number, "id", documentId));
    }

    /**
     * The content of the named part of a multipart/form-data body.
     */
    private static byte[] part(String contentType, byte[] body, String name) throws IOException {
        String boundary = contentType.replaceFirst(".*boundary=", "").replaceFirst(";.*", "").replace("\"", "");
        // ISO-8859-1 maps each byte to one char and back, so the part's bytes survive unchanged
        String text = new String(body, StandardCharsets.ISO_8859_1);
        for (String part : text.split("--" + Pattern.quote(boundary))) {
            int start = part.indexOf("\r\n\r\n");
            if (start >= 0 && part.substring(0, start).contains("name=\"" + name + "\"")) {
                int end = part.endsWith("\r\n") ? part.length() - 2 : part.length();
                return part.substring(start + 4, end).getBytes(StandardCharsets.ISO_8859_1);
            }
        }
        throw new IOException("No part named " + name);
    }

    private static boolean hasIntray(JsonNode user, String intrayId) {
        for (JsonNode intray : user.get("intrays")) {
            if (intray.get("id").asText().equals(intrayId)) {
                return true;
            }
        }
        return false;
    }

    private static String bearer(HttpExchange exchange) {
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        return authorization != null && authorization.startsWith("Bearer ") ? authorization.substring(7) : "";
    }

    private static Map<String, String> error(String error, String description) {
        return Map.of("error", error, "error_description", description);
    }

    private static void send(HttpExchange exchange, int status, Object body) throws IOException {
        byte[] bytes = JSON.writeValueAsBytes(body);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }
}
