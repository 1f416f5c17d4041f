/*
 * Turns the JDK parser's DOM into SimpleElements by recursing over child nodes. Child elements are
 * added in document order; an element's own text and CDATA pieces are joined and trimmed into its
 * text. Attributes and comments are dropped.
 */
package BrivaRia;

import java.io.Reader;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

/** Parses an XML document into a tree of SimpleElements, through the JDK's XML parser. */
public class SimpleDOMParser {

    public SimpleElement parse(Reader reader) throws Exception {
        // The default factory is not namespace aware, so tag names keep their prefix, such as
        // "soap:Envelope".
        Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new InputSource(reader)).getDocumentElement();
        return toSimpleElement(root);
    }

    private SimpleElement toSimpleElement(Element element) {
        SimpleElement resultaat = new SimpleElement(element.getTagName());
        StringBuilder text = new StringBuilder();
        for (Node n = element.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n.getNodeType() == Node.ELEMENT_NODE) {
                resultaat.addChildElement(toSimpleElement((Element) n));
            } else if (n.getNodeType() == Node.TEXT_NODE || n.getNodeType() == Node.CDATA_SECTION_NODE) {
                text.append(n.getNodeValue());
            }
        }
        resultaat.setText(text.toString().trim());
        return resultaat;
    }
}
