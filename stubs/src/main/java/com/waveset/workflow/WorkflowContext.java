// Stand-in for the Identity Manager server's class: the arguments of a workflow call, the workflow's
// variables and the session it runs in.
package com.waveset.workflow;

import com.waveset.object.LighthouseContext;
import com.waveset.object.ObjectCache;

import java.util.HashMap;
import java.util.Map;

public class WorkflowContext {

    private final LighthouseContext _lh;
    private final Map<String, Object> _arguments = new HashMap<>();
    private final Map<String, Object> _variables = new HashMap<>();

    public WorkflowContext(LighthouseContext lh) {
        _lh = lh;
    }

    public LighthouseContext getLighthouseContext() { return _lh; }
    public ObjectCache getCache() { return _lh.getCache(); }

    public Object getArgument(String name) { return _arguments.get(name); }
    public void setArgument(String name, Object value) { _arguments.put(name, value); }

    public Object getVariable(String name) { return _variables.get(name); }
    public void setVariable(String name, Object value) { _variables.put(name, value); }
}
