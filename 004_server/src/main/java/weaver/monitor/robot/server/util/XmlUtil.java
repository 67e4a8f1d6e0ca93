package weaver.monitor.robot.server.util;

import java.io.File;

import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class XmlUtil {

    private static final Logger logger = LogManager.getLogger(XmlUtil.class.getName());

    /**
     * The first tagName element whose attributeName equals attributeValue; null when none.
     */
    public static Element getTag(String xmlPath, String tagName, String attributeName, String attributeValue) {
        NodeList tags = getTags(xmlPath, tagName);
        for (int i = 0; tags != null && i < tags.getLength(); i++) {
            Element tag = (Element) tags.item(i);
            if (attributeValue.equals(tag.getAttribute(attributeName))) {
                return tag;
            }
        }
        return null;
    }

    /**
     * attributeName of the first tagName element that has it; "获取失败" (what getTomcatXmlAttribute
     * answers as failure) when none.
     */
    public static String getAttribute(String xmlPath, String tagName, String attributeName) {
        NodeList tags = getTags(xmlPath, tagName);
        for (int i = 0; tags != null && i < tags.getLength(); i++) {
            Element tag = (Element) tags.item(i);
            if (tag.hasAttribute(attributeName)) {
                return tag.getAttribute(attributeName);
            }
        }
        return "获取失败";
    }

    private static NodeList getTags(String xmlPath, String tagName) {
        try {
            return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new File(xmlPath)).getElementsByTagName(tagName);
        } catch (Exception e) {
            logger.error("parse xml {} error", xmlPath, e);
            return null;
        }
    }
}
