// Stand-in for the Identity Manager server's class: a WavesetException for failures below the API.
package com.waveset.util;

public class InternalError extends WavesetException {

    public InternalError(Throwable t) {
        super(t);
    }

    public InternalError(String msg, Throwable t) {
        super(msg, t);
    }
}
