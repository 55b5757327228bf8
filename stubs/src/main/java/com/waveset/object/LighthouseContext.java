// Stand-in for the Identity Manager server's class: a session with the server and its object cache.
package com.waveset.object;

public class LighthouseContext {

    private final ObjectCache _cache = new ObjectCache();

    public ObjectCache getCache() {
        return _cache;
    }
}
