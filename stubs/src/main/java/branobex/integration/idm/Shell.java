// Stand-in for the Identity Manager server: plays its part for TestAdapter and WorkflowServices, one
// command a run, with the resource settings of stubs/resource.properties.
package branobex.integration.idm;

import com.waveset.adapter.AccountIterator;
import com.waveset.object.GenericObject;
import com.waveset.object.LighthouseContext;
import com.waveset.object.ObjectCache;
import com.waveset.object.Resource;
import com.waveset.object.WSAttribute;
import com.waveset.object.WSUser;
import com.waveset.object.WavesetResult;
import com.waveset.util.EncryptedData;
import com.waveset.util.Util;
import com.waveset.util.WavesetException;
import com.waveset.workflow.WorkflowContext;

import java.io.FileInputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

public class Shell {

    /** The prototype resource with the settings of stubs/resource.properties */
    static Resource resource() throws Exception {
        Resource res = TestAdapter.staticCreatePrototypeResource();
        Properties settings = new Properties();
        try (FileInputStream in = new FileInputStream("stubs/resource.properties")) {
            settings.load(in);
        }
        for (String name : settings.stringPropertyNames())
            res.setResourceAttributeVal(name, settings.getProperty(name));
        return res;
    }

    public static void main(String[] args) throws Exception {
        Resource res = resource();
        try {
            run(new TestAdapter(res, new ObjectCache()), res, args);
        } catch (WavesetException e) {
            System.out.println("error: " + e.getMessage());
            System.exit(1);
        }
    }

    static void run(TestAdapter a, Resource res, String[] args) throws Exception {
        String id = args.length > 1 ? args[1] : null;
        WavesetResult result = new WavesetResult();
        switch (args[0]) {
        case "schema":
            a.checkSchema();
            break;
        case "group":
            a.createGroup(id, args[2]);
            break;
        case "create": {
            WSUser user = a.buildUser(id);
            change(user, res, args);
            a.checkCreateAccount(user);
            a.realCreate(user, result);
            break;
        }
        case "update": {
            a.checkUpdateAccount(a.buildUser(id));
            WSUser user = a.getUser(a.buildUser(id));
            change(user, res, args);
            a.realUpdate(user, result);
            break;
        }
        case "get":
            print(a.getUser(a.buildUser(id)));
            break;
        case "disable":
            a.realDisable(a.buildUser(id), result);
            break;
        case "enable":
            a.realEnable(a.buildUser(id), result);
            break;
        case "delete":
            a.checkDeleteAccount(a.buildUser(id));
            a.realDelete(a.buildUser(id), result);
            break;
        case "list":
            AccountIterator it = a.getAccountIterator();
            while (it.hasNext())
                print(it.next());
            it.close();
            break;
        case "login":
            HashMap<String, String> loginInfo = new HashMap<>();
            loginInfo.put("mssql_user", id);
            loginInfo.put("mssql_password", args[2]);
            result = a.authenticate(loginInfo);
            break;
        case "features":
            System.out.print(a.getFeatures().toXml());
            System.out.println("supportsAccountDisable: " + a.supportsAccountDisable());
            break;
        case "workflow":
            result = workflow(args[1], args[2]);
            break;
        default:
            throw new WavesetException("unknown command " + args[0]);
        }
        for (Map.Entry<String, Object> e : result.getResults().entrySet())
            System.out.println(e.getKey() + ": " + e.getValue());
        for (Exception e : result.getExceptions())
            System.out.println("error: " + e.getMessage());
        System.out.println(args[0] + " done");
    }

    /** name=value arguments: password on the account, email and disabled on the user, the rest as attributes */
    static void change(WSUser user, Resource res, String[] args) {
        for (int i = 2; i < args.length; i++) {
            String name = args[i].substring(0, args[i].indexOf('='));
            String value = args[i].substring(name.length() + 1);
            if (name.equals("password"))
                user.getResourceInfo(res).setPassword(new EncryptedData(value));
            else if (name.equals(TestAdapter.AA_EMAIL))
                user.setEmail(value);
            else {
                // disabled is the user's flag and an attribute, as TestAdapter.getUser gives it
                if (name.equals(TestAdapter.AA_DISABLED))
                    user.setDisabled(Util.getBoolean(value));
                user.setAttribute(name, value);
            }
        }
    }

    static void print(WSUser user) {
        if (user == null) {
            System.out.println("no such account");
            return;
        }
        System.out.println(user.getAccountId() + ": email=" + user.getEmail() + " disabled=" + user.isDisabled());
        for (Map.Entry<String, WSAttribute> e : user.getAttributes().entrySet())
            System.out.println("  " + e.getKey() + "=" + e.getValue().getStandardValue());
    }

    static WavesetResult workflow(String op, String accountId) throws WavesetException {
        GenericObject view = new GenericObject();
        view.put(WorkflowServices.VIEW_ACCOUNTID, accountId);
        view.put(WorkflowServices.VIEW_IIQ, new GenericObject());
        WorkflowContext context = new WorkflowContext(new LighthouseContext());
        context.setArgument(WorkflowServices.ARG_OP, op);
        context.setVariable(WorkflowServices.VAR_USER, view);
        WorkflowServices services = new WorkflowServices();
        services.init();
        WavesetResult result = services.call(context);
        services.destroy();
        return result;
    }
}
