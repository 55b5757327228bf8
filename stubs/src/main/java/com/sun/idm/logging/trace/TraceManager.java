// Stand-in for the Identity Manager server's class: hands out a Trace for a class name.
package com.sun.idm.logging.trace;

public class TraceManager {

    public static Trace getTrace(String name) {
        return new Trace(name);
    }
}
