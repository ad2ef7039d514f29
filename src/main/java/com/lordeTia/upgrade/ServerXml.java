/*
 * Rewrites a Tomcat server.xml in place through a fixed series of text edits. upgrade() reads the
 * file as UTF-8, passes the text through each step in order, and writes it back only if something
 * changed. Each step works on the whole file as a string with regular expressions rather than
 * parsing XML. An exception stops the remaining steps before anything is written, so the file
 * stays as it was.
 */
package com.lordeTia.upgrade;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import tools.jackson.databind.JsonNode;
import tools.jackson.databind.json.JsonMapper;

public class ServerXml {

    private final Path path;
    private final Path sslConfigJsonPath;

    private final Logger logger = LoggerFactory.getLogger(getClass());

    public ServerXml(Path path, Path sslConfigJsonPath) {
        this.path = path;
        this.sslConfigJsonPath = sslConfigJsonPath;
    }

    public void upgrade() {
        try {
            logger.info("Updating server.xml.");
            var content = Files.readString(this.path, StandardCharsets.UTF_8);
            var newContent = commentJasperListener(content);
            newContent = addErrorReportValve(newContent);
            // Order matters here. The HTTPS connector gains a protocols attribute before
            // upgradeSslConfiguration looks for protocols to replace. The blank lines the
            // RemoteIpValve insert leaves before the access log valve are then reset by
            // fixAccessLogValveIndent.
            newContent = upgradeHttpsToTomcat10(newContent);
            newContent = upgradeSslConfiguration(newContent, sslConfigJsonPath);
            newContent = addRemoteIpValve(newContent);
            newContent = fixAccessLogValveIndent(newContent);

            if (!Objects.equals(content, newContent)) {
                Files.writeString(this.path, newContent, StandardCharsets.UTF_8);
            }
            logger.info("Finished updating server.xml.");
        } catch (Exception e) {
            logger.warn("Failed to upgrade server.xml", e);
        }
    }

    public String addErrorReportValve(String content) {
        logger.info("Adding ErrorReportValve");
        // Any mention of ErrorReportValve, even inside an XML comment, counts as already present.
        if (content.contains("ErrorReportValve")) {
            logger.info("Finished. ErrorReportValve already present.");
            return content;
        }

        var newContent = content.replaceFirst("</Host>", "<Valve className=\"org.apache.catalina.valves.ErrorReportValve\" showReport=\"false\" showServerInfo=\"false\" errorCode.404=\"webapps/lordeTia/WEB-INF/pages/404.html\"/></Host>");
        logger.info("Finished.");

        return newContent;
    }

    public String commentJasperListener(String content) {
        logger.info("Commenting out JasperListener.");
        var jasperListener = "<Listener className=\"org.apache.catalina.core.JasperListener\" />";
        var jasperListenerCommented = "<!--Listener className=\"org.apache.catalina.core.JasperListener\" /-->";
        // Only the first occurrence with exactly this spacing is changed; a listener written with
        // different spacing stays active.
        var newContent = content.replaceFirst(jasperListener, jasperListenerCommented);
        if (Objects.equals(content, newContent)) {
            logger.info("Finished. Nothing to do - JasperListener not present or already commented out.");
        } else {
            logger.info("Finished.");
        }

        return newContent;
    }

    /**
     * Acts only when a self-closing Connector tag contains "https". It first takes the
     * sslEnabledProtocols, keystoreFile and keystorePass values. It then deletes those attributes,
     * along with clientAuth and sslProtocol, everywhere in the file. Finally it turns each such
     * connector into an open tag and a closing tag with a nested SSLHostConfig and Certificate.
     */
    public String upgradeHttpsToTomcat10(String content) {
        var connectorMatcher = Pattern.compile("(.*<Connector[^>]+https[^>]+)(\"\\s*)(/>)(.*)", Pattern.DOTALL).matcher(content);
        if (!connectorMatcher.matches()) {
            return content;
        }

        // extractParameter returns "" when an attribute is absent, so the new attributes can come
        // out empty.
        var sslEnabledProtocolsValue = extractParameter("sslEnabledProtocols", content);
        var keystoreFileValue = extractParameter("keystoreFile", content);
        var keystorePassValue = extractParameter("keystorePass", content);

        var newContent = content;
        newContent = removeParam("clientAuth", newContent);
        newContent = removeParam("sslProtocol", newContent);
        newContent = removeParam("sslEnabledProtocols", newContent);
        newContent = removeParam("keystoreFile", newContent);
        newContent = removeParam("keystorePass", newContent);

        connectorMatcher = Pattern.compile("(.*<Connector[^>]+https[^>]+)(\"\\s*)(/>)(.*)", Pattern.DOTALL).matcher(newContent);
        // The greedy leading .* makes each pass rewrite the last matching connector. A rewritten
        // tag ends in '">' and no longer matches, so the loop stops once none are left.
        while (connectorMatcher.find()) {
            var connectorStart = newContent.lastIndexOf("<Connector", connectorMatcher.end(1));
            var lineStart = newContent.lastIndexOf('\n', connectorStart);
            if (lineStart < 0) {
                lineStart = 0;
            }
            var connectorLine = newContent.substring(lineStart + 1, connectorStart);
            // Keeps only the spaces and tabs before <Connector on its line. With 4 spaces, the
            // children get 8, the Certificate gets 12, and </Connector> gets 4.
            var indent = connectorLine.replaceAll("[^ \\t]", "");
            var innerIndent = indent + "    ";

            var replacement = "\">\n\n";
            replacement += innerIndent + "<SSLHostConfig hostname=\"_default_\" sslProtocol=\"TLS\" protocols=\"" + sanitizeReplacement(sslEnabledProtocolsValue) + "\">\n";
            replacement += innerIndent + "    <Certificate certificateKeystoreFile=\"" + sanitizeReplacement(keystoreFileValue) + "\" certificateKeystorePassword=\"" + sanitizeReplacement(keystorePassValue) + "\"/>\n";
            replacement += innerIndent + "</SSLHostConfig>\n\n\n";
            replacement += indent + "</Connector>";

            // The values are escaped with quoteReplacement so that a '$' or '\' in a path or
            // password stays literal; $1 and $4 restore the text around the tag.
            newContent = connectorMatcher.replaceFirst("$1" + replacement + "$4");
            connectorMatcher = connectorMatcher.pattern().matcher(newContent);
        }

        return newContent;
    }

