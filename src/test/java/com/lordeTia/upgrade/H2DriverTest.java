/*
 * Runs H2Driver.handle on an installation folder and a new-files folder, then checks which H2 jars
 * end up in snow-mirror/data/driver. Each case picks the database through the JDBC URL in
 * lordeTia.properties. For H2 it also picks the file present under snow-mirror/data/h2: a .h2.db
 * file, an .mv.db file whose header says format:2, or none for another database.
 */
package com.lordeTia.upgrade;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class H2DriverTest {

    /**
     * The database files written below sit at this URL's path, ./snow-mirror/data/h2/lordetia,
     * plus an H2 suffix.
     */
    private static final String H2_URL = "config.jdbc.url = jdbc:h2:./snow-mirror/data/h2/lordetia";

    @TempDir
    Path inst;

    @TempDir
    Path newFiles;

    private Path driverDir;

    @BeforeEach
    void setUp() throws IOException {
        driverDir = inst.resolve("snow-mirror/data/driver");
        // Every case offers the bundled driver as h2.jar in the new files; the assertions show
        // when it is copied into the driver directory.
        write(newFiles.resolve("snow-mirror/installation/h2.jar"), "bundled h2 v2");
    }

    @Test
    void format1ExtractsV1DriverFromInstalledWar() throws IOException {
        write(inst.resolve("lordeTia.properties"), H2_URL);
        // An empty .h2.db file is all the format-1 case needs.
        write(inst.resolve("snow-mirror/data/h2/lordetia.h2.db"), "");
        write(driverDir.resolve("h2-2.1.214.jar"), "h2 v2");
        var war = inst.resolve("snow-mirror/webapp/lordeTia.war");
        Files.createDirectories(war.getParent());
        // The war holds an H2 1.4.200 jar and an unrelated jar. Each entry's bytes are its own
        // name, so the assertion below proves which entry was extracted.
        try (var zip = new ZipOutputStream(new FileOutputStream(war.toFile()))) {
            for (var name : new String[] {"WEB-INF/lib/h2-1.4.200.jar", "WEB-INF/lib/other.jar"}) {
                zip.putNextEntry(new ZipEntry(name));
                zip.write(name.getBytes(StandardCharsets.UTF_8));
            }
        }

        new H2Driver(inst, newFiles).handle();

        assertEquals("WEB-INF/lib/h2-1.4.200.jar", Files.readString(driverDir.resolve("h2-1.4.200.jar")));
        assertTrue(Files.exists(driverDir.resolve("h2-2.1.214.jar")));
        // Only the H2 jar leaves the war, the existing v2 jar stays, and the bundled h2.jar is not
        // added.
        assertFalse(Files.exists(driverDir.resolve("other.jar")));
        assertFalse(Files.exists(driverDir.resolve("h2.jar")));
    }

    @Test
    void format2KeepsItsDriver() throws IOException {
        write(inst.resolve("lordeTia.properties"), H2_URL);
        // The first line imitates an H2 store header declaring format:2; the rest of the file is
        // filler.
        write(inst.resolve("snow-mirror/data/h2/lordetia.mv.db"), "H:2,block:4,blockSize:1000,format:2,version:1\nrest");
        write(driverDir.resolve("h2-2.1.214.jar"), "h2 v2");

        new H2Driver(inst, newFiles).handle();

        assertTrue(Files.exists(driverDir.resolve("h2-2.1.214.jar")));
        assertFalse(Files.exists(driverDir.resolve("h2.jar")));
    }

    @Test
    void withoutH2ReplacesOldV2DriverUnlessV1IsThere() throws IOException {
        write(inst.resolve("lordeTia.properties"), "config.jdbc.url = jdbc:postgresql://db/lordetia");
        write(driverDir.resolve("h2-2.1.214.jar"), "old h2 v2");

        new H2Driver(inst, newFiles).handle();

        // With a non-H2 URL the versioned v2 jar is gone and h2.jar holds the bundled text, so it
        // came from the new files.
        assertFalse(Files.exists(driverDir.resolve("h2-2.1.214.jar")));
        assertEquals("bundled h2 v2", Files.readString(driverDir.resolve("h2.jar")));

        // Second pass: with h2.jar removed and a 1.4.200 jar present, handle must not add the
        // bundled driver again.
        Files.delete(driverDir.resolve("h2.jar"));
        write(driverDir.resolve("h2-1.4.200.jar"), "h2 v1");

        new H2Driver(inst, newFiles).handle();

        assertFalse(Files.exists(driverDir.resolve("h2.jar")));
    }

    private static void write(Path file, String content) throws IOException {
        FileUtils.writeStringToFile(file.toFile(), content, StandardCharsets.UTF_8);
    }
}
