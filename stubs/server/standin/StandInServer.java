// Stand-in for the two servers the app talks to and that can't be had here: the app server
// (socket.io events and the REST message manager at /<project_id>/messageManager) and the
// Firebase-style JSON database (GET and PUT /<path>.json), both on one port of this machine.
// The database starts from stubs/server/data.json and lives in memory. The same handler can also
// answer HTTPS (stubs/server/vendor.p12, a test certificate for vendor.example) for the app's
// fixed https://vendor.example/raw/... addresses; -Djdk.net.hosts.file=stubs/server/hosts points
// that name at this machine.
//
// Run from the project root: see README.md.
package standin;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import io.socket.engineio.server.EngineIoServer;
import io.socket.engineio.server.JettyWebSocketHandler;
import io.socket.socketio.server.SocketIoNamespace;
import io.socket.socketio.server.SocketIoServer;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.eclipse.jetty.util.ssl.SslContextFactory;
import org.eclipse.jetty.websocket.server.NativeWebSocketServletContainerInitializer;
import org.eclipse.jetty.websocket.server.WebSocketUpgradeFilter;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public final class StandInServer {
    private static final Pattern MESSAGES = Pattern.compile("^/([^/]+)/messageManager(?:/([^/]+))?/?$");
    private static final Path DIRECTORY = Path.of("stubs", "server");

    private final String projectId;
    private final EngineIoServer engineIo = new EngineIoServer();
    private final SocketIoNamespace namespace = new SocketIoServer(engineIo).namespace("/");
    private final Map<String, JsonObject> messages = new ConcurrentHashMap<>();
    private final Server jetty = new Server();
    private JsonElement database;

    /** httpsPort 0 serves no HTTPS. */
    public StandInServer(int port, int httpsPort, String projectId) throws Exception {
        this.projectId = projectId;
        database = JsonParser.parseString(Files.readString(DIRECTORY.resolve("data.json")));
        ServerConnector http = new ServerConnector(jetty);
        http.setHost("127.0.0.1");
        http.setPort(port);
        jetty.addConnector(http);
        if (httpsPort != 0) {
            SslContextFactory.Server ssl = new SslContextFactory.Server();
            ssl.setKeyStorePath(DIRECTORY.resolve("vendor.p12").toString());
            ssl.setKeyStorePassword("changeit");
            ServerConnector https = new ServerConnector(jetty, ssl);
            https.setHost("127.0.0.1");
            https.setPort(httpsPort);
            jetty.addConnector(https);
        }
        ServletContextHandler context = new ServletContextHandler();
        context.setContextPath("/");
        ServletHolder engineIoServlet = new ServletHolder(new HttpServlet() {
            @Override
            protected void service(HttpServletRequest request, HttpServletResponse response) throws IOException {
                engineIo.handleRequest(request, response);
            }
        });
        engineIoServlet.setAsyncSupported(true);
        context.addServlet(engineIoServlet, "/socket.io/*");
        NativeWebSocketServletContainerInitializer.configure(context, (servletContext, webSockets) ->
                webSockets.addMapping("/socket.io/*", (request, response) -> new JettyWebSocketHandler(engineIo)));
        WebSocketUpgradeFilter.configure(context);
        context.addServlet(new ServletHolder(new HttpServlet() {
            @Override
            protected void service(HttpServletRequest request, HttpServletResponse response) throws IOException {
                handle(request, response);
            }
        }), "/*");
        jetty.setHandler(context);
    }

    public StandInServer start() throws Exception {
        jetty.start();
        return this;
    }

    public void stop() throws Exception {
        jetty.stop();
        engineIo.shutdown();
    }

    /** Emits a socket.io event to every connected app. */
    public void emit(String event, Object payload) {
        namespace.broadcast((String) null, event, payload);
    }

    private void handle(HttpServletRequest request, HttpServletResponse response) throws IOException {
        String path = request.getRequestURI(), method = request.getMethod();
        Matcher messagePath = MESSAGES.matcher(path);
        if (path.startsWith("/images/") && method.equals("GET")) {
            Path image = DIRECTORY.resolve("images").resolve(Path.of(path).getFileName().toString());
            if (!Files.exists(image)) {
                response.sendError(404);
                return;
            }
            response.setContentType("image/png");
            response.getOutputStream().write(Files.readAllBytes(image));
        } else if (path.endsWith(".json") && (method.equals("GET") || method.equals("PUT"))) {
            // The query string, including any auth or print parameter that Firebase reads, is not
            // part of the request URI and is ignored here. A PUT to /.json writes under an empty
            // key instead of replacing the whole tree as Firebase does.
            String[] keys = path.substring(1, path.length() - ".json".length()).split("/");
            if (method.equals("PUT")) {
                put(keys, JsonParser.parseString(body(request)));
                emit("reload-" + projectId + "-configs", "{}");
            }
            send(response, get(keys));
        } else if (messagePath.matches()) {
            handleMessage(messagePath.group(1), messagePath.group(2), request, response);
        } else {
            // PATCH, POST and DELETE on .json paths, which Firebase accepts, also end up here and
            // get 404.
            response.sendError(404);
        }
    }

    /**
     * POST stores a message; a USER message is answered by a SERVER message to the same target,
     * stored until the app acknowledges it and emitted at once. GET lists the stored messages of a
     * type for ?target=, and DELETE removes one by its _id.
     */
    private void handleMessage(String project, String segment, HttpServletRequest request,
                               HttpServletResponse response) throws IOException {
        String method = request.getMethod();
        if (method.equals("POST") && segment == null) {
            JsonObject message = JsonParser.parseString(body(request)).getAsJsonObject();
            store(message);
            if (message.has("type") && message.get("type").getAsString().equals("USER")) {
                JsonObject reply = new JsonObject();
                reply.addProperty("type", "SERVER");
                reply.addProperty("target", message.get("target").getAsString());
                reply.addProperty("body", "Your request " + message.get("body").getAsString() + " is accepted.");
                reply.addProperty("timestamp", System.currentTimeMillis());
                store(reply);
                emit("message-" + project + "-SERVER-" + reply.get("target").getAsString(), reply.toString());
            }
            send(response, message);
        } else if (method.equals("GET") && segment != null) {
            String target = request.getParameter("target");
            JsonArray list = new JsonArray();
            messages.values().stream()
                    .filter(m -> m.get("type").getAsString().equals(segment)
                            && (target == null || target.equals(m.get("target").getAsString())))
                    .sorted((a, b) -> Long.compare(a.get("timestamp").getAsLong(), b.get("timestamp").getAsLong()))
                    .forEach(list::add);
            send(response, list);
        } else if (method.equals("DELETE") && segment != null) {
            if (messages.remove(segment) == null) {
                response.sendError(404);
                return;
            }
            send(response, JsonNull.INSTANCE);
        } else {
            response.sendError(405);
        }
    }

    private void store(JsonObject message) {
        if (!message.has("_id")) {
            message.addProperty("_id", UUID.randomUUID().toString().replace("-", ""));
        }
        messages.put(message.get("_id").getAsString(), message);
    }

    private synchronized JsonElement get(String[] keys) {
        JsonElement node = database;
        for (String key : keys) {
            if (node.isJsonObject() && node.getAsJsonObject().has(key)) {
                node = node.getAsJsonObject().get(key);
            } else if (node.isJsonArray() && key.matches("\\d+") && Integer.parseInt(key) < node.getAsJsonArray().size()) {
                node = node.getAsJsonArray().get(Integer.parseInt(key));
            } else {
                return JsonNull.INSTANCE;
            }
        }
        return node;
    }

    private synchronized void put(String[] keys, JsonElement value) {
        if (!database.isJsonObject()) {
            database = new JsonObject();
        }
        JsonObject node = database.getAsJsonObject();
        for (int i = 0; i < keys.length - 1; i++) {
            // A number or array on the way is replaced by an empty object, so an array loses its
            // other elements. Firebase keeps arrays as objects with numeric keys and writes into
            // them.
            if (!node.has(keys[i]) || !node.get(keys[i]).isJsonObject()) {
                node.add(keys[i], new JsonObject());
            }
            node = node.getAsJsonObject(keys[i]);
        }
        // A PUT body of null is stored here as a JSON null under the key, so the key still shows
        // in its parent, where Firebase would delete it.
        node.add(keys[keys.length - 1], value);
    }

    private static String body(HttpServletRequest request) throws IOException {
        return new String(request.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    }

    private static void send(HttpServletResponse response, JsonElement json) throws IOException {
        response.setContentType("application/json;charset=utf-8");
        response.getWriter().write(new Gson().toJson(json));
    }

    /** Arguments: [port [https port [project id]]], by default 8090, none and dtuser. */
    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8090;
        int httpsPort = args.length > 1 ? Integer.parseInt(args[1]) : 0;
        StandInServer server = new StandInServer(port, httpsPort, args.length > 2 ? args[2] : "dtuser").start();
        System.out.println("Stand-in server on http://127.0.0.1:" + port + "/" + (httpsPort != 0 ? " and https port " + httpsPort : ""));
        server.jetty.join();
    }
}
