package portal;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

/**
 * Part of the stand-in portal: reads the app's XML request bodies: {@code <obj class="C">} becomes a map (its class under
 * "$class"), {@code <att id="k">} one of its keys, {@code <list>} a list, {@code <val>} a string,
 * and an empty {@code <att>} null.
 */
final class Xml {

    private Xml() {
    }

    static Object parse(String text) throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        factory.setExpandEntityReferences(false);
        Element root = factory.newDocumentBuilder().parse(new InputSource(new StringReader(text))).getDocumentElement();
        return value(root);
    }

    private static Object value(Element element) {
        switch (element.getTagName()) {
            case "val":
                return element.getTextContent();
            case "list": {
                List<Object> list = new ArrayList<>();
                for (Element child : children(element)) {
                    list.add(value(child));
                }
                return list;
            }
            case "obj": {
                Map<String, Object> map = new LinkedHashMap<>();
                if (element.hasAttribute("class")) {
                    map.put("$class", element.getAttribute("class"));
                }
                for (Element att : children(element)) {
                    List<Element> inner = children(att);
                    map.put(att.getAttribute("id"), inner.isEmpty() ? null : value(inner.get(0)));
                }
                return map;
            }
            default:
                throw new IllegalArgumentException("unexpected element <" + element.getTagName() + ">");
        }
    }

    private static List<Element> children(Element element) {
        List<Element> list = new ArrayList<>();
        for (Node node = element.getFirstChild(); node != null; node = node.getNextSibling()) {
            if (node instanceof Element) {
                list.add((Element) node);
            }
        }
        return list;
    }
}
