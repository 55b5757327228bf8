// Stand-in for the Identity Manager server's interface: an application that workflows call.
package com.waveset.workflow;

import com.waveset.object.WavesetResult;

public interface WorkflowApplication {

    void init();

    WavesetResult call(WorkflowContext context);

    void destroy();
}
