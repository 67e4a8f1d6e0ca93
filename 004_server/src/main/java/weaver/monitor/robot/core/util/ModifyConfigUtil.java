package weaver.monitor.robot.core.util;

import java.io.File;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

/**
 * Reads and writes one value of an xml file; the match is an XPath to an element or attribute.
 */
public class ModifyConfigUtil {

    public static String getXmlConfigValue(String filePath, String xpath) {
        try {
            Node node = findNode(parse(filePath), xpath);
            return node == null ? null : node.getTextContent();
        } catch (Exception e) {
            throw new RuntimeException("read " + xpath + " of " + filePath + " error", e);
        }
    }

    public static void setXmlConfigValue(String filePath, String xpath, String value) throws Exception {
        Document document = parse(filePath);
        Node node = findNode(document, xpath);
        if (node == null) {
            throw new IllegalArgumentException(xpath + " not found in " + filePath);
        }
        node.setTextContent(value);
        Transformer transformer = TransformerFactory.newInstance().newTransformer();
        transformer.setOutputProperty(OutputKeys.ENCODING, document.getXmlEncoding() == null ? "UTF-8" : document.getXmlEncoding());
        transformer.transform(new DOMSource(document), new StreamResult(new File(filePath)));
    }

    private static Document parse(String filePath) throws Exception {
        return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new File(filePath));
    }

    private static Node findNode(Document document, String xpath) throws Exception {
        return (Node) XPathFactory.newInstance().newXPath().evaluate(xpath, document, XPathConstants.NODE);
    }
}
