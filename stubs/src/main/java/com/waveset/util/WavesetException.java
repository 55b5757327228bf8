// Stand-in for the Identity Manager server's class: the checked exception of its API.
package com.waveset.util;

import com.waveset.msgcat.Message;

public class WavesetException extends Exception {

    public WavesetException(String msg) {
        super(msg);
    }

    public WavesetException(Message msg) {
        super(msg.toString());
    }

    public WavesetException(Throwable t) {
        super(t);
    }

    public WavesetException(String msg, Throwable t) {
        super(msg, t);
    }
}
