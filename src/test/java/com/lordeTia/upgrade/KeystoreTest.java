/*
 * Builds an installation folder with an empty PKCS12 cacerts under jre/lib/security, a
 * lordeTia.jks store and a trusted-certificates store, the last two made by the test JVM's
 * keytool. Then it checks both Keystore imports into cacerts. One case links that keytool into
 * jre/bin and expects both key pairs' aliases in cacerts. The other leaves jre/bin absent and
 * expects cacerts to stay empty without any exception.
 */
package com.lordeTia.upgrade;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class KeystoreTest {

    /**
     * Store and key password for every store built here; cacertsAliases reads cacerts back with
     * it.
     */
    private static final char[] PASSWORD = "changeit".toCharArray();

    private static final Path JDK_KEYTOOL = Path.of(System.getProperty("java.home"), "bin", "keytool");

    @TempDir
    Path inst;

    private Path cacerts;

    @BeforeEach
    void setUp() throws Exception {
        cacerts = inst.resolve("jre/lib/security/cacerts");
        Files.createDirectories(cacerts.getParent());
        var store = KeyStore.getInstance("PKCS12");
        // Loading from a null stream creates an empty store, so the cacerts written next has no
        // aliases.
        store.load(null, null);
        try (var out = new FileOutputStream(cacerts.toFile())) {
            store.store(out, PASSWORD);
        }
        generateKeyPair("lordetia", inst.resolve("lordeTia.jks"));
        var trusted = inst.resolve("snow-mirror/trusted-certificates/trusted-certificates");
        Files.createDirectories(trusted.getParent());
        generateKeyPair("trusted", trusted);
    }

    @Test
    void importsBothKeystoresWithInstallationKeytool() throws Exception {
        Files.createDirectories(inst.resolve("jre/bin"));
        // Makes the JDK keytool reachable at jre/bin/keytool inside the installation, the one path
        // that differs from the second case.
        Files.createSymbolicLink(inst.resolve("jre/bin/keytool"), JDK_KEYTOOL);

        var keystore = new Keystore(inst);
        keystore.importTrustedCertificates();
        keystore.importLordeTiaJksToCacerts();

        // Aliases are sorted before returning, so the order in which the imports ran does not
        // matter.
        assertEquals(List.of("lordetia", "trusted"), cacertsAliases());
    }

    @Test
    void skipsWithoutKeytool() throws Exception {
        var keystore = new Keystore(inst);
        keystore.importTrustedCertificates();
        keystore.importLordeTiaJksToCacerts();

        // Any exception would fail the test through the throws clause, so this also proves a
        // missing keytool is tolerated.
        assertTrue(cacertsAliases().isEmpty());
    }

    private List<String> cacertsAliases() throws Exception {
        var store = KeyStore.getInstance("PKCS12");
        try (var in = new FileInputStream(cacerts.toFile())) {
            store.load(in, PASSWORD);
        }
        var aliases = Collections.list(store.aliases());
        Collections.sort(aliases);
        return aliases;
    }

    private static void generateKeyPair(String alias, Path keystore) throws Exception {
        var process = new ProcessBuilder(JDK_KEYTOOL.toString(), "-genkeypair", "-alias", alias, "-keyalg", "RSA",
                "-dname", "CN=" + alias, "-keystore", keystore.toString(), "-storepass", "changeit", "-keypass", "changeit")
                .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
        // Output is discarded, so a keytool failure shows only as a nonzero exit code here.
        assertEquals(0, process.waitFor());
    }
}
