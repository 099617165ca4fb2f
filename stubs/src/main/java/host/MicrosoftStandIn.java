// Stand-in for Microsoft's endpoints that the Entra ID connector calls: login (authorize with an approval step,
// token for code and refresh, under /{tenant}/oauth2/v2.0/) and Graph (/v1.0/users, one user, its memberOf),
// serving the users and groups of a JSON file that is read again on every Graph request.
package host;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class MicrosoftStandIn {
    private static final ObjectMapper MAPPER = new ObjectMapper();
    private final Path dataFile;
    private final Set<String> codes = ConcurrentHashMap.newKeySet();
    private final Set<String> refreshTokens = ConcurrentHashMap.newKeySet();
    private final Set<String> accessTokens = ConcurrentHashMap.newKeySet();

    private MicrosoftStandIn(Path dataFile) {
        this.dataFile = dataFile;
    }

    /** Starts the stand-in on a free localhost port; answers its server, which the host stops. */
    public static HttpServer start(Path dataFile) throws IOException {
        MicrosoftStandIn standIn = new MicrosoftStandIn(dataFile);
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/", exchange -> {
            try (exchange) {
                standIn.handle(exchange);
            }
        });
        server.start();
        return server;
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> params = params(exchange.getRequestURI().getRawQuery());
        params.putAll(params(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
        boolean post = exchange.getRequestMethod().equals("POST");
        // Any tenant in the path is accepted, and the approval form asks for no sign-in and checks
        // neither client_id nor redirect_uri, which Microsoft's login endpoint validates against
        // the app registration.
        if (path.endsWith("/oauth2/v2.0/authorize") && !post) {
            StringBuilder form = new StringBuilder("<html><body><p>Let " + params.get("client_id") + " read the directory?</p><form method=\"post\">");
            params.forEach((name, value) -> form.append("<input type=\"hidden\" name=\"").append(name).append("\" value=\"").append(value.replace("\"", "&quot;")).append("\">"));
            send(exchange, 200, "text/html", form.append("<button>Approve</button></form></body></html>").toString());
        } else if (path.endsWith("/oauth2/v2.0/authorize")) {
            String code = UUID.randomUUID().toString();
            codes.add(code);
            exchange.getResponseHeaders().add("Location", params.get("redirect_uri") + "?code=" + code + "&state="
                    + URLEncoder.encode(params.get("state"), StandardCharsets.UTF_8));
            send(exchange, 302, "text/plain", "");
        } else if (path.endsWith("/oauth2/v2.0/token")) {
            // No client credentials are checked here; only the code or refresh token must match,
            // unlike Microsoft's token endpoint, which also authenticates the client.
            boolean granted = "refresh_token".equals(params.get("grant_type")) ? refreshTokens.remove(params.get("refresh_token"))
                    : codes.remove(params.get("code"));
            if (!granted) {
                send(exchange, 400, "application/json", "{\"error\":\"invalid_grant\"}");
                return;
            }
            ObjectNode tokens = MAPPER.createObjectNode().put("token_type", "Bearer").put("expires_in", 3600)
                    .put("access_token", UUID.randomUUID().toString()).put("refresh_token", UUID.randomUUID().toString());
            accessTokens.add(tokens.get("access_token").asText());
            refreshTokens.add(tokens.get("refresh_token").asText());
            send(exchange, 200, "application/json", tokens.toString());
        } else if (!accessTokens.contains(String.valueOf(exchange.getRequestHeaders().getFirst("Authorization")).replace("Bearer ", ""))) {
            send(exchange, 401, "application/json", "{\"error\":{\"code\":\"InvalidAuthenticationToken\"}}");
        } else {
            graph(exchange, path.split("/"));
        }
    }

    /** /v1.0/users, /v1.0/users/{id or userPrincipalName}, /v1.0/users/{id}/memberOf */
    private void graph(HttpExchange exchange, String[] segments) throws IOException {
        JsonNode data = MAPPER.readTree(dataFile.toFile());
        ArrayNode users = MAPPER.createArrayNode();
        JsonNode found = null;
        String memberOf = null;
        for (JsonNode user : data.get("users")) {
            ObjectNode served = user.deepCopy();
            String groupIds = served.remove("memberOf").toString();
            users.add(served);
            if (segments.length > 3 && (segments[3].equals(user.get("id").asText()) || segments[3].equals(user.get("userPrincipalName").asText()))) {
                found = served;
                memberOf = groupIds;
            }
        }
        // All users come back in one response with no @odata.nextLink paging, and query options
        // such as $select or $filter are ignored, unlike Graph.
        if (segments.length == 3 && segments[2].equals("users")) {
            send(exchange, 200, "application/json", MAPPER.createObjectNode().set("value", users).toString());
        } else if (found == null) {
            send(exchange, 404, "application/json", "{\"error\":{\"code\":\"Request_ResourceNotFound\"}}");
        } else if (segments.length == 4) {
            send(exchange, 200, "application/json", found.toString());
        } else {
            ArrayNode groups = MAPPER.createArrayNode();
            for (JsonNode group : data.get("groups")) {
                if (memberOf.contains("\"" + group.get("id").asText() + "\"")) {
                    groups.add(group);
                }
            }
            send(exchange, 200, "application/json", MAPPER.createObjectNode().set("value", groups).toString());
        }
    }

    private static Map<String, String> params(String encoded) {
        Map<String, String> params = new HashMap<>();
        if (encoded != null && !encoded.isEmpty()) {
            for (String pair : encoded.split("&")) {
                String[] nameValue = pair.split("=", 2);
                params.put(URLDecoder.decode(nameValue[0], StandardCharsets.UTF_8), nameValue.length > 1 ? URLDecoder.decode(nameValue[1], StandardCharsets.UTF_8) : "");
            }
        }
        return params;
    }

    private static void send(HttpExchange exchange, int status, String contentType, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", contentType);
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
