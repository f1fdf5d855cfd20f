/*
 * Stand-in for the game's site (RivetNative.SITE, https://rivet.example), a server that is not
 * part of this project. It is an HTTPS server on this machine's loopback address, port 443, that
 * serves the files of one folder by path (release.json, downloads/RIVET-x.y.z.apk), and for
 * /api/account/social/file?message=N the folder's file named N, to a bearer token only.
 * The tests map rivet.example to this machine with -Djdk.net.hosts.file and trust its certificate,
 * which the build makes with keytool, with -Djavax.net.ssl.trustStore.
 */
package com.belnorio.ferro;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

final class RivetSiteStandIn implements AutoCloseable {
  private final HttpsServer server;

  RivetSiteStandIn(final Path folder) throws Exception {
    char[] password = System.getProperty("site.password").toCharArray();
    KeyStore keys = KeyStore.getInstance("PKCS12");
    try (InputStream in = Files.newInputStream(Paths.get(System.getProperty("site.keystore")))) {
      keys.load(in, password);
    }
    KeyManagerFactory managers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
    managers.init(keys, password);
    SSLContext tls = SSLContext.getInstance("TLS");
    tls.init(managers.getKeyManagers(), null, null);
    server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 443), 0);
    server.setHttpsConfigurator(new HttpsConfigurator(tls));
    server.createContext("/", exchange -> {
      String path = exchange.getRequestURI().getPath();
      if ("/api/account/social/file".equals(path)) {
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        if (authorization == null || !authorization.matches("Bearer \\S+")) {
          reply(exchange, 401, null);
          return;
        }
        String query = exchange.getRequestURI().getQuery();
        path = query != null && query.matches("message=[0-9]+") ? query.substring(8) : "";
      }
      Path file = folder.resolve(path.replaceFirst("^/+", "")).normalize();
      reply(exchange, file.startsWith(folder) && Files.isRegularFile(file) ? 200 : 404, file);
    });
    server.start();
  }

  private static void reply(HttpExchange exchange, int status, Path file) throws IOException {
    byte[] body = status == 200 ? Files.readAllBytes(file) : new byte[0];
    exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
    try (OutputStream out = exchange.getResponseBody()) {
      out.write(body);
    }
  }

  @Override public void close() {
    server.stop(0);
  }
}
