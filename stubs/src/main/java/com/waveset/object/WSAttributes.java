// Stand-in for the Identity Manager server's class: a user's attributes by name.
package com.waveset.object;

import java.util.LinkedHashMap;

public class WSAttributes extends LinkedHashMap<String, WSAttribute> {
}
