/*
 * Exposes Spark's static routing setup as instance methods that register routes backed by
 * MethodHandle callbacks. GET, POST, DELETE and PUT each wrap the handle in a Spark Route. That
 * Route passes the request and response to the handle and returns its result as the body. The
 * public static memory map is shared by every instance and by any class that can see it, though
 * nothing here uses it.
 */
import java.lang.invoke.MethodHandle;
import java.util.HashMap;

import spark.Request;
import spark.Response;
import spark.Route;
import spark.Spark;

public class Application {
    /**
     * One map for the whole process, since the field is static and is never reassigned here.
     */
    public static HashMap<String, Object> memory = new HashMap<>();
    public void staticFileLocation(String path) {
        // Spark serves files from this filesystem directory, as opposed to a classpath folder.
        Spark.externalStaticFileLocation(path);
    }

    public void port(int port) {
        Spark.setPort(port);
    }

    /**
     * The handle must accept (Request, Response) in that order; if its type cannot be adapted,
     * invoke throws at request time and the catch below turns that into a 500.
     */
    public void GET(String path, MethodHandle handler) {
        Spark.get(new Route(path) {
            @Override
            public Object handle(Request request, Response response) {
                Object ret = null;
                try {
                    try {
                        ret = handler.invoke(request, response);
                    } catch (Throwable throwable) {
                        // Any Throwable from the handle is printed and answered with a server error
                        // rather than propagating.
                        throwable.printStackTrace();
                        response.status(500);
                        ret = "";
                    }
                } catch (Throwable e) {}
                // Spark writes this value as the response body, so after a failure the client gets
                // status 500 with an empty body.
                return ret;
            }
        });
    }

    /**
     * Same invoke-and-500 wrapping as GET, for POST requests.
     */
    public void POST(String path, MethodHandle handler) {
        Spark.post(new Route(path) {
            @Override
            public Object handle(Request request, Response response) {
                Object ret =null;
                try {
                    try {
                        ret = handler.invoke(request, response);
                    } catch (Throwable throwable) {
                        throwable.printStackTrace();
                        response.status(500);
                        ret = "";
                    }
                } catch (Throwable e) {}
                return ret;
            }
        });
    }

    /**
     * Same wrapping as GET, for DELETE requests.
     */
    public void DELETE(String path, MethodHandle handler) {
        Spark.delete(new Route(path) {
            @Override
            public Object handle(Request request, Response response) {
                Object ret = null;
                try {
                    try {
                        ret = handler.invoke(request, response);
                    } catch (Throwable throwable) {
                        throwable.printStackTrace();
                        response.status(500);
                        ret = "";
                    }
                } catch (Throwable e) {}
                return ret;
            }
        });
    }

    /**
     * Same wrapping as GET, for PUT requests.
     */
    public void PUT(String path, MethodHandle handler) {
        Spark.put(new Route(path) {
            @Override
            public Object handle(Request request, Response response) {
                Object ret = null;
                try {
                    try {
                        ret = handler.invoke(request, response);
                    } catch (Throwable throwable) {
                        throwable.printStackTrace();
                        response.status(500);
                        ret = "";
                    }
                } catch (Throwable e) {}
                return ret;
            }
        });
    }
}
