/*
 * Starts the full Spring context against a local server that offers a signed version 2.0.0. It
 * checks that startup prints the running version line and that the first scheduled check replaces
 * the jar and version file. The working folder, key pair and server come from the static helpers
 * in UpdaterServiceTest.
 */
package com.example.demo;

import static com.example.demo.UpdaterServiceTest.*;
import static org.awaitility.Awaitility.await;
import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.time.Duration;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.system.CapturedOutput;
import org.springframework.boot.test.system.OutputCaptureExtension;
import org.springframework.test.annotation.DirtiesContext;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;

// The context's scheduler runs the first check at once; @DirtiesContext stops it afterwards.
@SpringBootTest
@DirtiesContext
@ExtendWith(OutputCaptureExtension.class)
class AutomatischVeiligUpdatenApplicationTest {

    /**
     * Runs before the context is built, so the folder is reset and the server is up before the
     * scheduler reads the URL.
     */
    @DynamicPropertySource
    static void pointAtTestServer(DynamicPropertyRegistry registry) throws Exception {
        resetWorkingFolder();
        String url = serve("2.0.0", JAR);
        registry.add("updater.latest-version-url", () -> url);
    }

    @AfterAll
    static void stopTestServer() {
        // server is the static field that serve in UpdaterServiceTest last assigned.
        server.stop(0);
    }

    @Test
    void startsAndAppliesSignedUpdateOnFirstScheduledCheck(CapturedOutput output) throws Exception {
        assertTrue(output.getOut().contains("✅ Nieuwe versie actief: 1.0.1 - code werkt!"));
        // The check runs on the scheduler thread, so the test polls. The version file was deleted
        // by resetWorkingFolder, so its appearance means the update was written.
        await().atMost(Duration.ofSeconds(10)).until(() -> Files.exists(VERSION_FILE));

        assertEquals("2.0.0", Files.readString(VERSION_FILE));
        assertArrayEquals(JAR, Files.readAllBytes(APP_JAR));
    }
}
