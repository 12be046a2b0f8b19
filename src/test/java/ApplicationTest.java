/*
 * Starts one Spark server through Application on a free port, with a temporary static folder and
 * routes whose handlers are static methods of this class wrapped as method handles. The tests then
 * send real HTTP requests with java.net.http and check bodies and status codes. start must finish
 * before any test runs, because it blocks until the port accepts connections. The memory test and
 * the add and total handlers share Application.memory, so that test resets "total" itself instead
 * of relying on test order.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.IOException;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import spark.Request;
import spark.Response;

/**
 * Drives Application as a Golo script does. Spark's server is static, so port, static folder and
 * routes are set once for the whole class.
 */
class ApplicationTest {
    /**
     * Pinned to HTTP/1.1 so plain-http requests go out without the HTTP/2 upgrade attempt that the
     * client makes by default.
     */
    private static final HttpClient CLIENT = HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1).build();
    /**
     * Set once in start and read by send to build every request URI.
     */
    private static int port;

    static Object hello(Request request, Response response) {
        return "Hello " + request.params(":name");
    }

    static Object echo(Request request, Response response) {
        return request.requestMethod() + " " + request.body();
    }

    static Object remove(Request request, Response response) {
        return "removed " + request.params(":id");
    }

    static Object add(Request request, Response response) {
        // The cast and unboxing need "total" to already hold an Integer, so a POST before the test
        // stores 0 would fail; with 0 stored, body "5" gives 5, then "7" gives 12.
        int total = (Integer) Application.memory.get("total") + Integer.parseInt(request.body());
        Application.memory.put("total", total);
        return String.valueOf(total);
    }

    static Object total(Request request, Response response) {
        return String.valueOf(Application.memory.get("total"));
    }

    /**
     * Throws on every call so the server's error path can be checked for all four verbs.
     */
    static Object fail(Request request, Response response) {
        throw new IllegalStateException("handler failed");
    }

    /**
     * Every handler must keep the (Request, Response) to Object signature, or findStatic throws
     * NoSuchMethodException; this class's own lookup can reach its package-private statics.
     */
    private static MethodHandle handler(String name) throws ReflectiveOperationException {
        return MethodHandles.lookup().findStatic(ApplicationTest.class, name,
                MethodType.methodType(Object.class, Request.class, Response.class));
    }

    @BeforeAll
    static void start() throws Exception {
        // Port 0 lets the system pick a free port; the socket is closed at once so Spark can bind
        // the same number.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        // page.html in this folder is served at /page.html, which servesFilesOfTheStaticFolder
        // checks.
        Path folder = Files.createTempDirectory("static");
        Files.writeString(folder.resolve("page.html"), "<p>static page</p>");
        Application app = new Application();
        app.port(port);
        app.staticFileLocation(folder.toString());
        app.GET("/hello/:name", handler("hello"));
        app.POST("/echo", handler("echo"));
        app.PUT("/echo", handler("echo"));
        app.DELETE("/items/:id", handler("remove"));
        app.POST("/total", handler("add"));
        app.GET("/total", handler("total"));
        app.GET("/fail", handler("fail"));
        app.POST("/fail", handler("fail"));
        app.PUT("/fail", handler("fail"));
        app.DELETE("/fail", handler("fail"));
        // Spark starts Jetty on a thread of its own: wait until it accepts connections.
        for (int i = 0; ; i++) {
            try (Socket socket = new Socket("localhost", port)) {
                return;
            } catch (IOException notYet) {
                // Gives up after 101 failed connects spaced 100 ms apart, about ten seconds, and
                // rethrows the last connection error.
                if (i == 100) {
                    throw notYet;
                }
                Thread.sleep(100);
            }
        }
    }

    /**
     * A null body sends no content and anything else sends the string. The method is passed
     * through unchanged, so GET and DELETE can carry a body too.
     */
    private static HttpResponse<String> send(String method, String path, String body) throws Exception {
        HttpRequest request = HttpRequest.newBuilder(URI.create("http://localhost:" + port + path))
                .method(method, body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(body))
                .build();
        return CLIENT.send(request, HttpResponse.BodyHandlers.ofString());
    }

    @Test
    void eachVerbAnswersWithItsHandlersValue() throws Exception {
        // The :name segment of the route receives "golo" from the path.
        assertEquals("Hello golo", send("GET", "/hello/golo", null).body());
        assertEquals("post posted", send("POST", "/echo", "posted").body());
        assertEquals("put put", send("PUT", "/echo", "put").body());
        assertEquals("removed 7", send("DELETE", "/items/7", null).body());
    }

    @Test
    void servesFilesOfTheStaticFolder() throws Exception {
        HttpResponse<String> response = send("GET", "/page.html", null);
        // The static file is answered with status 200 and exactly the bytes written in start.
        assertEquals(200, response.statusCode());
        assertEquals("<p>static page</p>", response.body());
    }

    @Test
    void memoryKeepsValuesBetweenRequests() throws Exception {
        // Starting from 0 makes the expected totals 5 and then 12.
        Application.memory.put("total", 0);
        assertEquals("5", send("POST", "/total", "5").body());
        assertEquals("12", send("POST", "/total", "7").body());
        assertEquals("12", send("GET", "/total", null).body());
    }

    @Test
    void throwingHandlerGivesAServerErrorAndTheServerGoesOnAnswering() throws Exception {
        for (String method : new String[] {"GET", "POST", "PUT", "DELETE"}) {
            // The verb is the assertion message, so a failure names which method did not give 500.
            assertEquals(500, send(method, "/fail", "1").statusCode(), method);
        }
        // A normal route still answers after the failures, which shows a throwing handler does not
        // stop the server.
        HttpResponse<String> next = send("GET", "/hello/again", null);
        assertEquals(200, next.statusCode());
        assertEquals("Hello again", next.body());
    }
}
