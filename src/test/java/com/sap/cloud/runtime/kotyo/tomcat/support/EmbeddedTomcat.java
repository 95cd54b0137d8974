package com.sap.cloud.runtime.kotyo.tomcat.support;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.apache.catalina.startup.Tomcat;

/**
 * An embedded Tomcat on a free port of 127.0.0.1, and plain HTTP requests to it.
 */
final class EmbeddedTomcat {

    private EmbeddedTomcat() {
    }

    static Tomcat create() throws IOException {
        Tomcat tomcat = new Tomcat();
        tomcat.setBaseDir(Files.createTempDirectory("tomcat").toString());
        tomcat.setPort(0);
        tomcat.getConnector().setProperty("address", "127.0.0.1");
        tomcat.getConnector().setDiscardFacades(true);
        return tomcat;
    }

    /** Sends a GET, with the User-Agent header only when it is not null, and returns the whole response. */
    static String get(Tomcat tomcat, String path, String userAgent) throws IOException {
        try (Socket socket = new Socket("127.0.0.1", tomcat.getConnector().getLocalPort())) {
            String request = "GET " + path + " HTTP/1.1\r\nHost: localhost\r\nConnection: close\r\n"
                    + (userAgent == null ? "" : "User-Agent: " + userAgent + "\r\n") + "\r\n";
            socket.getOutputStream().write(request.getBytes(StandardCharsets.ISO_8859_1));
            InputStream in = socket.getInputStream();
            ByteArrayOutputStream response = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int read; (read = in.read(buffer)) != -1;) {
                response.write(buffer, 0, read);
            }
            return response.toString("ISO-8859-1");
        }
    }
}
