// Stand-in for the Identity Manager server's class: the system configuration, read from the JVM's
// system properties (-Didentityiq.url=..., -Didentityiq.systemId=...).
package com.waveset.object;

public class SystemConfiguration {

    public static String get(ObjectCache cache, String name) {
        return System.getProperty(name);
    }
}
