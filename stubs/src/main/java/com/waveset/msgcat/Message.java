// Stand-in for the Identity Manager server's class: a message whose text is its key followed by its
// arguments (there is no message catalog here).
package com.waveset.msgcat;

public class Message {

    private final String _text;

    public Message(String key) {
        this(key, new Object[0]);
    }

    public Message(String key, Object[] args) {
        StringBuilder b = new StringBuilder(key);
        for (Object arg : args)
            b.append(' ').append(arg);
        _text = b.toString();
    }

    public String toString() {
        return _text;
    }
}
