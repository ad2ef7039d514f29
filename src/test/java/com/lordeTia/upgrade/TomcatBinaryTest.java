/*
 * Checks that TomcatBinary removes bin/tomcat9.exe and leaves the older tomcat8.exe beside it.
 */
package com.lordeTia.upgrade;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class TomcatBinaryTest {

    @TempDir
    Path inst;

    @Test
    void deletesOnlyTheNewestBinary() throws Exception {
        Files.createDirectories(inst.resolve("bin"));
        Files.createFile(inst.resolve("bin/tomcat9.exe"));
        Files.createFile(inst.resolve("bin/tomcat8.exe"));

        // Both files are empty and were just created, so no process holds them open.
        new TomcatBinary(inst).deleteAndRetryIfNotAccessible();

        assertFalse(Files.exists(inst.resolve("bin/tomcat9.exe")));
        assertTrue(Files.exists(inst.resolve("bin/tomcat8.exe")));
    }
}
