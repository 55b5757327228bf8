// Stand-in for the Identity Manager server's class: one setting of a resource.
package com.waveset.object;

public class ResourceAttribute {

    Object _value;

    public Object getValue() {
        return _value;
    }
}
