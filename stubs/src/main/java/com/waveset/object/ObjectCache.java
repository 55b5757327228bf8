// Stand-in for the Identity Manager server's class: the server's object cache; this stand-in holds
// nothing, as SystemConfiguration reads the JVM's system properties.
package com.waveset.object;

public class ObjectCache {
}
