// Stand-in for the online check service, which cannot be had here: it answers each POST with the
// body it was sent (which still holds encrypted_json) and a fresh x-request-id header; an empty
// body gets HTTP 400.
package stubs;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.UUID;

public final class CheckServer
{
  public final HttpServer server;

  // port 0 takes a free one
  public CheckServer(int port) throws IOException
  {
    this.server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
    this.server.createContext("/", exchange -> {
      byte[] body = exchange.getRequestBody().readAllBytes();
      exchange.getResponseHeaders().set("x-request-id", UUID.randomUUID().toString());
      exchange.getResponseHeaders().set("Content-Type", "application/json");
      exchange.sendResponseHeaders(body.length == 0 ? 400 : 200, body.length == 0 ? -1 : body.length);
      try (OutputStream out = exchange.getResponseBody())
      {
        out.write(body);
      }
    });
    this.server.start();
  }

  public int getPort()
  {
    return this.server.getAddress().getPort();
  }

  public void stop()
  {
    this.server.stop(0);
  }
}
