/*
 * Stand-in for the server that serves APKs to the real app: serves one folder over HTTP
 * on 127.0.0.1, answering Range requests with 206, through Jetty's ResourceHandler.
 * Used by the tests in-process, and from the README with: FOLDER [PORT].
 */
package com.obvadex.stubs;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.server.handler.ResourceHandler;
import org.eclipse.jetty.util.resource.ResourceFactory;

import java.nio.file.Path;

public class DownloadServer {

    public static Server start(Path folder, int port) throws Exception {
        Server server = new Server();
        ServerConnector connector = new ServerConnector(server);
        connector.setHost("127.0.0.1");
        connector.setPort(port);
        server.addConnector(connector);
        ResourceHandler handler = new ResourceHandler();
        handler.setBaseResource(ResourceFactory.of(server).newResource(folder.toAbsolutePath()));
        server.setHandler(handler);
        server.start();
        return server;
    }

    public static String url(Server server, String name) {
        return "http://127.0.0.1:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort() + "/" + name;
    }

    public static void main(String[] args) throws Exception {
        Server server = start(Path.of(args[0]), args.length > 1 ? Integer.parseInt(args[1]) : 8000);
        System.out.println("Serving " + args[0] + " at " + url(server, ""));
        server.join();
    }
}
