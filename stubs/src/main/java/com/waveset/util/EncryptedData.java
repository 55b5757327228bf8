// Stand-in for the Identity Manager server's class: a secret value; without the server's keys it is
// kept as given and only handed out by decryptToString.
package com.waveset.util;

public class EncryptedData {

    private final String _clear;

    public EncryptedData(String clear) {
        _clear = clear;
    }

    public String decryptToString() {
        return _clear;
    }
}
