/*
 * Deletes the Tomcat service executable under bin, retrying while the file may still be locked.
 * The first of tomcat10.exe down to tomcat7.exe that exists is chosen, and deletion is tried up to
 * 60 times, one second apart.
 */
package com.lordeTia.upgrade;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TomcatBinary {

    private final Logger logger = LoggerFactory.getLogger(getClass());

    private static final String BINARY_NAME = "tomcat10.exe";

    private final Path rootDir;

    public TomcatBinary(Path rootDir) {
        this.rootDir = rootDir;
    }

    public void deleteAndRetryIfNotAccessible() {
        Path tomcatExe = null;
        try {
            for (var version : List.of(10, 9, 8, 7)) {
                tomcatExe = rootDir.resolve("bin/tomcat" + version + ".exe");
                if (Files.exists(tomcatExe)) {
                    break;
                }
            }

            // If none exists, tomcatExe still holds the tomcat7.exe path, so this check ends the
            // method.
            if (!Files.exists(tomcatExe)) {
                return;
            }
        } catch (Exception e) {
            logger.warn("Failed to delete " + tomcatExe, e);
            return;
        }

        logger.info("Deleting {}", tomcatExe);

        // Each failed attempt is logged and followed by a one-second sleep. After 60 failures,
        // about a minute, the loop ends and the file stays.
        for (var i = 0; i < 60; i++) {
            try {
                Files.delete(tomcatExe);
                logger.info("Deleted {}", tomcatExe);
                break;
            } catch (Exception e) {
                logger.warn("Failed to delete " + tomcatExe + ". Attempt " + i, e);

                try {
                    Thread.sleep(1000);
                } catch (Exception e2) {
                    logger.warn("Failed to sleep.", e2);
                }
            }
        }

        logger.info("Finished.");
    }

}
