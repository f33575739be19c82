/*
 * Polls for a newer application version and installs its jar. Each run reloads the latest and
 * current versions and compares them. When the latest is higher, it downloads the jar bytes from
 * the latest download URL and checks them against the latest Base64 signature with an RSA key read
 * from publicKey.pem. Only a verified download overwrites app.jar and records the new version in
 * current-version.json. On the next run that version is then the current one, so the same version
 * is not downloaded again.
 */
package com.example.demo;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;

import com.fasterxml.jackson.core.util.VersionUtil;

import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Service;

@Service
public class UpdaterService {
    private final LatestVersion latestVersion;
    private final CurrentVersion currentVersion;
    private final HttpClient client = HttpClient.newHttpClient();

    public UpdaterService(LatestVersion latestVersion, CurrentVersion currentVersion) {
        this.latestVersion = latestVersion;
        this.currentVersion = currentVersion;
    }

    /**
     * fixedDelay counts from the end of the previous run, so a slow download delays the next check
     * instead of overlapping it.
     */
    @Scheduled(fixedDelay = 30000)
    public void checkForUpdates() {
        System.out.println("UpdaterService draait...");

        // Both values are reloaded every run, so a version written by downloadNewAppJar is seen at
        // the next check.
        latestVersion.tryGettingLatestVersion();
        currentVersion.tryGettingCurrentVersion();

        // The signature does not cover the version, so only a newer latest version triggers a
        // download. A null latest version skips the update.
        if (latestVersion.getLatestVersion() != null &&
                VersionUtil.parseVersion(latestVersion.getLatestVersion(), null, null)
                        .compareTo(VersionUtil.parseVersion(currentVersion.getCurrentVersion(), null, null)) > 0) {

            System.out.println("Nieuwe versie gevonden: " + latestVersion.getLatestVersion());
            downloadNewAppJar(latestVersion.getLatestDownloadUrl());
        } else {
            System.out.println("Geen update nodig. Huidige versie: " + currentVersion.getCurrentVersion());
        }
    }

    private void downloadNewAppJar(String downloadUrl) {
        try {
            HttpRequest request = HttpRequest.newBuilder().uri(URI.create(downloadUrl)).build();
            HttpResponse<byte[]> response = client.send(request, HttpResponse.BodyHandlers.ofByteArray());

            byte[] jarData = response.body();

            // The whole body is verified before anything is written, so a rejected download leaves
            // app.jar and the version file unchanged.
            if (!verifySignature(jarData, latestVersion.getLatestSignature())) {
                System.out.println("Ongeldige handtekening. Update geweigerd.");
                return;
            }

            // Schrijf nieuwe app.jar
            Files.write(Path.of("app.jar"), jarData);
            // This is written after the jar, so if writing the jar throws, the old version stays
            // and the next run tries again.
            Files.writeString(Path.of("current-version.json"), latestVersion.getLatestVersion());

            System.out.println("Nieuwe app.jar opgeslagen. Updater blijft draaien tot volgende check...");
        } catch (Exception e) {
            // Network, Base64, key and file errors all leave checkForUpdates as this unchecked
            // exception.
            throw new RuntimeException("Fout bij downloaden of verifiëren van app.jar", e);
        }
    }

    private boolean verifySignature(byte[] jarData, String base64Signature) throws Exception {


        // A string that is not valid Base64 throws IllegalArgumentException here, before the key
        // is loaded.
        byte[] signatureBytes = Base64.getDecoder().decode(base64Signature);

        PublicKey publicKey = loadPublicKey();
        Signature signature = Signature.getInstance("SHA256withRSA");
        signature.initVerify(publicKey);
        signature.update(jarData);

        boolean result = signature.verify(signatureBytes);
        System.out.println("Verificatie gelukt? " + result);
        return result;
    }

    private PublicKey loadPublicKey() throws Exception {
        Path filePath = Path.of("publicKey.pem");

        if (!Files.exists(filePath)) {
            throw new FileNotFoundException("publicKey.pem niet gevonden.");
        }
        if (!Files.isReadable(filePath)) {
            throw new IOException("publicKey.pem is niet leesbaar.");
        }

        // Removing the PEM header and footer lines and all whitespace leaves the Base64 body that
        // X509EncodedKeySpec needs once it is decoded.
        String key = new String(Files.readAllBytes(filePath), StandardCharsets.UTF_8)
                .replace("-----BEGIN PUBLIC KEY-----", "")
                .replace("-----END PUBLIC KEY-----", "")
                .replaceAll("\\s+", "");

        byte[] decoded = Base64.getDecoder().decode(key);
        X509EncodedKeySpec spec = new X509EncodedKeySpec(decoded);
        return KeyFactory.getInstance("RSA").generatePublic(spec);
    }
}
