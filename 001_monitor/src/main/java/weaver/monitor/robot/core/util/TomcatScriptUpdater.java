package weaver.monitor.robot.core.util;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Carries a service's own settings into the files of a newly unpacked Tomcat.
 */
public class TomcatScriptUpdater {

    /**
     * The catalina.sh kept from the old Tomcat must run as a Linux script: CRLF line ends are
     * turned into LF and the file is made executable.
     */
    public static void updateCatalinaScript(String catalinaPath) throws Exception {
        File script = new File(catalinaPath);
        String content = new String(Files.readAllBytes(script.toPath()), StandardCharsets.UTF_8);
        Files.write(script.toPath(), content.replace("\r\n", "\n").getBytes(StandardCharsets.UTF_8));
        if (!script.setExecutable(true, false)) {
            throw new IllegalStateException("chmod +x " + catalinaPath + " failed");
        }
    }

    /**
     * Copies the shutdown port of Server and the port of each Connector, by protocol, from the
     * old server.xml into the new one.
     */
    public static void updateServerScript(String oldServerXmlPath, String newServerXmlPath) throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        Document oldDoc = factory.newDocumentBuilder().parse(new File(oldServerXmlPath));
        Document newDoc = factory.newDocumentBuilder().parse(new File(newServerXmlPath));

        String shutdownPort = oldDoc.getDocumentElement().getAttribute("port");
        if (!shutdownPort.isEmpty()) {
            newDoc.getDocumentElement().setAttribute("port", shutdownPort);
        }
        NodeList oldConnectors = oldDoc.getElementsByTagName("Connector");
        NodeList newConnectors = newDoc.getElementsByTagName("Connector");
        for (int i = 0; i < newConnectors.getLength(); i++) {
            Element newConnector = (Element) newConnectors.item(i);
            for (int j = 0; j < oldConnectors.getLength(); j++) {
                Element oldConnector = (Element) oldConnectors.item(j);
                if (isSameKind(oldConnector, newConnector) && oldConnector.hasAttribute("port")) {
                    newConnector.setAttribute("port", oldConnector.getAttribute("port"));
                    if (oldConnector.hasAttribute("URIEncoding")) {
                        newConnector.setAttribute("URIEncoding", oldConnector.getAttribute("URIEncoding"));
                    }
                    break;
                }
            }
        }
        Transformer transformer = TransformerFactory.newInstance().newTransformer();
        transformer.transform(new DOMSource(newDoc), new StreamResult(new File(newServerXmlPath)));
    }

    private static boolean isSameKind(Element a, Element b) {
        return isAjp(a) == isAjp(b) && isSsl(a) == isSsl(b);
    }

    private static boolean isSsl(Element connector) {
        return "true".equalsIgnoreCase(connector.getAttribute("SSLEnabled"));
    }

    private static boolean isAjp(Element connector) {
        return connector.getAttribute("protocol").toUpperCase().contains("AJP");
    }
}
