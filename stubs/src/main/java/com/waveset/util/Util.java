// Stand-in for the Identity Manager server's class: the conversions the project calls.
package com.waveset.util;

import java.util.ArrayList;
import java.util.List;

public class Util {

    public static boolean getBoolean(Object o) {
        return o != null && "true".equalsIgnoreCase(o.toString().trim());
    }

    public static List decodeCommaString(String s, boolean trim) {
        List<String> l = new ArrayList<>();
        for (String token : s.split(",")) {
            if (trim)
                token = token.trim();
            if (token.length() > 0)
                l.add(token);
        }
        return l;
    }
}
