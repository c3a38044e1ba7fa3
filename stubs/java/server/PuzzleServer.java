// Stand-in for the game's puzzle server, which receives the results players submit. HTTPS on
// loopback with its own key (stubs/puzzle-server.p12, whose certificate is in res/raw/jboss_keystore).
package server;

import com.jalnera.sudoku.util.PuzzleRecord;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Takes a POST to /submit whose body holds one PuzzleRecord.toString() a line, keeps the records in
 * memory and answers "true|message|competition id", or "false|reason" when a line is not a record.
 */
public final class PuzzleServer implements HttpHandler {
   private static final char[] PASSWORD = "puzzle-server".toCharArray();
   private final HttpsServer server;
   private final int competitionId;
   private final List<PuzzleRecord> records = new ArrayList<>();

   /**
    * Port 0 takes any free port; getPort() tells which. The key file is read from the working
    * directory, the project's root.
    */
   public PuzzleServer(int port, int competitionId) throws Exception {
      this.competitionId = competitionId;
      KeyStore keyStore = KeyStore.getInstance("PKCS12");
      try(InputStream in = new FileInputStream("stubs/puzzle-server.p12")) {
         keyStore.load(in, PASSWORD);
      }
      KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
      keys.init(keyStore, PASSWORD);
      SSLContext sslContext = SSLContext.getInstance("TLS");
      sslContext.init(keys.getKeyManagers(), null, null);
      server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
      server.setHttpsConfigurator(new HttpsConfigurator(sslContext));
      server.createContext("/submit", this);
      server.start();
   }

   public int getPort() {
      return server.getAddress().getPort();
   }

   public void stop() {
      server.stop(0);
   }

   public synchronized List<PuzzleRecord> getRecords() {
      return new ArrayList<>(records);
   }

   @Override
   public void handle(HttpExchange exchange) throws IOException {
      ByteArrayOutputStream body = new ByteArrayOutputStream();
      InputStream in = exchange.getRequestBody();
      byte[] buffer = new byte[4096];
      for(int n; (n = in.read(buffer)) > 0; ) {
         body.write(buffer, 0, n);
      }
      byte[] answer = receive(body.toString("UTF-8")).getBytes("UTF-8");
      exchange.sendResponseHeaders(200, answer.length);
      OutputStream out = exchange.getResponseBody();
      out.write(answer);
      out.close();
   }

   private synchronized String receive(String body) {
      List<PuzzleRecord> received = new ArrayList<>();
      for(String line : body.split("\r?\n")) {
         try {
            received.add(new PuzzleRecord(line));
         } catch(RuntimeException e) {
            return "false|Not a record: " + line;
         }
      }
      records.addAll(received);
      return "true|Received " + received.size() + " records; the server now holds " + records.size()
         + "|" + competitionId;
   }
}
