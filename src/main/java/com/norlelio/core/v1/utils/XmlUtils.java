package com.norlelio.core.v1.utils;

import java.io.InputStream;
import java.io.StringReader;
import java.io.StringWriter;

import javax.xml.namespace.QName;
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
import org.xml.sax.InputSource;

/**
 * XML helpers on the JDK's DOM, XPath and transformer.
 */
public class XmlUtils {

    /**
     * The default factory is not namespace-aware, so XPath queries on the result use unprefixed
     * element names.
     */
    public static Document buildDocument(String xml) throws Exception {
        return DocumentBuilderFactory.newInstance().newDocumentBuilder()
            .parse(new InputSource(new StringReader(xml)));
    }

    /**
     * Parses the stream; the caller closes it.
     */
    public static Document buildDocument(InputStream inputStream) throws Exception {
        return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(inputStream);
    }

    /**
     * Returns the string value of the XPath expression, "" when it selects nothing.
     */
    public static String query(Node node, String xpath) throws Exception {
        // XPathConstants.STRING gives the string value of the first selected node.
        return (String) query(node, xpath, XPathConstants.STRING);
    }

    /**
     * Evaluates the XPath expression as the given XPathConstants type (NODE gives a Node or null).
     */
    public static Object query(Node node, String xpath, QName type) throws Exception {
        // A new factory and XPath are made on every call because XPath objects are not thread-safe
        // and are not shared.
        return XPathFactory.newInstance().newXPath().evaluate(xpath, node, type);
    }

    /**
     * Returns the XML text of the node, without an XML declaration.
     */
    public static String toString(Node node) throws Exception {
        // newTransformer() with no stylesheet is the identity transform: it copies the node
        // unchanged. No indentation is set, so the document's own whitespace is kept.
        Transformer transformer = TransformerFactory.newInstance().newTransformer();
        transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
        transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
        StringWriter writer = new StringWriter();
        transformer.transform(new DOMSource(node), new StreamResult(writer));
        return writer.toString();
    }
}
