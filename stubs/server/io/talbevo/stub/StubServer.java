/*
 * Stand-in for the SDK's backend, which can't be had: a plain HTTP server on localhost that answers
 * the endpoints the SDK calls. Every answer is computed from what the session sent before; nothing
 * is canned. Start it from a test, or with main(port, modelFolder).
 */
package io.talbevo.stub;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Serves every request under /api/v1/ through handle on a loopback-only HttpServer; handle
 * dispatches by method and path, always closes the exchange and turns any exception into a 500
 * JSON error. Each session's state is an ObjectNode keyed by the UQ-Session-ID header and created
 * on its first call with a token. scan stores the fields read from the uploaded images and the
 * document photo, the PUT replaces those fields, and read/uae/id needs an earlier scan with the
 * same fields. Face validate needs a scanned photo and verify needs an earlier enroll; GET info
 * returns the session node, and ml/ serves model files with a SHA-1 header.
 */
public class StubServer {

    static final ObjectMapper JSON = new ObjectMapper();

    /** What each session (UQ-Session-ID) has submitted, as the result that GET api/v1/info reports. */
    public final Map<String, ObjectNode> sessions = new ConcurrentHashMap<>();
    /** Error reports received on api/v1/event/error, newest last. */
    public final List<Map<String, Object>> errorReports = new ArrayList<>();

    /** The photo of the last document each session scanned, and the faces enrolled, by enrollment identifier. */
    private final Map<String, byte[]> documentFaces = new ConcurrentHashMap<>();
    private final Map<String, byte[]> enrolledFaces = new ConcurrentHashMap<>();
    /** The last audit trail image received. */
    public volatile byte[] lastAuditTrailImage;

    private final HttpServer server;
    private final File modelFolder;

    public StubServer(int port, File modelFolder) throws IOException {
        this.modelFolder = modelFolder;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/api/v1/", this::handle);
    }

    public StubServer start() {
        server.start();
        return this;
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath().substring("/api/v1/".length());
        String method = exchange.getRequestMethod();
        try {
            if (method.equals("GET") && path.equals("info")) {
                info(exchange);
            } else if (method.equals("GET") && path.startsWith("ml/")) {
                model(exchange, path.substring(3));
            } else if (method.equals("POST") && path.equals("scan")) {
                scan(exchange);
            } else if (method.equals("PUT") && path.startsWith("scan/")) {
                ObjectNode session = session(exchange);
                if (session != null) {
                    // the edited fields replace what the scan read
                    Map<String, Object> edited = JSON.readValue(exchange.getRequestBody().readAllBytes(), Map.class);
                    document(session, path.substring(5)).set("scan", JSON.valueToTree(merge(edited.get("front"), edited.get("back"))));
                    send(exchange, 204, null);
                }
            } else if (method.equals("POST") && path.equals("read/uae/id")) {
                readUaeId(exchange);
            } else if (method.equals("POST") && path.equals("face/bioid/validate")) {
                face(exchange, false);
            } else if (method.equals("POST") && path.equals("face/bioid/verify")) {
                face(exchange, true);
            } else if (method.equals("POST") && path.equals("event/error")) {
                synchronized (errorReports) {
                    errorReports.add(JSON.readValue(exchange.getRequestBody().readAllBytes(), Map.class));
                }
                send(exchange, 204, null);
            } else {
                error(exchange, 404, "NOT_FOUND", method + " " + path);
            }
        } catch (Exception e) {
            error(exchange, 500, "INTERNAL_ERROR", String.valueOf(e));
        } finally {
            exchange.close();
        }
    }

    /**
     * The session that UQ-Session-ID names, created on its first call; null after a 403 when the
     * call carries no token, or a 401 when it names no session.
     */
    ObjectNode session(HttpExchange exchange) throws IOException {
        String token = exchange.getRequestHeaders().getFirst("Authorization");
        if (token == null || token.isBlank()) {
            error(exchange, 403, "FORBIDDEN", "No token");
            return null;
        }
        String id = exchange.getRequestHeaders().getFirst("UQ-Session-ID");
        if (id == null) {
            error(exchange, 401, "SESSION_EXPIRED_OR_NOT_FOUND", "No session");
            return null;
        }
        return sessions.computeIfAbsent(id, key -> JSON.createObjectNode().put("sessionId", key));
    }

    /** Records what a scan of the session read, for runs whose scan came through the camera. */
    public void scanned(String sessionId, String documentType, Map<String, ?> fields) {
        ObjectNode session = sessions.computeIfAbsent(sessionId, key -> JSON.createObjectNode().put("sessionId", key));
        document(session, documentType).set("scan", JSON.valueToTree(fields));
    }

