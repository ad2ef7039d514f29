package com.lordeTia.upgrade;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Rewrites Tomcat web.xml in place for Tomcat 10, which reads the Jakarta EE namespace. The step
 * takes text and returns text, and the file is written only if something changed.
 */
public class WebXml {

    private static final String JCP_NAMESPACE = "http://xmlns.jcp.org/xml/ns/javaee";
    private static final String SUN_NAMESPACE = "http://java.sun.com/xml/ns/javaee";
    private static final String JAKARTA_NAMESPACE = "https://jakarta.ee/xml/ns/jakartaee";

    private final Path path;

    private final Logger logger = LoggerFactory.getLogger(getClass());

    public WebXml(Path path) {
        this.path = path;
    }

    public void upgrade() {
        try {
            logger.info("Updating web.xml.");
            var content = Files.readString(this.path, StandardCharsets.UTF_8);
            var newContent = upgradeToJakartaNamespace(content);

            // Writing only on change leaves an already Jakarta file untouched on disk.
            if (!Objects.equals(content, newContent)) {
                Files.writeString(this.path, newContent, StandardCharsets.UTF_8);
            }
            logger.info("Finished updating web.xml.");
        } catch (Exception e) {
            logger.warn("Failed to upgrade web.xml", e);
        }
    }

    public String upgradeToJakartaNamespace(String content) {
        logger.info("Moving web.xml to the Jakarta EE namespace.");
        // Neither Java EE namespace means the text comes back unchanged, so upgrade() writes
        // nothing. A Jakarta file with version 6.0 is therefore not lowered to 5.0.
        if (!content.contains(JCP_NAMESPACE) && !content.contains(SUN_NAMESPACE)) {
            logger.info("Finished. Nothing to do - not on a Java EE namespace.");
            return content;
        }

        // The namespace is replaced in xmlns and in xsi:schemaLocation, the schema file becomes
        // Servlet 5.0's, and so does the version attribute of the web-app element.
        var newContent = content.replace(JCP_NAMESPACE, JAKARTA_NAMESPACE).replace(SUN_NAMESPACE, JAKARTA_NAMESPACE);
        // Any schema version is matched, e.g. web-app_4_0.xsd or web-app_3_1.xsd becomes
        // web-app_5_0.xsd.
        newContent = newContent.replaceAll("web-app_\\d+_\\d+\\.xsd", "web-app_5_0.xsd");
        // [^>] keeps the match inside the opening web-app tag, so version="4.0" becomes
        // version="5.0" while the XML declaration's version="1.0" is untouched.
        newContent = newContent.replaceFirst("(?<start><web-app\\b[^>]*?\\sversion\\s*=\\s*\")[^\"]*", "${start}5.0");
        logger.info("Finished.");

        return newContent;
    }
}
