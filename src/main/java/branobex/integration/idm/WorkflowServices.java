/*
 * Lets a workflow call out to a remote SPML service: call reads the "op" argument and, for
 * notifyProvisioning, sends an extended request reporting that a user in the workflow's user view
 * was provisioned. The endpoint URL comes from a system configuration property, or a localhost
 * default, and is resolved once into a static field shared by all instances. Failures are not
 * thrown to the workflow but added to the returned WavesetResult. toGenericObject turns an
 * extended SPML response into a GenericObject keyed by attribute name.
 */
package branobex.integration.idm;

import com.waveset.msgcat.Message;
import com.waveset.object.GenericObject;
import com.waveset.object.LighthouseContext;
import com.waveset.object.ObjectCache;
import com.waveset.object.SystemConfiguration;
import com.waveset.object.WavesetResult;
import com.waveset.util.Util;
import com.waveset.util.WavesetException;
import com.waveset.workflow.WorkflowApplication;
import com.waveset.workflow.WorkflowContext;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;

import org.openspml.client.SpmlClient;
import org.openspml.message.Attribute;
import org.openspml.message.ExtendedRequest;
import org.openspml.message.ExtendedResponse;
import org.openspml.message.SpmlResponse;
import org.openspml.util.SpmlException;

/**
 * Implements the WorkflowApplication interface to provide workflow services.
 */
public class WorkflowServices implements WorkflowApplication
{ 
    //////////////////////////////////////////////////////////////////////
    //
    // Defines
    //
    //////////////////////////////////////////////////////////////////////

    /**
     * The default SPML endpoint.
     */
    public static final String IIQ_DEFAULT_URL =
        "http://localhost:8080/identityiq/spml";

    /**
     * The configuration property that hold the IIQ endpoint.
     */
    public static final String CONFIG_IIQ_URL =
        "identityiq.url";

    /**
     * The configuration property that hold the IIQ system identifier.
     */
    public static final String CONFIG_IIQ_SYSTEM =
        "identityiq.systemId";

    /**
     * Operation identifiers an SPML extended request can carry.
     */
    public static final String SPML_OP_PING =
        "ping";
    public static final String SPML_OP_NOTIFY_PROVISIONING =
        "notifyProvisioning";

    /**
     * Attribute names for the extended request; notifyProvisioning sets system and identity.
     */
    public static final String SPML_ARG_SYSTEM =
        "system";
    public static final String SPML_ARG_IDENTITY =
        "identity";
    public static final String SPML_ARG_NATIVE_IDENTITY =
        "nativeIdentity";

    /**
     * Value of the "op" argument that call routes to notifyProvisioning; the same string is sent
     * as the SPML operation identifier.
     */
    public static final String OP_NOTIFY_PROVISIONING =
        "notifyProvisioning";

    public static final String ARG_OP =
        "op";

    /**
     * Workflow variable holding the user view that notifyProvisioning reads.
     */
    public static final String VAR_USER =
        "user";

    /**
     * Sub-object of the user view; if it is missing, notifyProvisioning sends nothing.
     */
    public static final String VIEW_IIQ =
        "iiq";

    /**
     * View path whose value is sent as the identity attribute.
     */
    public static final String VIEW_ACCOUNTID =
        "waveset.accountId";

    public static final String RET_ERROR =
        "error";

    /**
     * Captured from the first call's context and kept for the life of this instance.
     */
    ObjectCache _cache;

    /**
     * Static, so it is resolved once for every instance; a later change to the configuration
     * property has no effect until the class is reloaded.
     */
    static URL _url;

    //////////////////////////////////////////////////////////////////////
    //
    // Interfaces WorkflowApplication
    //
    //////////////////////////////////////////////////////////////////////

    public WorkflowServices() throws WavesetException {}

	/**
	 * Lifecycle hooks; the instance needs no setup or teardown.
	 */
	public void init()
	{
        // nothing to do here
	}

    public void destroy()
    {
        // nothing to do here
    }

    /**
     * Always returns a result object; with no "op" argument it returns an empty result without
     * doing any work.
     */
    public WavesetResult call(WorkflowContext context)
    {
        WavesetResult result = new WavesetResult();

        try {

            // remember the object cache from the first call
            if (_cache == null)
                _cache = context.getCache();

            String op = (String)context.getArgument(ARG_OP);
            if ( op != null ) {
                if ( op.equals(OP_NOTIFY_PROVISIONING ) )
                    notifyProvisioning(context, result);
                else {
                    // The unknown operation name becomes the message's argument, so the error
                    // reports which op was rejected.
                    Object[] args = {op};
                    Message msg = new Message("SES_WORKITEM_UNKNOWN_OPERATION", args);
                    throw new WavesetException(msg);
                }
            }
        }
        catch (WavesetException e) {
            // Errors travel inside the result, so callers must inspect it rather than catch
            // exceptions.
            result.addException(e);
        }

        return result;
    }

