/*
 * Drives Upgrade.main end to end in a child JVM that uses the test class path. One case builds an
 * old installation and a new-files folder, upgrades, and checks which files are removed, replaced
 * or kept. It also expects server.xml and web.xml rewritten in place with backups under
 * snow-mirror/data/backup, and work and webapps emptied. The other checks the exit codes for bad
 * arguments.
 */
package com.lordeTia.upgrade;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Runs Upgrade.main in a child JVM, because it ends with System.exit.
 */
class UpgradeTest {

    @TempDir
    Path tmp;

    @Test
    void upgradesInstallationFromNewFiles() throws Exception {
        var inst = tmp.resolve("inst");
        var newFiles = tmp.resolve("new");
        // The old files cover each area the assertions treat differently: Tomcat folders, themes,
        // conf, H2 data, other snow-mirror content and a loose root file.
        for (var file : List.of("bin/tomcat9.exe", "lib/old.jar", "license/license.txt", "work/w.tmp", "webapps/old.war",
                "snow-mirror-themes/theme.css", "conf/old.properties", "snow-mirror/data/h2/keep.txt", "snow-mirror/old.txt", "extra.txt")) {
            write(inst.resolve(file), "old");
        }
        // server.xml and web.xml exist in both trees; the assertions show the installed ones are
        // upgraded in place and backed up, not replaced by the new ones.
        write(inst.resolve("conf/server.xml"), "<Server><Listener className=\"org.apache.catalina.core.JasperListener\" /></Server>");
        write(inst.resolve("conf/web.xml"), "<web-app xmlns=\"http://xmlns.jcp.org/xml/ns/javaee\" version=\"4.0\"/>");
        write(inst.resolve("conf/sslConfig.json"), "{\"sslProtocols\": \"TLSv1.3\", \"ciphers\": \"TLS_AES_256_GCM_SHA384\"}");
        // The installed properties must survive although the new files carry their own copy; a
        // backup also appears.
        write(inst.resolve("lordeTia.properties"), "config.jdbc.url = jdbc:postgresql://db/lordetia");
        for (var file : List.of("bin/catalina.sh", "lib/catalina.jar", "conf/context.xml", "conf/server.xml", "conf/web.xml",
                "snow-mirror/installation/h2.jar", "snow-mirror/app.txt", "lordeTia.properties", "NOTICE.txt")) {
            write(newFiles.resolve(file), "new");
        }

        assertEquals(0, runUpgrade(tmp, inst.toString(), newFiles.toString()));

        for (var file : List.of("bin/tomcat9.exe", "lib/old.jar", "license", "snow-mirror-themes", "conf/old.properties",
                "snow-mirror/old.txt", "extra.txt")) {
            assertFalse(Files.exists(inst.resolve(file)), file);
        }
        for (var file : List.of("bin/catalina.sh", "lib/catalina.jar", "conf/context.xml", "snow-mirror/app.txt", "NOTICE.txt",
                "snow-mirror/data/h2/keep.txt", "conf/sslConfig.json", "snow-mirror/data/backup/lordeTia.properties")) {
            assertTrue(Files.exists(inst.resolve(file)), file);
        }
        // The bundled h2.jar from the new files does not remain under snow-mirror/installation.
        assertFalse(Files.exists(inst.resolve("snow-mirror/installation/h2.jar")));
        assertEquals("<Server><!--Listener className=\"org.apache.catalina.core.JasperListener\" /--></Server>", read(inst.resolve("conf/server.xml")));
        assertEquals("<web-app xmlns=\"https://jakarta.ee/xml/ns/jakartaee\" version=\"5.0\"/>", read(inst.resolve("conf/web.xml")));
        assertTrue(read(inst.resolve("snow-mirror/data/backup/server.xml")).contains("<Listener"));
        assertTrue(read(inst.resolve("snow-mirror/data/backup/web.xml")).contains("javaee"));
        assertEquals("config.jdbc.url = jdbc:postgresql://db/lordetia", read(inst.resolve("lordeTia.properties")));
        // The folders must still exist: File.list returns null for a missing one, and .length
        // would then throw.
        assertEquals(0, inst.resolve("work").toFile().list().length);
        assertEquals(0, inst.resolve("webapps").toFile().list().length);
        // The child's log goes to logs/upgrade-tool.log under the installation once both paths are
        // given.
        assertTrue(read(inst.resolve("logs/upgrade-tool.log")).contains("Upgrade finished."));
    }

    @Test
    void wrongArgumentsExitWithTheirCodes() throws Exception {
        // Without an argument the log goes to logs/ under the working directory.
        assertEquals(2, runUpgrade(tmp));
        assertTrue(read(tmp.resolve("logs/upgrade-tool.log")).contains("Expected parameters"));

        // Two arguments that both name the bare temporary folder give exit code 3.
        assertEquals(3, runUpgrade(tmp, tmp.toString(), tmp.toString()));
    }

    /**
     * Starts the test JVM's java with the same class path and Upgrade as main class, so no
     * packaged jar is needed.
     */
    private int runUpgrade(Path workingDir, String... args) throws IOException, InterruptedException {
        var command = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", System.getProperty("java.class.path"), Upgrade.class.getName()));
        command.addAll(List.of(args));
        // Stderr is merged into stdout and both go to out.txt, so the child never blocks on a full
        // pipe.
        var process = new ProcessBuilder(command).directory(workingDir.toFile()).redirectErrorStream(true)
                .redirectOutput(workingDir.resolve("out.txt").toFile()).start();
        // waitFor yields the status the child passed to System.exit.
        return process.waitFor();
    }

    private static void write(Path file, String content) throws IOException {
        FileUtils.writeStringToFile(file.toFile(), content, StandardCharsets.UTF_8);
    }

    private static String read(Path file) throws IOException {
        return Files.readString(file, StandardCharsets.UTF_8);
    }
}
