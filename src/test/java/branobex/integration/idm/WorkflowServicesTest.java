/*
 * Calls WorkflowServices.call the way a workflow does: a new WorkflowContext for each call, the
 * operation as an argument and the user view as a variable. Outcomes are read from the returned
 * WavesetResult, whose exception list holds failures instead of them being thrown. The notify test
 * starts IdentityIQServer on a free port, points WorkflowServices at it through system properties,
 * and checks what the server recorded in its static list in this JVM.
 */
package branobex.integration.idm;

import static org.junit.Assert.*;

import com.sun.net.httpserver.HttpServer;
import com.waveset.object.GenericObject;
import com.waveset.object.LighthouseContext;
import com.waveset.object.WavesetResult;
import com.waveset.workflow.WorkflowContext;

import org.junit.Test;
import org.openspml.message.AddResponse;
import org.openspml.message.ExtendedResponse;

/** WorkflowServices.call as a workflow makes it, against the IdentityIQ stand-in. */
public class WorkflowServicesTest {

    WavesetResult call(String op, GenericObject view) throws Exception {
        WorkflowContext context = new WorkflowContext(new LighthouseContext());
        context.setArgument(WorkflowServices.ARG_OP, op);
        context.setVariable(WorkflowServices.VAR_USER, view);
        return new WorkflowServices().call(context);
    }

    /**
     * Without the VIEW_IIQ object, the notify test expects no request to be sent.
     */
    GenericObject view(String accountId, boolean iiq) {
        GenericObject view = new GenericObject();
        view.put(WorkflowServices.VIEW_ACCOUNTID, accountId);
        if (iiq)
            view.put(WorkflowServices.VIEW_IIQ, new GenericObject());
        return view;
    }

    void assertLastNotification(String system, String identity) {
        // Reads the newest entry; an empty list makes the index -1 and throws.
        String[] last = IdentityIQServer.notifications.get(IdentityIQServer.notifications.size() - 1);
        assertArrayEquals(new String[] {system, identity}, last);
    }

    @Test
    public void notifyProvisioningTellsIdentityIQ() throws Exception {
        // Port 0 lets the operating system choose a free port; the real port is read back from the
        // server's address.
        HttpServer server = IdentityIQServer.start(0);
        System.setProperty(WorkflowServices.CONFIG_IIQ_URL,
                           "http://localhost:" + server.getAddress().getPort() + "/identityiq/spml");
        try {
            assertTrue(call("notifyProvisioning", view("jdoe", true)).getExceptions().isEmpty());
            // With no system property set, the notification carries the default system name.
            assertLastNotification("Sun IDM", "jdoe");

            System.setProperty(WorkflowServices.CONFIG_IIQ_SYSTEM, "HR");
            assertTrue(call("notifyProvisioning", view("asmith", true)).getExceptions().isEmpty());
            assertLastNotification("HR", "asmith");

            int sent = IdentityIQServer.notifications.size();
            // A view without VIEW_IIQ sends nothing and records no error; the unchanged count
            // shows this.
            assertTrue(call("notifyProvisioning", view("bob", false)).getExceptions().isEmpty());
            assertEquals(sent, IdentityIQServer.notifications.size());
        } finally {
            // Cleared in finally so that later calls in this JVM see the default system name
            // again.
            System.clearProperty(WorkflowServices.CONFIG_IIQ_SYSTEM);
            server.stop(0);
        }
        // Once the server is stopped, the failed request is reported as exactly one exception in
        // the result rather than thrown.
        assertEquals(1, call("notifyProvisioning", view("jdoe", true)).getExceptions().size());
    }

    @Test
    public void unknownOpIsAnErrorAndMissingOpDoesNothing() throws Exception {
        WavesetResult result = call("bogus", view("jdoe", true));
        // An unknown operation gives one exception whose message names it.
        assertEquals(1, result.getExceptions().size());
        assertTrue(result.getExceptions().get(0).getMessage().contains("bogus"));

        result = call(null, view("jdoe", true));
        // With no operation, the call does nothing: no results and no exceptions.
        assertTrue(result.getExceptions().isEmpty() && result.getResults().isEmpty());
    }

    @Test
    public void toGenericObjectReadsExtendedResponses() {
        ExtendedResponse response = new ExtendedResponse();
        response.setAttribute("status", "done");
        // Attributes of an ExtendedResponse are copied into the GenericObject by name.
        assertEquals("done", WorkflowServices.toGenericObject(response).getString("status"));
        assertNotNull(WorkflowServices.toGenericObject(new ExtendedResponse()));
        // An empty ExtendedResponse still gives an object, but any other response type gives null.
        assertNull(WorkflowServices.toGenericObject(new AddResponse()));
    }
}
