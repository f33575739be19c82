/*
 * Fetches a JSON version document from the configured URL and keeps its version, download URL and
 * signature for later getters. A call to tryGettingLatestVersion is needed before the getters
 * return anything but null. After each call, either all three fields hold strings from one
 * document or all three are null.
 */
package com.example.demo;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component
public class LatestVersion {
    private final String latestVersionUrl;
    /**
     * One client is reused for every call to tryGettingLatestVersion.
     */
    private final HttpClient client = HttpClient.newHttpClient();
    private final ObjectMapper objectMapper = new ObjectMapper();
    /**
     * These three are written only by tryGettingLatestVersion, so they stay null until its first
     * successful call.
     */
    private String latestVersion;
    private String latestDownloadUrl;
    private String latestSignature;

    public LatestVersion(@Value("${updater.latest-version-url}") String latestVersionUrl) {
        this.latestVersionUrl = latestVersionUrl;
    }

    public void tryGettingLatestVersion() {
        try {
            HttpRequest request = HttpRequest.newBuilder().uri(URI.create(latestVersionUrl)).build();
            // send blocks until the whole body has arrived as a string, and body text that is not
            // JSON makes readTree throw an IOException.
            JsonNode document = objectMapper.readTree(client.send(request, HttpResponse.BodyHandlers.ofString()).body());
            // path gives a missing node for an absent key, and textValue gives null for that or
            // for any non-string value such as a number, so each field is checked below.
            latestVersion = document.path("version").textValue();
            latestDownloadUrl = document.path("downloadUrl").textValue();
            latestSignature = document.path("signature").textValue();
            // Throwing here reuses the catch below, so a partial document leaves no field
            // half-filled.
            if (latestVersion == null || latestDownloadUrl == null || latestSignature == null) {
                throw new IOException("antwoord is geen versiedocument");
            }
        } catch (IOException | InterruptedException e) {
            // UpdaterService skips the update while the latest version is null.
            latestVersion = null;
            latestDownloadUrl = null;
            latestSignature = null;
            System.err.println("Laatste versie niet gevonden: " + e);
        }
    }

    public String getLatestVersion() {
        return latestVersion;
    }

    public String getLatestDownloadUrl() {
        return latestDownloadUrl;
    }

    public String getLatestSignature() {
        return latestSignature;
    }
}
