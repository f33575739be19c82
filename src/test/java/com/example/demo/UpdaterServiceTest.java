/*
 * Gives each test a fresh RSA key pair, with its public half written as publicKey.pem in the
 * working folder. It also gives a loopback HTTP server that hands out a version document and a
 * jar. Tests run one UpdaterService.checkForUpdates through check, then inspect app.jar and
 * current-version.json. keys and server are static and shared with the application test.
 * resetWorkingFolder must run before serve, because serve signs with the current private key.
 */
package com.example.demo;

import static org.junit.jupiter.api.Assertions.*;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.Base64;

import com.sun.net.httpserver.HttpServer;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class UpdaterServiceTest {
    static final Path APP_JAR = Path.of("app.jar");
    static final Path VERSION_FILE = Path.of("current-version.json");
    static final byte[] JAR = "nieuwe jar".getBytes();
    /**
     * Replaced on each reset, so publicKey.pem always matches the key that serve signs with.
     */
    static KeyPair keys;
    static HttpServer server;

    static void resetWorkingFolder() throws Exception {
        keys = KeyPairGenerator.getInstance("RSA").generateKeyPair();
        Files.deleteIfExists(APP_JAR);
        Files.deleteIfExists(VERSION_FILE);
        // getEncoded gives the X.509 public key bytes, and the MIME encoder wraps the Base64 into
        // lines inside the PEM armour.
        Files.writeString(Path.of("publicKey.pem"), "-----BEGIN PUBLIC KEY-----\n"
                + Base64.getMimeEncoder().encodeToString(keys.getPublic().getEncoded()) + "\n-----END PUBLIC KEY-----\n");
    }

    /** Serves a version document signed over JAR, and the given jar. */
    static String serve(String version, byte[] jar) throws Exception {
        Signature signature = Signature.getInstance("SHA256withRSA");
        signature.initSign(keys.getPrivate());
        signature.update(JAR);
        // Port 0 lets the system choose a free port, which the next line reads back.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        String document = "{\"version\":\"" + version + "\",\"downloadUrl\":\"" + base + "/app.jar\",\"signature\":\""
                + Base64.getEncoder().encodeToString(signature.sign()) + "\"}";
        server.createContext("/", exchange -> {
            // Every path except /app.jar gets the document, so the returned URL's path is only
            // nominal.
            byte[] body = exchange.getRequestURI().getPath().equals("/app.jar") ? jar : document.getBytes();
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        return base + "/latest-version.json";
    }

    @BeforeEach
    void setUp() throws Exception {
        resetWorkingFolder();
    }

    @AfterEach
    void stopServer() {
        if (server != null) {
            server.stop(0);
        }
    }

    private static void check(LatestVersion latestVersion) {
        new UpdaterService(latestVersion, new CurrentVersion()).checkForUpdates();
    }

    @Test
    void jarThatDiffersFromTheSignedOneIsRefused() throws Exception {
        Files.writeString(VERSION_FILE, "1.0.0");
        Files.writeString(APP_JAR, "oude jar");

        // The signature covers JAR, so this jar mismatches it, and both files must stay as written
        // above.
        check(new LatestVersion(serve("2.0.0", "gewijzigde jar".getBytes())));

        assertEquals("1.0.0", Files.readString(VERSION_FILE));
        assertEquals("oude jar", Files.readString(APP_JAR));
    }

    @Test
    void equalOrOlderVersionOrUnreachableServerDownloadsNothing() throws Exception {
        // The trailing newline checks that the stored version is trimmed. 1.9.0 must count as
        // older than 1.10.0, which a plain string comparison would get wrong.
        Files.writeString(VERSION_FILE, "1.10.0\n");
        check(new LatestVersion(serve("1.10.0", JAR)));
        // The first server must be stopped here, because serve overwrites the field and stopServer
        // only stops the last one.
        server.stop(0);
        check(new LatestVersion(serve("1.9.0", JAR)));
        assertFalse(Files.exists(APP_JAR));

        // Nothing is expected to listen on port 1, so the fetch fails and LatestVersion clears its
        // fields.
        LatestVersion unreachable = new LatestVersion("http://127.0.0.1:1/latest-version.json");
        check(unreachable);
        assertNull(unreachable.getLatestVersion());
    }

    @Test
    void missingVersionFileReadsAsZero() {
        CurrentVersion currentVersion = new CurrentVersion();
        currentVersion.tryGettingCurrentVersion();
        assertEquals("0.0.0", currentVersion.getCurrentVersion());
    }

    @Test
    void missingPublicKeyThrowsAndWritesNothing() throws Exception {
        Files.delete(Path.of("publicKey.pem"));
        LatestVersion latestVersion = new LatestVersion(serve("2.0.0", JAR));

        // Without the key the check must fail before it downloads or writes anything.
        assertThrows(RuntimeException.class, () -> check(latestVersion));
        assertFalse(Files.exists(APP_JAR));
        assertFalse(Files.exists(VERSION_FILE));
    }
}
