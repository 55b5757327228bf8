// Stand-in for the Identity Manager server's class: a resource read from its XML; keeps the
// ResourceAttribute values and the features disabled on it.
package com.waveset.object;

import com.waveset.util.WavesetException;

import java.io.StringReader;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import javax.xml.parsers.DocumentBuilderFactory;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class Resource {

    private final Map<String, ResourceAttribute> _attributes = new HashMap<>();
    private final Set<String> _disabledFeatures = new HashSet<>();

    public Resource(String xml) throws WavesetException {
        try {
            Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new InputSource(new StringReader(xml))).getDocumentElement();
            NodeList atts = root.getElementsByTagName("ResourceAttribute");
            for (int i = 0; i < atts.getLength(); i++) {
                Element att = (Element)atts.item(i);
                setResourceAttributeVal(att.getAttribute("name"),
                                        att.hasAttribute("value") ? att.getAttribute("value") : null);
            }
        } catch (Exception e) {
            throw new WavesetException(e);
        }
    }

    public ResourceAttribute getResourceAttribute(String name) {
        return _attributes.get(name);
    }

    public void setResourceAttributeVal(String name, Object value) {
        _attributes.computeIfAbsent(name, n -> new ResourceAttribute())._value = value;
    }

    public void disableFeature(String name) {
        _disabledFeatures.add(name);
    }

    public boolean isFeatureDisabled(String name) {
        return _disabledFeatures.contains(name);
    }
}
