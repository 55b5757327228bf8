// Stand-in for the Identity Manager server's class: the value of one user attribute.
package com.waveset.object;

public class WSAttribute {

    private final Object _value;

    public WSAttribute(Object value) {
        _value = value;
    }

    public Object getStandardValue() {
        return _value;
    }
}
