// Stand-in for the app's dispatch server and second server, which can't be had: see stubs/server/README.md.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * One small HTTP server on 127.0.0.1 that stands in for the dispatch server, the second server
 * and the three fixed addresses (login, screenshot upload, database dump). It keeps its data in
 * JSON files under a data folder (see Store) and routes on the request path:
 * <ul>
 * <li>/dispatch/&lt;name&gt;: the dispatch calls, name as the app's path resources;</li>
 * <li>/eld/&lt;name&gt;: the second server's calls;</li>
 * <li>/gpstracking/dispatchApp/EnableLogin_app2.php: login;</li>
 * <li>/clienteldv1/saveUserScreenImage.php: screenshot upload;</li>
 * <li>/dump.php: database dump;</li>
 * <li>GET /images/&lt;serveruserid&gt;/&lt;jobid&gt;/&lt;realName&gt;: an uploaded image.</li>
 * </ul>
 * A bare TCP connect that sends nothing (the app's start probe) is simply closed.
 */
public class StandInServer {
    static final String DISPATCH = "/dispatch/";
    static final String SECOND = "/eld/";
    static final String LOGIN = "/gpstracking/dispatchApp/EnableLogin_app2.php";
    static final String SCREENSHOT = "/clienteldv1/saveUserScreenImage.php";
    static final String DUMP = "/dump.php";
    static final String IMAGES = "/images/";

    private final Store store;
    private final DispatchApi dispatch;
    private final SecondServerApi second;
    private HttpServer server;
    private ExecutorService executor;
    private int port;
    private boolean verbose;

    public StandInServer(Path dataDir) {
        store = new Store(dataDir);
        dispatch = new DispatchApi(store);
        second = new SecondServerApi(store);
    }

    /** Loads the data files and listens on 127.0.0.1:port. */
    public void start(int port) throws IOException {
        if (server != null)
            throw new IllegalStateException("already started");
        store.load();
        this.port = port;
        HttpServer created = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 50);
        executor = Executors.newCachedThreadPool(runnable -> {
            Thread thread = new Thread(runnable, "standin-http");
            thread.setDaemon(true);
            return thread;
        });
        created.setExecutor(executor);
        created.createContext("/", this::handle);
        created.start();
        server = created;
    }

    public void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
        if (executor != null) {
            executor.shutdownNow();
            executor = null;
        }
    }

    private void handle(HttpExchange exchange) {
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getPath();
        Reply reply;
        try {
            byte[] body = exchange.getRequestBody().readAllBytes();
            path = path == null ? "/" : path.replaceAll("/{2,}", "/");
            String host = exchange.getRequestHeaders().getFirst("Host");
            Request req = new Request(method, path, host, exchange.getRequestURI().getRawQuery(), body);
            synchronized (store) {
                reply = route(req);
            }
        } catch (Exception e) {
            e.printStackTrace();
            reply = new Reply(500, "text/plain; charset=utf-8", ("Server error: " + e).getBytes());
        }
        if (verbose)
            System.out.println(method + " " + path + " -> " + reply.code + " (" + reply.body.length + " bytes)");
        try {
            exchange.getResponseHeaders().set("Content-Type", reply.contentType);
            exchange.sendResponseHeaders(reply.code, reply.body.length == 0 ? -1 : reply.body.length);
            if (reply.body.length > 0) {
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(reply.body);
                }
            }
        } catch (IOException e) {
            // The client went away; nothing more to do.
        } finally {
            exchange.close();
        }
    }

    private Reply route(Request req) {
        String path = req.path;
        if (path.startsWith(IMAGES) && req.method.equals("GET"))
            return dispatch.imageBytes(path);
        if (path.startsWith(DISPATCH))
            return routeDispatch(path.substring(DISPATCH.length()), req);
        if (path.startsWith(SECOND))
            return routeSecond(path.substring(SECOND.length()), req);
        switch (path) {
            case LOGIN:
                return dispatch.login(req);
            case SCREENSHOT:
                return second.saveScreenImage(req);
            case DUMP:
                return second.dump(req);
            case "/":
                return Reply.text("Stand-in dispatch server");
            default:
                return Reply.notFound(path);
        }
    }

    private Reply routeDispatch(String name, Request req) {
        switch (name) {
            case "currentjoburl":
                return dispatch.currentJob(req);
            case "jobByIdurl":
                return dispatch.jobById(req);
            case "updateJobStatus":
                return dispatch.updateJobStatus(req);
            case "addnotesURL":
                return dispatch.addNotes(req);
            case "uploadImageurl":
                return dispatch.uploadImage(req);
            case "saveBarcodeurl":
                return dispatch.saveBarcode(req);
            case "delete_jobImage":
                return dispatch.deleteImage(req);
            case "FetchImageurl":
                return dispatch.fetchImage(req, baseUrl(req));
            case "getJobsForMapurl":
                return dispatch.jobsForMap(req);
            case "getJobListurl":
                return dispatch.jobList(req);
            case "supportURL":
                return dispatch.support(req);
            case "reviewURL":
                return dispatch.review(req);
            case "change_password_url":
                return dispatch.changePassword(req);
            default:
                return Reply.notFound(req.path);
        }
    }

    private Reply routeSecond(String name, Request req) {
        switch (name) {
            case "getAllVehicleUrl":
                return second.possibleVehicles(req);
            case "selectVehicleUrl":
                return second.vehicleSelected(req);
            case "fetchCarrierDetailsUrl":
                return second.carrierDetails(req);
            case "fetchDriverDetailsUrl":
                return second.driverDetails(req);
            case "updateDriverDetailsUrl":
                return second.updateProfile(req);
            default:
                return Reply.notFound(req.path);
        }
    }

    /** "http://<host the request named>/", so image URLs work on any port. */
    private String baseUrl(Request req) {
        String host = req.host;
        if (host == null || host.trim().isEmpty())
            host = "127.0.0.1" + (port == 80 ? "" : ":" + port);
        return "http://" + host.trim() + "/";
    }

    /** Arguments: [dataDir, default stubs/server/data] [port, default 80]. */
    public static void main(String[] args) throws IOException {
        Path dataDir = Paths.get(args.length > 0 ? args[0] : "stubs/server/data");
        int port = args.length > 1 ? Integer.parseInt(args[1]) : 80;
        StandInServer server = new StandInServer(dataDir);
        server.verbose = true;
        server.start(port);
        Runtime.getRuntime().addShutdownHook(new Thread(server::stop));
        System.out.println("Stand-in server on http://127.0.0.1:" + port + "/ with data in " + dataDir.toAbsolutePath());
        try {
            // Runs until the process is ended (Ctrl-C).
            Thread.currentThread().join();
        } catch (InterruptedException e) {
            server.stop();
        }
    }
}