    //////////////////////////////////////////////////////////////////////
    //
    // Utilities
    //
    //////////////////////////////////////////////////////////////////////

    private boolean getBoolean(WorkflowContext context, String name)
    {
        // Any failure while converting the argument yields false instead of an exception.
        boolean value = false;
        try {
            value = Util.getBoolean(context.getArgument(name));
        }
        catch (Throwable t) {}
        return value;
    }

    private String getString(WorkflowContext context, String name)
        throws WavesetException
    {
        // Null when the argument is absent; otherwise its toString form.
        String value = null;
        Object o = context.getArgument(name);
        if (o != null)
            value = o.toString();
        return value;
    }

    private GenericObject getObject(WorkflowContext context, String name)
        throws WavesetException
    {
        // Returns null for an absent argument or one of any other type.
        GenericObject geo = null;
        Object o =  context.getArgument(name);
        if (o instanceof GenericObject)
            geo = (GenericObject)o;
        return geo;
    }

    private List getList(WorkflowContext context, String name)
        throws WavesetException
    {
        List l = null;

        // Reads a workflow variable, unlike the helpers above, which read arguments; the result is
        // null when the variable is unset.
        Object o =  context.getVariable(name);
        if (o instanceof List)
            l = (List)o;
        else if (o != null) {
            // anything else is treated as a comma-separated string
            l = Util.decodeCommaString(o.toString(), true);
        }

        return l;
    }

    //////////////////////////////////////////////////////////////////////
    //
    // SPML Connection
    //
    //////////////////////////////////////////////////////////////////////

    public static SpmlClient getClient(LighthouseContext c)
        throws WavesetException
    {
        // A new client is built on every call; only the URL is cached.
        SpmlClient client = new SpmlClient();
        if (_url == null) {
            String s = SystemConfiguration.get(c.getCache(), CONFIG_IIQ_URL);
            // Falls back to the local default when the property is not configured.
            if (s == null)
                s = IIQ_DEFAULT_URL;
			try {
				_url = new URL(s);
			}
			catch (MalformedURLException e) {
				// If the URL is malformed, _url stays null, so the next call reads the
				// configuration again.
				throw new WavesetException(e);
			}
        }
        client.setUrl(_url);
        return client;
    }

    /**
     * Convert a ExtendedResponse to a GenericObject.
     */
    public static GenericObject toGenericObject(SpmlResponse r)
    {
        // Stays null for any response that is not an ExtendedResponse, so callers must check for
        // null.
        GenericObject geo = null;

        if (r instanceof ExtendedResponse) {

            geo = new GenericObject();

            List atts = ((ExtendedResponse)r).getAttributes();
            if (atts != null) {
                for (int i = 0 ; i < atts.size() ; i++) {
                    Attribute att = (Attribute)atts.get(i);
                    geo.put(att.getName(), att.getValue());
                }
            }
        }

        return geo;
    }

    //////////////////////////////////////////////////////////////////////
    //
    // notifyProvisioning
    //
    //////////////////////////////////////////////////////////////////////

    private void notifyProvisioning(WorkflowContext context, WavesetResult result)
        throws WavesetException
    {
        // Returns quietly when the user view or its sub-object is absent; in that case no request
        // is made.
        GenericObject view = (GenericObject)context.getVariable(VAR_USER);
        if (view != null) {

            GenericObject iiq = view.getObject(VIEW_IIQ);
            if (iiq != null) {

                LighthouseContext lh = context.getLighthouseContext();

                String systemId = SystemConfiguration.get(lh.getCache(), CONFIG_IIQ_SYSTEM);
                // Default system identifier when none is configured.
                if (systemId == null)
                    systemId = "Sun IDM";

                String userId = view.getString(VIEW_ACCOUNTID);

                // The first call here also resolves and caches the endpoint URL.
                SpmlClient client = getClient(lh);

                // tell IdentityIQ that provisioning was done for this user

                ExtendedRequest req = new ExtendedRequest();
                req.setOperationIdentifier(OP_NOTIFY_PROVISIONING);
                req.setAttribute(SPML_ARG_SYSTEM, systemId);
                req.setAttribute(SPML_ARG_IDENTITY, userId);

                try {
                    // Only an SpmlException counts as failure; it is wrapped so that call records
                    // it in the result.
                    client.request(req);
                }
                catch (SpmlException e) {
                    throw new WavesetException(e);
                }
            }
        }
    }

}
