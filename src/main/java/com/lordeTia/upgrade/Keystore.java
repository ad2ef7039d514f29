/*
 * Imports certificates into the bundled JRE's cacerts by running that JRE's keytool with
 * -importkeystore. The two public methods choose the source keystore. importJksToCacerts finds
 * keytool, skips a source that does not exist, and copies the tool's output into the log. Failures
 * are logged, never thrown.
 */
package com.lordeTia.upgrade;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Keystore {

    private final Logger logger = LoggerFactory.getLogger(getClass());

    private final Path rootDir;

    public Keystore(Path rootDir) {
        this.rootDir = rootDir;
    }

    public void importTrustedCertificates() {
        // The source is a file named trusted-certificates inside a directory of the same name.
        importJksToCacerts(rootDir.resolve("snow-mirror")
                .resolve("trusted-certificates")
                .resolve("trusted-certificates"));
    }

    public void importLordeTiaJksToCacerts() {
        importJksToCacerts(rootDir.resolve("lordeTia.jks"));
    }

    private void importJksToCacerts(Path jksToImport) {
        var keyToolPath = rootDir.resolve("jre")
                .resolve("bin")
                .resolve("keytool.exe");

        // The .exe name is tried first and the plain name second, so keytool is found in both
        // Windows and Unix-style JRE layouts.
        if (!Files.exists(keyToolPath)) {
            keyToolPath = rootDir.resolve("jre")
                    .resolve("bin")
                    .resolve("keytool");
        }

        if (!Files.exists(keyToolPath)) {
            logger.info("Failed to import certificate to JKS. Keytool not found: {}", keyToolPath);
            return;
        }

        try {
            logger.info("Importing {} to cacerts.", jksToImport.getFileName());

            var cacerts = rootDir.resolve("jre/lib/security/cacerts");

            if (!Files.exists(jksToImport)) {
                logger.info("Finished. (nothing to do, {} does not exist)", jksToImport);
                return;
            }

            var commands = List.of(keyToolPath.toAbsolutePath().toString(),
                    "-importkeystore",
                    "-srckeystore",
                    jksToImport.toString(),
                    "-destkeystore",
                    cacerts.toString(),
                    "-storepass",
                    "changeit",
                    "-srcstorepass",
                    "changeit",
                    "-noprompt");

            logger.info("Command: {}", String.join(" ", commands));

            var processBuilder = new ProcessBuilder(commands);

            // Merging stderr into stdout lets one reader drain both streams, so the child cannot
            // stall on a full error pipe and all its messages reach the log.
            processBuilder.redirectErrorStream(true);

            var process = processBuilder.start();

            try (var in = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
                String line;
                while ((line = in.readLine()) != null) {
                    logger.info("{}", line);
                }
                // waitFor runs only after the output reaches end of stream. The exit code is not
                // inspected, so keytool's own messages in the log show the outcome.
                process.waitFor();
            }

            logger.info("Finished.");
        } catch (Exception e) {
            logger.warn("Failure.", e);
        }
    }
}