    static ObjectNode document(ObjectNode session, String documentType) {
        ObjectNode documents = session.has("documents") ? (ObjectNode) session.get("documents") : session.putObject("documents");
        return documents.has(documentType) ? (ObjectNode) documents.get(documentType) : documents.putObject(documentType);
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> merge(Object front, Object back) {
        Map<String, Object> all = new LinkedHashMap<>((Map<String, Object>) front);
        all.putAll((Map<String, Object>) back);
        return all;
    }

    /** Reads the machine-readable zone of the uploaded sides, as an OCR service would. */
    private void scan(HttpExchange exchange) throws Exception {
        ObjectNode session = session(exchange);
        if (session == null) {
            return;
        }
        Multipart form = new Multipart(exchange.getRequestHeaders().getFirst("Content-Type"), exchange.getRequestBody().readAllBytes());
        MrzReader zone = null;
        for (byte[] file : form.files.values()) {
            zone = MrzReader.read(file);
            if (zone != null) {
                break;
            }
        }
        if (zone == null) {
            error(exchange, 400, "SCAN_DOCUMENT_NOT_RECOGNIZED", "No machine-readable zone found");
            return;
        }
        boolean expiryDisabled = String.valueOf(exchange.getRequestURI().getQuery()).contains("disableExpiryValidation=true");
        LocalDate expiry = LocalDate.parse("20" + zone.fields.get("dateOfExpiry"), DateTimeFormatter.BASIC_ISO_DATE);
        if (!expiryDisabled && expiry.isBefore(LocalDate.now())) {
            error(exchange, 400, "SCAN_DOCUMENT_EXPIRED", "The document expired on " + expiry);
            return;
        }
        document(session, form.fields.get("documentType")).set("scan", JSON.valueToTree(zone.fields));
        if (zone.faceImage != null) {
            documentFaces.put(session.get("sessionId").asText(), Base64.getDecoder().decode(zone.faceImage));
        }
        Map<String, Object> front = new LinkedHashMap<>();
        front.put("faceImage", zone.faceImage == null ? "" : zone.faceImage);
        Map<String, Object> output = new LinkedHashMap<>();
        output.put("requireManualReview", !zone.valid);
        output.put("front", front);
        output.put("back", zone.fields);
        send(exchange, 200, JSON.writeValueAsBytes(output));
    }

    /** Checks the chip's DG1 against what the scan of the session's UAE ID read, and keeps it. */
    private void readUaeId(HttpExchange exchange) throws IOException {
        ObjectNode session = session(exchange);
        if (session == null) {
            return;
        }
        Multipart form = new Multipart(exchange.getRequestHeaders().getFirst("Content-Type"), exchange.getRequestBody().readAllBytes());
        byte[] dg1 = form.files.getOrDefault("idnCn", new byte[0]);
        // DG1: 61 L { 5F1F L zone }, the zone as three lines of 30
        String zone = dg1.length > 5 ? new String(dg1, dg1.length - 90, 90, StandardCharsets.US_ASCII) : "";
        MrzReader chip = MrzReader.parse(zone.length() == 90 ? List.of(zone.substring(0, 30), zone.substring(30, 60), zone.substring(60)) : List.of());
        ObjectNode document = document(session, "UAE_ID");
        if (chip != null && document.has("scan") && List.of("primaryId", "documentNumber", "dateOfBirth", "dateOfExpiry").stream()
                .allMatch(key -> String.valueOf(chip.fields.get(key)).equals(document.get("scan").path(key).asText()))) {
            document.set("read", JSON.valueToTree(chip.fields));
            send(exchange, 204, null);
            return;
        }
        error(exchange, 400, "READ_DOCUMENT_VALIDATION_FAILED", "The chip's data doesn't match the scanned document");
    }

    /**
     * Liveness, then the match: validate compares the live face with the photo of the session's
     * scanned document and may enroll it; verify compares it with the face enrolled under the given
     * identifier and answers with the outcome.
     */
    private void face(HttpExchange exchange, boolean verify) throws IOException {
        ObjectNode session = session(exchange);
        if (session == null) {
            return;
        }
        Map<String, String> request = JSON.readValue(exchange.getRequestBody().readAllBytes(), Map.class);
        byte[] live1 = Base64.getDecoder().decode(request.get("liveImage1"));
        byte[] live2 = Base64.getDecoder().decode(request.get("liveImage2"));
        if (request.get("auditTrailImage") != null) {
            lastAuditTrailImage = Base64.getDecoder().decode(request.get("auditTrailImage"));
        }
        String query = String.valueOf(exchange.getRequestURI().getQuery());
        byte[] reference = verify ? enrolledFaces.get(request.get("enrollmentIdentifier"))
                : documentFaces.get(session.get("sessionId").asText());
        if (reference == null) {
            error(exchange, 400, "INVALID_INPUT", verify ? "No such enrollment" : "No document photo to compare with");
            return;
        }
        FaceMatcher.Face face1 = FaceMatcher.find(live1);
        FaceMatcher.Face face2 = FaceMatcher.find(live2);
        if (!FaceMatcher.moved(face1, face2)) {
            error(exchange, 400, "FACE_LIVENESS_FAILED", "The two live images show no moving face");
            return;
        }
        FaceMatcher.Face referenceFace = FaceMatcher.find(reference);
        int score1 = FaceMatcher.score(face1, referenceFace);
        int score2 = FaceMatcher.score(face2, referenceFace);
        int score = Math.max(score1, score2);
        int level = level(query, verify ? "minimumMatchLevel" : "scanDefaultMinimumMatchLevel");
        if (!FaceMatcher.matches(score, level)) {
            error(exchange, 400, "FACE_NO_MATCH", "Score " + score + " is below level " + level);
            return;
        }
        ObjectNode face = session.putObject("face").put("score", score).put("level", level);
        if (verify) {
            face.put("enrollmentIdentifier", request.get("enrollmentIdentifier"));
            send(exchange, 200, JSON.writeValueAsBytes(face));
            return;
        }
        if (query.contains("enrollFace=true")) {
            session.put("enrollmentIdentifier", enroll(score1 >= score2 ? live1 : live2));
        }
        send(exchange, 204, null);
    }

    /** Enrolls a face, as a validate with enrollFace does, and gives its identifier. */
    public String enroll(byte[] face) {
        String identifier = UUID.randomUUID().toString();
        enrolledFaces.put(identifier, face);
        return identifier;
    }

    private static int level(String query, String name) {
        for (String parameter : query.split("&")) {
            if (parameter.startsWith(name + "=")) {
                return Integer.parseInt(parameter.substring(name.length() + 1));
            }
        }
        return 0;
    }

    private void info(HttpExchange exchange) throws IOException {
        ObjectNode session = sessions.get(String.valueOf(exchange.getRequestHeaders().getFirst("UQ-Session-ID")));
        if (String.valueOf(exchange.getRequestHeaders().getFirst("Authorization")).isBlank()) {
            error(exchange, 403, "FORBIDDEN", "No token");
        } else if (session == null) {
            error(exchange, 401, "SESSION_EXPIRED_OR_NOT_FOUND", "No such session");
        } else {
            send(exchange, 200, JSON.writeValueAsBytes(session));
        }
    }

    /** A model file with its SHA-1, or 204 when the caller's copy is not older than the file. */
    private void model(HttpExchange exchange, String key) throws Exception {
        File file = new File(modelFolder, key);
        if (!file.isFile()) {
            error(exchange, 404, "NOT_FOUND", key);
            return;
        }
        String since = exchange.getRequestHeaders().getFirst("If-Modified-Since");
        if (since != null && !since.isEmpty() && httpDate().parse(since).getTime() / 1000 >= file.lastModified() / 1000) {
            send(exchange, 204, null);
            return;
        }
        byte[] body = Files.readAllBytes(file.toPath());
        exchange.getResponseHeaders().add("UQ-File-Digest", HexFormat.of().formatHex(MessageDigest.getInstance("SHA-1").digest(body)));
        send(exchange, 200, body);
    }

    private static SimpleDateFormat httpDate() {
        SimpleDateFormat format = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("GMT"));
        return format;
    }

    static void error(HttpExchange exchange, int code, String error, String message) throws IOException {
        send(exchange, code, JSON.writeValueAsBytes(Map.of("error", error, "message", message)));
    }

    static void send(HttpExchange exchange, int code, byte[] body) throws IOException {
        if (body == null) {
            exchange.sendResponseHeaders(code, -1);
            return;
        }
        exchange.getResponseHeaders().add("Content-Type", "application/json");
        exchange.sendResponseHeaders(code, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8765;
        new StubServer(port, new File(args.length > 1 ? args[1] : "models")).start();
        System.out.println("stub server on http://localhost:" + port + "/");
    }
}
