/*
 * Calls WebXml.upgrade on real files. A Tomcat 9 web.xml on the jcp namespace must come out on the
 * Jakarta namespace, with schema web-app_5_0.xsd and version 5.0. A Jakarta file must stay
 * untouched, and a missing path must neither throw nor be created.
 */
package com.lordeTia.upgrade;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class WebXmlTest {

    @TempDir
    Path tmp;

    @Test
    void movesTomcat9WebXmlToJakarta() throws Exception {
        var webXml = tmp.resolve("web.xml");
        // The namespace appears both in xmlns and as the first half of xsi:schemaLocation, so
        // replacing every occurrence rewrites both; web-app_4_0.xsd matches the schema pattern.
        Files.writeString(webXml, """
                <?xml version="1.0" encoding="UTF-8"?>
                <web-app xmlns="http://xmlns.jcp.org/xml/ns/javaee"
                  xmlns:xsi="http://www.w3.org/2001/XMLSchema-instance"
                  xsi:schemaLocation="http://xmlns.jcp.org/xml/ns/javaee http://xmlns.jcp.org/xml/ns/javaee/web-app_4_0.xsd"
                  version="4.0">
                    <session-config>
                        <session-timeout>30</session-timeout>
                    </session-config>
                </web-app>
                """);

        new WebXml(webXml).upgrade();

        // Only the web-app version becomes 5.0; the declaration's version="1.0" stays because the
        // replacement is anchored on the web-app start tag.
        assertEquals("""
                <?xml version="1.0" encoding="UTF-8"?>
                <web-app xmlns="https://jakarta.ee/xml/ns/jakartaee"
                  xmlns:xsi="http://www.w3.org/2001/XMLSchema-instance"
                  xsi:schemaLocation="https://jakarta.ee/xml/ns/jakartaee https://jakarta.ee/xml/ns/jakartaee/web-app_5_0.xsd"
                  version="5.0">
                    <session-config>
                        <session-timeout>30</session-timeout>
                    </session-config>
                </web-app>
                """, Files.readString(webXml, StandardCharsets.UTF_8));
    }

    @Test
    void leavesJakartaAndMissingWebXmlAlone() throws Exception {
        var webXml = tmp.resolve("web.xml");
        var jakarta = "<web-app xmlns=\"https://jakarta.ee/xml/ns/jakartaee\" version=\"6.0\"/>";
        // Version 6.0 would turn into 5.0 if rewritten; neither old namespace is present, so
        // upgradeToJakartaNamespace returns the text unchanged.
        Files.writeString(webXml, jakarta);

        new WebXml(webXml).upgrade();
        // Reading the missing path throws inside upgrade, which only logs a warning; nothing is
        // written, so no file appears.
        new WebXml(tmp.resolve("missing.xml")).upgrade();

        assertEquals(jakarta, Files.readString(webXml, StandardCharsets.UTF_8));
        assertFalse(Files.exists(tmp.resolve("missing.xml")));
    }
}
