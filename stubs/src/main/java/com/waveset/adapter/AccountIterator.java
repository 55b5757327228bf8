// Stand-in for the Identity Manager server's interface: walks the accounts of a resource.
package com.waveset.adapter;

import com.waveset.object.WSUser;
import com.waveset.util.WavesetException;

public interface AccountIterator {

    boolean hasNext() throws WavesetException;

    WSUser next() throws WavesetException;

    void close();
}
