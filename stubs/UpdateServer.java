// Stand-in for the update server: serves one jar and its version document, signed with a PKCS#8
// PEM RSA private key. Run: java stubs/UpdateServer.java <port> <version> <jar> <private-key.pem>

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyFactory;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Base64;

public class UpdateServer {
    public static void main(String[] args) throws Exception {
        int port = Integer.parseInt(args[0]);
        byte[] jar = Files.readAllBytes(Path.of(args[2]));
        String key = Files.readString(Path.of(args[3])).replaceAll("-----[A-Z ]+-----|\\s", "");
        Signature signature = Signature.getInstance("SHA256withRSA");
        signature.initSign(KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(Base64.getDecoder().decode(key))));
        signature.update(jar);
        String base = "http://localhost:" + port;
        String document = "{\"version\":\"" + args[1] + "\",\"downloadUrl\":\"" + base + "/app.jar\",\"signature\":\""
                + Base64.getEncoder().encodeToString(signature.sign()) + "\"}";

        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/latest-version.json", exchange -> respond(exchange, document.getBytes()));
        server.createContext("/app.jar", exchange -> respond(exchange, jar));
        server.start();
        System.out.println("Updateserver-stand-in biedt versie " + args[1] + " aan op " + base + "/latest-version.json");
    }

    private static void respond(HttpExchange exchange, byte[] body) throws IOException {
        exchange.sendResponseHeaders(200, body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }
}