    /**
     * Replaces the current protocols and ciphers attribute values with sslProtocols and ciphers
     * from the JSON file. If the JSON cannot be read, the text is returned unchanged.
     */
    public String upgradeSslConfiguration(String content, Path sslConfigJsonPath) {
        logger.info("Updating SSL protocols and ciphers");

        var newContent = content;

        JsonNode sslConfigJson;

        try {
            var jsonMapper = JsonMapper.builder().build();
            sslConfigJson = jsonMapper.readTree(sslConfigJsonPath.toFile());
        } catch (Exception e) {
            logger.warn("Failed to update TLS protocols and ciphers!", e);
            return newContent;
        }

        var placeholders = new HashMap<String, String>();
        placeholders.put(extractParameter("protocols", newContent), sslConfigJson.get("sslProtocols").asString());
        placeholders.put(extractParameter("ciphers", newContent), sslConfigJson.get("ciphers").asString());

        for (var entry : placeholders.entrySet()) {
            // An attribute that is absent (key "") or an empty JSON value skips that pair.
            // String.replace is literal and changes every occurrence of the old value text.
            if (entry.getKey() != null && !"".equals(entry.getValue()) && !entry.getKey().isEmpty() && !entry.getKey().isBlank()) {
                newContent = newContent.replace(entry.getKey(), entry.getValue());
            }
        }

        return newContent;
    }

    public String addRemoteIpValve(String content) {
        logger.info("Adding RemoteIpValve.");

        if (content != null && !content.contains("org.apache.catalina.valves.RemoteIpValve")) {
            // Because of DOTALL, the trailing .* captures everything from the valve's indent to
            // the end of the file. The replacement writes that text back after the new line, so
            // only the insert is added.
            var accessLogPattern = Pattern.compile("([ \\t]*)<Valve className=\"org.apache.catalina.valves.AccessLogValve\".*", Pattern.DOTALL);
            var matcher = accessLogPattern.matcher(content);

            if (!matcher.find()) {
                logger.info("Not adding RemoteIpValve. Failed to find a position where to add it.");
                return content;
            }

            var indent = matcher.group(1);
            var remoteIpValveLine = indent + "<Valve className=\"org.apache.catalina.valves.RemoteIpValve\" hostHeader=\"X-Forwarded-Host\" portHeader=\"X-Forwarded-Port\"/>" + System.lineSeparator() + System.lineSeparator();
            var replacement = remoteIpValveLine + matcher.group(0);
            return matcher.replaceFirst(Matcher.quoteReplacement(replacement));
        }

        return content;
    }

    /**
     * Collapses all whitespace before the first AccessLogValve, including non-breaking and
     * zero-width characters, into two line separators plus 16 spaces.
     */
    public String fixAccessLogValveIndent(String content) {
        logger.info("Fixing AccessLogValve indentation and line break.");

        var pattern = Pattern.compile("[\\s\\u00A0\\u200B\\u200C\\u200D]*(<Valve className=\"org.apache.catalina.valves.AccessLogValve\".*?>)", Pattern.DOTALL);
        var matcher = pattern.matcher(content);
        if (!matcher.find()) {
            logger.info("No AccessLogValve found. Nothing to fix.");
            return content;
        }

        var originalValve = matcher.group(1);

        var indent = "                ";

        var fixedValve = System.lineSeparator() + System.lineSeparator() + indent + originalValve;

        return matcher.replaceFirst(Matcher.quoteReplacement(fixedValve));
    }

    /**
     * Returns the quoted value of the last paramName="..." in the whole text, or "" if there is
     * none. The greedy leading .* makes the single match land on the last occurrence; for example,
     * ciphers="A,B" yields A,B.
     */
    private String extractParameter(String paramName, String content) {
        var paramPattern = Pattern.compile("(.*" + paramName + "\\s*=\\s*\")([^\"]+)(\".*)", Pattern.DOTALL);
        var paramMatcher = paramPattern.matcher(content);

        var value = "";

        while (paramMatcher.find()) {
            value = paramMatcher.replaceFirst("$2");
        }

        return value;
    }

    private String sanitizeReplacement(String replacement) {
        // Escapes "$" and "\" so that values used in regex replacement strings are taken literally.
        return Matcher.quoteReplacement(replacement);
    }

    /**
     * Removes every paramName="..." attribute, starting with the last, and rematches after each
     * removal. The space before each removed attribute is left behind.
     */
    private String removeParam(String paramName, String content) {
        var paramPattern = Pattern.compile("(.*)(" + paramName + "\\s*=\\s*\"[^\"]+\")(.*)", Pattern.DOTALL);
        var paramMatcher = paramPattern.matcher(content);

        var newContent = content;

        while (paramMatcher.find()) {
            newContent = paramMatcher.replaceFirst("$1$3");
            paramMatcher = paramPattern.matcher(newContent);
        }

        return newContent;
    }

}
