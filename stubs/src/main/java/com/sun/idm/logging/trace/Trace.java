// Stand-in for the Identity Manager server's class: writes trace lines to standard error when the
// system property trace.level is at least the call's level (off by default).
package com.sun.idm.logging.trace;

public class Trace {

    private final String _name;

    public Trace(String name) {
        _name = name;
    }

    private boolean on(long level) {
        return level <= Integer.getInteger("trace.level", 0);
    }

    private void line(long level, String method, String text) {
        if (on(level))
            System.err.println(_name + "." + method + ": " + text);
    }

    public boolean level3(String method) { return on(3); }

    public void entry1(String method) { line(1, method, "entry"); }
    public void entry1(String method, Object arg) { line(1, method, "entry " + arg); }
    public void entry2(String method) { line(2, method, "entry"); }
    public void entry3(String method) { line(3, method, "entry"); }

    public void exit1(String method) { line(1, method, "exit"); }
    public void exit1(String method, Object value) { line(1, method, "exit " + value); }
    public void exit2(String method) { line(2, method, "exit"); }
    public void exit3(String method) { line(3, method, "exit"); }

    public void info3(String method, String msg) { line(3, method, msg); }
    public void info(long level, String method, String msg) { line(level, method, msg); }
}
