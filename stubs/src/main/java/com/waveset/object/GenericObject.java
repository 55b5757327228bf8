// Stand-in for the Identity Manager server's class: a tree of named values; a dotted path such as
// waveset.accountId goes through nested objects.
package com.waveset.object;

import java.util.LinkedHashMap;
import java.util.Map;

public class GenericObject {

    private final Map<String, Object> _values = new LinkedHashMap<>();

    public void put(String path, Object value) {
        int dot = path.indexOf('.');
        if (dot < 0) {
            _values.put(path, value);
            return;
        }
        GenericObject child = getObject(path.substring(0, dot));
        if (child == null) {
            child = new GenericObject();
            _values.put(path.substring(0, dot), child);
        }
        child.put(path.substring(dot + 1), value);
    }

    public Object get(String path) {
        int dot = path.indexOf('.');
        if (dot < 0)
            return _values.get(path);
        GenericObject child = getObject(path.substring(0, dot));
        return child == null ? null : child.get(path.substring(dot + 1));
    }

    public GenericObject getObject(String path) {
        Object o = get(path);
        return o instanceof GenericObject ? (GenericObject)o : null;
    }

    public String getString(String path) {
        Object o = get(path);
        return o == null ? null : o.toString();
    }

    public String toXml() {
        StringBuilder b = new StringBuilder("<Object>\n");
        for (Map.Entry<String, Object> e : _values.entrySet()) {
            // Names and values go into the XML unescaped in this stub, so a quote or < in one
            // gives malformed XML; the server's class escapes them.
            b.append("  <Attribute name='").append(e.getKey()).append("'");
            if (e.getValue() instanceof GenericObject)
                b.append(">\n").append(((GenericObject)e.getValue()).toXml()).append("  </Attribute>\n");
            else
                b.append(" value='").append(e.getValue()).append("'/>\n");
        }
        return b.append("</Object>\n").toString();
    }
}
