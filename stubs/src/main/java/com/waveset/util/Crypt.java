// Stand-in for the Identity Manager server's class: Unix crypt, handed on to commons-codec.
package com.waveset.util;

import org.apache.commons.codec.digest.UnixCrypt;

public class Crypt {

    public static String crypt(String salt, String clearText) {
        return UnixCrypt.crypt(clearText, salt);
    }
}
