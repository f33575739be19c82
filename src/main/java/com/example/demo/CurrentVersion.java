package com.example.demo;

import jakarta.annotation.PostConstruct;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.springframework.stereotype.Component;

@Component
public class CurrentVersion {
    private String currentVersion;


    @PostConstruct
    public void init() {
        // The version is read once at startup and again at the start of every update check.
        tryGettingCurrentVersion();
    }

    public void tryGettingCurrentVersion() {
        try {
            // The trimmed file content is compared as a version. A missing file falls back to
            // "0.0.0", so any newer latest version triggers a download.
            this.currentVersion = Files.readString(Path.of("current-version.json")).trim();
        } catch (IOException e) {
            currentVersion = "0.0.0";
            System.err.println("Huidige versie niet gevonden. Standaardwaarde gebruikt.");
        }
    }

    public String getCurrentVersion() {
        return currentVersion;
    }

    public void setCurrentVersion(String currentVersion) {
        this.currentVersion = currentVersion;
    }
}
