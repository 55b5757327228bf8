// Stand-in for the Identity Manager server's class: the named results and the errors of an operation.
package com.waveset.object;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class WavesetResult {

    private final Map<String, Object> _results = new LinkedHashMap<>();
    private final List<Exception> _errors = new ArrayList<>();

    public void addResult(String name, Object value) {
        _results.put(name, value);
    }

    public Map<String, Object> getResults() {
        return _results;
    }

    public void addException(Exception e) {
        _errors.add(e);
    }

    public List<Exception> getExceptions() {
        return _errors;
    }
}
