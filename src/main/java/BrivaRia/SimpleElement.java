/*
 * Represents a node of the tree SimpleDOMParser builds: a tag name fixed at construction, text
 * that starts as "", and children kept in the order added.
 */
package BrivaRia;

import java.util.ArrayList;
import java.util.List;

public class SimpleElement {

    private final String tagName;
    private String text = "";
    private final List<SimpleElement> childElements = new ArrayList<SimpleElement>();

    public SimpleElement(String tagName) {
        this.tagName = tagName;
    }

    public String getTagName() {
        return tagName;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public void addChildElement(SimpleElement element) {
        childElements.add(element);
    }

    /**
     * Each call returns a new Object array, so callers cast its entries back to SimpleElement.
     */
    public Object[] getChildElements() {
        return childElements.toArray();
    }
}
