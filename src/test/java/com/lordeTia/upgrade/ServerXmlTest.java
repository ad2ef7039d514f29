/*
 * Feeds a Tomcat 9 style server.xml to ServerXml and checks its rewrite. The JasperListener is
 * commented out. The HTTPS Connector loses its keystore and SSL attributes to a nested
 * SSLHostConfig with a Certificate. A RemoteIpValve opens the Host and an ErrorReportValve closes
 * it. Protocols and ciphers come from sslConfig.json when it exists and from the Connector
 * otherwise. A second run on the output must change nothing.
 */
package com.lordeTia.upgrade;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ServerXmlTest {

    /**
     * Backslashes are doubled for the text block, so the file holds the path with single
     * backslashes; the Connector's attributes span three lines.
     */
    private static final String TOMCAT9_SERVER_XML = """
            <Server port="8005" shutdown="SHUTDOWN">
              <Listener className="org.apache.catalina.core.JasperListener" />
              <Service name="Catalina">
                <Connector port="8443" clientAuth="false" sslProtocol="TLS" protocol="org.apache.coyote.http11.Http11NioProtocol"
                           sslEnabledProtocols="TLSv1.2" keystoreFile="C:\\LordeTia\\https.jks" keystorePass="pa$$word" scheme="https" secure="true"
                           ciphers="TLS_OLD" />
                <Engine name="Catalina" defaultHost="localhost">
                  <Host name="localhost" appBase="webapps">
                    <Valve className="org.apache.catalina.valves.AccessLogValve" directory="logs" />
                  </Host>
                </Engine>
              </Service>
            </Server>
            """;

    @TempDir
    Path tmp;

    @Test
    void upgradesTomcat9ServerXmlOnce() throws Exception {
        var serverXml = tmp.resolve("server.xml");
        var sslConfigJson = tmp.resolve("sslConfig.json");
        Files.writeString(serverXml, TOMCAT9_SERVER_XML);
        Files.writeString(sslConfigJson, "{\"sslProtocols\": \"TLSv1.2+TLSv1.3\", \"ciphers\": \"TLS_AES_256_GCM_SHA384\"}");

        new ServerXml(serverXml, sslConfigJson).upgrade();

        // The expected text keeps the blanks left where attributes were cut. The self-closing
        // Connector becomes an open tag whose body holds the SSLHostConfig. sslProtocol moves
        // there and protocols takes the JSON's sslProtocols. ciphers is rewritten in place with
        // the JSON value.
        var expected = """
                <Server port="8005" shutdown="SHUTDOWN">
                  <!--Listener className="org.apache.catalina.core.JasperListener" /-->
                  <Service name="Catalina">
                    <Connector port="8443"   protocol="org.apache.coyote.http11.Http11NioProtocol"
                                  scheme="https" secure="true"
                               ciphers="TLS_AES_256_GCM_SHA384">

                        <SSLHostConfig hostname="_default_" sslProtocol="TLS" protocols="TLSv1.2+TLSv1.3">
                            <Certificate certificateKeystoreFile="C:\\LordeTia\\https.jks" certificateKeystorePassword="pa$$word"/>
                        </SSLHostConfig>


                    </Connector>
                    <Engine name="Catalina" defaultHost="localhost">
                      <Host name="localhost" appBase="webapps">
                        <Valve className="org.apache.catalina.valves.RemoteIpValve" hostHeader="X-Forwarded-Host" portHeader="X-Forwarded-Port"/>

                                <Valve className="org.apache.catalina.valves.AccessLogValve" directory="logs" />
                      <Valve className="org.apache.catalina.valves.ErrorReportValve" showReport="false" showServerInfo="false" errorCode.404="webapps/lordeTia/WEB-INF/pages/404.html"/></Host>
                    </Engine>
                  </Service>
                </Server>
                """;
        assertEquals(expected, Files.readString(serverXml, StandardCharsets.UTF_8));

        // Upgrading its own output must leave the file identical, so no step may apply twice, for
        // example a second RemoteIpValve or a comment around the commented Listener.
        new ServerXml(serverXml, sslConfigJson).upgrade();
        assertEquals(expected, Files.readString(serverXml, StandardCharsets.UTF_8));
    }

    @Test
    void upgradesWithoutSslConfigJson() throws Exception {
        var serverXml = tmp.resolve("server.xml");
        Files.writeString(serverXml, TOMCAT9_SERVER_XML);

        // The JSON path is never created, so protocols takes TLSv1.2 from sslEnabledProtocols and
        // ciphers keeps TLS_OLD from the Connector.
        new ServerXml(serverXml, tmp.resolve("sslConfig.json")).upgrade();

        var content = Files.readString(serverXml, StandardCharsets.UTF_8);
        assertTrue(content.contains("<!--Listener className=\"org.apache.catalina.core.JasperListener\" /-->"));
        assertTrue(content.contains("protocols=\"TLSv1.2\">"));
        assertTrue(content.contains("ciphers=\"TLS_OLD\">"));
        assertTrue(content.contains("RemoteIpValve"));
        assertTrue(content.contains("ErrorReportValve"));
    }

    @Test
    void convertsEveryHttpsConnector() {
        // One template formatted with two ports yields two HTTPS connectors that differ only in
        // port.
        var connector = "    <Connector port=\"%d\" scheme=\"https\" secure=\"true\" keystoreFile=\"conf/https.jks\" keystorePass=\"secret\" />\n";
        var content = "<Service>\n" + connector.formatted(8443) + connector.formatted(9443) + "</Service>\n";

        // upgradeHttpsToTomcat10 takes and returns a string; the null paths are never used on this
        // call.
        var newContent = new ServerXml(null, null).upgradeHttpsToTomcat10(content);

        assertFalse(newContent.contains("keystoreFile="), newContent);
        assertFalse(newContent.contains("keystorePass="), newContent);
        // A limit of -1 keeps trailing empty pieces, so pieces minus one counts occurrences: two
        // matches split the text into three pieces, and 3 - 1 = 2.
        assertEquals(2, newContent.split("certificateKeystoreFile=\"conf/https.jks\" certificateKeystorePassword=\"secret\"", -1).length - 1);
        // The keystore attributes and the self-closing slash are gone, leaving no blank before the
        // closing '>'.
        assertTrue(newContent.contains("<Connector port=\"8443\" scheme=\"https\" secure=\"true\">"), newContent);
        assertTrue(newContent.contains("<Connector port=\"9443\" scheme=\"https\" secure=\"true\">"), newContent);
    }
}
