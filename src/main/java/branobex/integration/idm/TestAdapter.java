/*
 * Provisions user accounts and group memberships into three database tables (users, groups,
 * members) through helpers inherited from the JDBC adapter base class. Each real* operation opens
 * a connection with getConnection, builds or binds its SQL, and closes the connection in a finally
 * block; checkCreateAccount and checkUpdateAccount run an id count first. Reads go through
 * getUser, which loads the user row, then its membership ids, then turns those ids into group
 * names through the groups table. Updates compare that stored state with the incoming user to
 * choose the columns and memberships to change. Passwords are stored as crypt hashes with a random
 * two-character salt and checked in authenticate by hashing again, while account listing is
 * streamed by an inner iterator that owns its connection until closed.
 */
package branobex.integration.idm;

import com.sun.idm.logging.trace.Trace;
import com.sun.idm.logging.trace.TraceManager;
import com.waveset.adapter.AccountIterator;
import com.waveset.adapter.JdbcResourceAdapter;
import com.waveset.msgcat.Message;
import com.waveset.object.GenericObject;
import com.waveset.object.ObjectCache;
import com.waveset.object.Resource;
import com.waveset.object.ResourceAttribute;
import com.waveset.object.ResourceInfo;
import com.waveset.object.WSAttribute;
import com.waveset.object.WSAttributes;
import com.waveset.object.WSUser;
import com.waveset.object.WavesetResult;
import com.waveset.util.Crypt;
import com.waveset.util.EncryptedData;
import com.waveset.util.WavesetException;

import java.security.SecureRandom;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;

// Sample resource adapter that maintains accounts and group memberships
// in a set of Sybase tables.

public class TestAdapter extends JdbcResourceAdapter {

    //////////////////////////////////////////////////////////////////////
    //
    // Constants
    //
    //////////////////////////////////////////////////////////////////////

    private static final String CLASS = "branobex.integration.idm.TestAdapter";
    /**
     * Trace channel for the adapter; the inner iterator declares its own under a different class
     * name.
     */
    private static final Trace TRACE = TraceManager.getTrace(CLASS);
    /**
     * Shared source of the two salt characters picked in encryptPassword(String).
     */
    private static final SecureRandom RANDOM = new SecureRandom();

    // So we don't have to hard code table names in the SQL
    protected static final String USERS_TABLE = "idm_users";
    /**
     * The table names are spliced into the built insert, update, delete and schema SQL, but
     * several parameterised queries spell idm_users, idm_groups and idm_members literally, so
     * renaming a table means changing both places.
     */
    protected static final String GROUPS_TABLE = "idm_groups";
    protected static final String MEMBERS_TABLE = "idm_members";

    /**
     * Used as both the prototype's resource name and its type string.
     */
    public static final String RESOURCE_NAME = "IdentityIQ Integration";
    public static final String RESOURCE_TYPE = "IdentityIQ Integration";

    /**
     * Defaults copied into the prototype's JDBC Driver and JDBC URL Template attributes; RA_GROUPS
     * names the Groups resource attribute.
     */
    public static final String DEFAULT_DRIVER = "com.sybase.jdbc2.jdbc.SybDriver";
    public static final String DEFAULT_TEMPLATE = "jdbc:sybase:Tds:%h:%p/%d";
    public static final String RA_GROUPS = "Groups";

    /**
     * Account attribute names, which are also the column names in the users table; the prototype
     * declares attribute types only for firstname, lastname, department and groups, not for email
     * or disabled.
     */
    public static final String AA_FIRST_NAME = "firstname";
    public static final String AA_LAST_NAME = "lastname";
    public static final String AA_EMAIL = "email";
    public static final String AA_DEPARTMENT = "department";
    public static final String AA_GROUPS = "groups";
    public static final String AA_DISABLED = "disabled";

    //////////////////////////////////////////////////////////////////////
    //
    // Prototype
    //
    //////////////////////////////////////////////////////////////////////

    static final String prototypeXml = 
        "<Resource name='" + RESOURCE_NAME + "'\n"
        + "          class='" + CLASS + "'\n" 
        + "          typeString='" + RESOURCE_TYPE + "'\n"
        + "          typeDisplayString='com.waveset.adapter.RAMessages:RESTYPE_EXAMPLE_TABLE'"
        + ">\n"
        + "  <ResourceAttributes>\n"
        + "    <ResourceAttribute name='Host'\n"
        + "                       displayName='com.waveset.adapter.RAMessages:RESATTR_HOST'\n"
        + "                       type='string'\n"
        + "                       multi='false'\n"
        + "                       description='RESATTR_HELP_116'/>\n"
        + "    <ResourceAttribute name='Port'\n"
        + "                       displayName='com.waveset.adapter.RAMessages:RESATTR_PORT'\n"
        + "                       type='string'\n"
        + "                       multi='false'\n"
        + "                       description='RESATTR_HELP_160'\n"
        + "                       value='2048'/>\n"
        + "    <ResourceAttribute name='Database'\n"
        + "                       displayName='com.waveset.adapter.RAMessages:RESATTR_DATABASE'\n"
        + "                       type='string'\n"
        + "                       multi='false'\n"
        + "                       description='RESATTR_HELP_80'\n"
        + "                       value='master'/>\n"
        + "    <ResourceAttribute name='User'\n"
        + "                       displayName='com.waveset.adapter.RAMessages:RESATTR_USER'\n"
        + "                       type='string'\n"
        + "                       multi='false'\n"
        + "                       description='RESATTR_HELP_200'/>\n"
        + "    <ResourceAttribute name='Password'\n"
        + "                       displayName='com.waveset.adapter.RAMessages:RESATTR_PASSWORD'\n"
        + "                       type='encrypted'\n"
        + "                       multi='false'\n"
        + "                       description='RESATTR_HELP_150'/>\n"
        + "    <ResourceAttribute name='" + RA_GROUPS + "'\n"
        + "                       displayName='com.waveset.adapter.RAMessages:RESATTR_GROUPS'\n"
        + "                       type='string'\n"
        + "                       multi='false'\n"
        + "                       description='RESATTR_HELP_98'\n"
        + "                       value=''/>\n"
        + "    <ResourceAttribute name='JDBC Driver'\n"
        + "                       displayName='com.waveset.adapter.RAMessages:RESATTR_DRIVER'\n"
        + "                       type='string'\n"
        + "                       multi='false'\n"
        + "                       description='RESATTR_HELP_122'\n"
        + "                       value='" + DEFAULT_DRIVER + "'/>\n"
        + "    <ResourceAttribute name='JDBC URL Template'\n"
        + "                       displayName='com.waveset.adapter.RAMessages:RESATTR_URL_TEMPLATE'\n"
        + "                       type='string'\n"
        + "                       multi='false'\n"
        + "                       description='RESATTR_HELP_382'\n"
        + "                       value='" + DEFAULT_TEMPLATE + "'/>\n"
        + "  </ResourceAttributes>\n"

        + "  <Template>\n"
        // The account is identified by its accountId
        + "    <AttrDef name='accountId'\n"
        + "             type='string'/>\n"
        + "  </Template>\n"

        + "  <AccountAttributeTypes>\n"
        + "    <AccountAttributeType name='" + AA_FIRST_NAME + "'\n"
        + "                          mapName='" + AA_FIRST_NAME + "'\n"
        + "                          type='string'\n"
        + "                          required='false'/>\n"
        + "    <AccountAttributeType name='" + AA_LAST_NAME + "'\n"
        + "                          mapName='" + AA_LAST_NAME + "'\n"
        + "                          type='string'\n"
        + "                          required='false'/>\n"
        + "    <AccountAttributeType name='" + AA_DEPARTMENT + "'\n"
        + "                          mapName='" + AA_DEPARTMENT + "'\n"
        + "                          type='string'\n"
        + "                          required='false'/>\n"
        + "    <AccountAttributeType name='" + AA_GROUPS + "'\n"
        + "                          mapName='" + AA_GROUPS + "'\n"
        + "                          type='string'\n"
        + "                          required='false'/>\n"
        + "  </AccountAttributeTypes>\n"
        + "</Resource>\n";

    // 
    // Code for creating the prototype Resource object.
    // 
    public static Resource staticCreatePrototypeResource() throws WavesetException {
        // Parses the prototype XML into a new Resource on every call, so each caller gets its own
        // instance.
        Resource res = new Resource(prototypeXml);

        // getFeatures advertises this feature, but it starts switched off here, so the account
        // iterator stops on a failed user read unless the feature is enabled on the resource.
        res.disableFeature("CONTINUE_ON_ERROR");

        return res;
    }

    /**
     * Instance form of the factory, delegating to the static one.
     */
    public Resource createPrototypeResource() throws WavesetException {
        return staticCreatePrototypeResource();
    }


    // ======================================================================
    // Constructors
    // ======================================================================

    public TestAdapter(Resource res, ObjectCache cache) {
        // Binds the adapter to a configured resource and object cache through the JDBC base class.
        super(res, cache);
    }

    /**
     * The no-argument form leaves the resource unset, and getConnection skips its password rewrite
     * while _resource is null.
     */
    public TestAdapter() {
    }

    // ======================================================================
    // ResourceAdapter methods
    // ======================================================================

    /** Nothing to cache here */
    public void startConnection() throws WavesetException {
    }

    /**
     * Like startConnection, this holds nothing between calls: each operation obtains and closes
     * its own connection.
     */
    public void stopConnection() throws WavesetException {
    }

    /** Make sure the resource password is encrypted before creating a connection */
    @Override
    public Connection getConnection() throws WavesetException {
        // A password value of the form "unencrypted:<password>" has the
        // prefix stripped and is replaced by an EncryptedData value.

        if (_resource != null) {
            // The rewrite runs before every connection, but once the value has become
            // EncryptedData it is no longer a String, so later calls leave it alone; for example
            // 'unencrypted:secret' becomes EncryptedData holding 'secret'.
            ResourceAttribute ra = _resource.getResourceAttribute("Password");
            if (ra != null) {
                Object value = ra.getValue();
                String prefix = "unencrypted:";
                if ((value instanceof String) && ((String)value).startsWith(prefix)) {
                    String actual = ((String)value).substring(prefix.length());
                    _resource.setResourceAttributeVal("Password", new EncryptedData(actual));
                }
            }
        }

        return super.getConnection();
    }

    public WavesetResult checkCreateAccount(WSUser user) throws WavesetException {

        final String method = "checkCreateAccount";
        TRACE.entry1(method, user.getName());

        WavesetResult result = new WavesetResult();
        String id;

        try {
            // When getIdentity throws, the check falls back to an identity from createIdentity, so
            // an account without an assigned id still gets a duplicate test.
            id = getIdentity(user);
        } catch (Exception e) {
            // Fall back to a newly created identity
            id = createIdentity(user);
        }

        Connection con = getConnection();
        try {
            String q = "select count(*) from idm_users where id = ?";
            // Counts rows with this id; any nonzero count fails the check by throwing, not through
            // the returned result.
            int count = queryInt(con, q, id);
            if (count > 0) {
                Message msg = new Message("Account '" + id + "' already exists.");
                throw new WavesetException(msg);
            }
        } finally {
            // Closed in finally so the connection is released both on success and when the
            // duplicate exception is thrown.
            closeConnection(con);
        }

        TRACE.exit1(method);
        return result;
    }

    protected String getUserPassword(WSUser user) {

        final String method = "getUserPassword";
        TRACE.entry2(method);
        String userPassword = null;

        // Parse out the password
        ResourceInfo resInfo = user.getResourceInfo(_resource);
        // Only the password in this resource's ResourceInfo is consulted; a user without
        // ResourceInfo, or without a password there, yields null, and otherwise the clear text
        // comes back decrypted.
        if (resInfo != null) {
            EncryptedData ePassword = resInfo.getPassword();
            if (ePassword != null) {
                userPassword = ePassword.decryptToString();
            }
        }

        TRACE.exit2(method);
        return userPassword;
    }

    protected void realCreate(WSUser user, WavesetResult result) throws WavesetException {

        final String method = "realCreate";
        TRACE.entry2(method);

        // The identity is both the users row id and the user_id of every membership row inserted
        // below.
        String id = getIdentity(user);
        ResourceInfo resInfo = user.getResourceInfo(_resource);

        Connection con = getConnection();
        try {
            // Values are quoted into the statement text through addQuoted rather than bound, and
            // the order of the appends below must follow this column list.
            StringBuffer b = new StringBuffer();
            b.append("insert into ");
            b.append(USERS_TABLE);
            b.append("(id, password, email, firstname, lastname, ");
            b.append("department, disabled) values(");

            addQuoted(b, id);
            b.append(", ");

            // The resource-specific password wins and the user's global password is the fallback;
            // with neither, the password column receives addQuoted's rendering of null.
            EncryptedData pass = (resInfo != null) ? resInfo.getPassword() : null;
            if (pass == null) pass = user.getPassword();
            // Stored as a crypt hash, not clear text, which is what authenticate recomputes.
            addQuoted(b, (pass != null) ? encryptPassword(pass) : null);
            b.append(", ");

            addQuoted(b, user.getEmail());
            b.append(", ");

            // Attributes the user lacks become a bare SQL null through addAttributeValue.
            addAttributeValue(b, user, "firstname");
            b.append(", ");

            addAttributeValue(b, user, "lastname");
            b.append(", ");

            addAttributeValue(b, user, "department");
            b.append(", ");

            // disabled comes from the attribute named disabled, not from isDisabled.
            addAttributeValue(b, user, "disabled");

            b.append(")");
            execSql(con, b.toString());

            // insert a membership row for each group

            List groups = getGroupNames(user);
            // getGroupIds returns one id per name, with null for names missing from the groups
            // table, and returns null overall when the user has no groups attribute.
            List ids = getGroupIds(con, groups);
            if (ids != null) {
                int max = ids.size();
                for (int i = 0; i < max; ++i) {
                    String gid = (String)ids.get(i);
                    // Unknown group names are skipped, so no membership row points at a missing
                    // group.
                    if (gid == null) continue;
                    // The same buffer is cleared and reused for each membership insert.
                    b.setLength(0);
                    b.append("insert into ");
                    b.append(MEMBERS_TABLE);
                    b.append("(user_id, group_id) values(");
                        
                    addQuoted(b, id);
                    b.append(", ");
                    addQuoted(b, gid);
                    b.append(")");
                    execSql(con, b.toString());
                }
            }
        } finally {
            closeConnection(con);
        }

        // Runs only after every insert succeeded; a failing insert throws past this, leaving the
        // account unmarked and the password still in ResourceInfo.
        if (resInfo != null) {
            resInfo.setAccountCreated(true);
            resInfo.setPassword((EncryptedData)null);
        }

        if (TRACE.level3(method)) {
            String msg = "Sybase: Added user '" + id + "'";
            TRACE.info3(method, msg);
        }

        TRACE.exit2(method);
    }

    public void addAttributeValue(StringBuffer b, WSUser user, String attname) {

        final String method = "addAttributeValue";
        TRACE.entry1(method);
        // Writes the value quoted, or the keyword null when the attribute is absent; for example a
        // user without a department contributes ", null" at that position.
        String value = user.getAttribute(attname);
        if (value == null)
            b.append("null");
        else
            addQuoted(b, value);

        TRACE.exit1(method);
    }

    // groups is a list-valued attribute; a plain value is read as a comma list
    @SuppressWarnings("unchecked")
    private List getGroupNames(WSUser user) {
        final String method = "getGroupNames";
        TRACE.entry3(method);

        List groups = null;

        // Returns the attribute's list unchanged, or splits a single value with decodeCommaList;
        // the result is null when the attribute or its value is absent.
        WSAttribute attr = user.getWSAttribute("groups");
        if (attr != null) {
            Object o = attr.getStandardValue();

            if (o instanceof List) {
                groups = (List)o;
            }
            else if (o != null) {
                groups = decodeCommaList(o.toString());
            }
        }

        TRACE.exit3(method);
        return groups;
    }

    // Look up the ids of the named groups; unknown groups yield a null id
    public List getGroupIds(Connection con, List names) throws WavesetException {

        final String method = "getGroupIds";
        TRACE.entry1(method);

        // The result is aligned with names index for index, so callers pair names[i] with ids[i];
        // for example [admins, nosuch] gives [id of admins, null], one query per name.
        String q = "select id from idm_groups where name = ?";
        List ids = null;
        if (names != null) {
            ids = new ArrayList();
            int max = names.size();
            for (int i = 0; i < max; ++i) {
                String name = (String)names.get(i);
                String id = queryString(con, q, name);
                ids.add(id);
            }
        }
            
        TRACE.exit1(method);
        return ids;
    }
        
    public List getGroupNames(Connection con, List ids) throws WavesetException {

        final String method = "getGroupNames";
        TRACE.entry1(method);

        // Inverse of getGroupIds: one query per id, the result aligned with the input, and null
        // for an id with no group row.
        String q = "select name from idm_groups where id = ?";
        List names = null;
        if (ids != null) {
            names = new ArrayList();
            int max = ids.size();
            for (int i = 0; i < max; ++i) {
                String id = (String)ids.get(i);
                String name = queryString(con, q, id);
                names.add(name);
            }
        }

        TRACE.exit1(method);
        return names;
    }
        
    /** Encrypt the password using the Unix crypt algorithm, with a random salt */
    public String encryptPassword(EncryptedData ed) {

        final String method = "encryptPassword(EncryptedData)";
        TRACE.entry1(method);
        // Decrypts to clear text and hands it to the String overload, which picks a fresh salt.
        String result = encryptPassword(ed.decryptToString());

        TRACE.exit1(method);
        return result;
    }

    public String encryptPassword(String clearText) {

        final String method = "encryptPassword(String)";
        TRACE.entry1(method);

        // The alphabet has 64 characters, so each call draws one of 64 × 64 = 4096 two-character
        // salts.
        String chars = "./0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz";
        String salt = "" + chars.charAt(RANDOM.nextInt(chars.length())) + chars.charAt(RANDOM.nextInt(chars.length()));
        // The same password usually hashes to different strings because of the salt, so
        // authenticate hashes again with the stored value as salt instead of hashing from scratch.
        String result = Crypt.crypt(salt, clearText);

        TRACE.exit1(method);
        return result;
    }

    public WavesetResult checkUpdateAccount(WSUser user) throws WavesetException {

        final String method = "checkUpdateAccount";
        TRACE.entry1(method, user.getName());

        WavesetResult result = new WavesetResult();
        // Unlike checkCreateAccount there is no fallback identity here, so a getIdentity failure
        // propagates.
        String id = getIdentity(user);

        Connection con = getConnection();
        try {
            String q = "select count(*) from idm_users where id = ?";
            int count = queryInt(con, q, id);
            // Only a zero count fails; any existing id passes, whatever its other columns hold.
            if (count == 0) {
                Message msg = new Message("Account '" + id + "' does not exist.");
                throw new WavesetException(msg);
            }
        } finally {
            closeConnection(con);
        }

        TRACE.exit1(method);
        return result;
    }

    protected void realUpdate(WSUser user, WavesetResult result) throws WavesetException {

        final String method = "realUpdate";
        TRACE.entry2(method);
        String id = getIdentity(user);
        StringBuffer b = new StringBuffer();
        ResourceInfo resInfo = user.getResourceInfo(_resource);

        Connection con = getConnection();
        try {

            // Begin with the simple stuff
            Map changes = new HashMap();

            // Loads the stored row and memberships first; the comparisons below use this current
            // state to decide what to write.
            WSUser current = getUser(con, user);

            // A password in ResourceInfo is always written, hashed with a new salt, and it is
            // cleared from ResourceInfo only after the update statement has run.
            if (resInfo != null && resInfo.getPassword() != null) {
                String pass = encryptPassword(resInfo.getPassword());
                changes.put("password", pass);
            }

            // disabled enters the update only when it differs from storage, written as the strings
            // true or false that getUser and realDisable also use.
            if (user.isDisabled() != current.isDisabled()) {
                if (user.isDisabled()) {
                    changes.put("disabled", "true");
                } else {
                    changes.put("disabled", "false");
                }
            }

            String s;

            // Names and department are written whenever the incoming user has them, even if
            // unchanged; a missing attribute leaves its column as stored rather than clearing it.
            s = user.getAttribute("firstname");
            if (s != null)
                changes.put("firstname", s);

            s = user.getAttribute("lastname");
            if (s != null)
                changes.put("lastname", s);

            s = user.getAttribute("department");
            if (s != null)
                changes.put("department", s);
            
            // Email is compared with the stored value and written only when it differs; a null
            // incoming email never clears the column.
            if (user.getEmail() != null) {
                if ((current.getEmail() == null) || (!user.getEmail().equals(current.getEmail())))
                    changes.put("email", user.getEmail());
            }
            
            // With no changes no update is issued. For example a new lastname plus a password
            // gives update idm_users set lastname = '...', password = '...' where id = '...', with
            // the assignment order following HashMap iteration and so unspecified.
            if (changes.size() > 0) {

                b.append("update ");
                b.append(USERS_TABLE);
                b.append(" set ");

                // first keeps a comma from being written before the first assignment.
                boolean first = true;
                Iterator i = changes.entrySet().iterator();
                while (i.hasNext()) {
                    Map.Entry e = (Map.Entry)i.next();
                    if (!first) b.append(", ");
                    b.append(e.getKey().toString());
                    b.append(" = ");

                    Object value = e.getValue();
                    if (value == null)
                        b.append("null");
                    else
                        addQuoted(b, value.toString());

                    first = false;
                }

                b.append(" where id = ");
                addQuoted(b, id);
                execSql(con, b.toString());
                if (resInfo != null) resInfo.setPassword((EncryptedData)null);
            }

            // Memberships are reconciled only when the incoming user carries the groups attribute;
            // without it, memberships stay as stored.
            WSAttribute wsa = user.getWSAttribute(AA_GROUPS);
            if (wsa != null)
                updateGroups(con, id, user, current);

        } finally {
            closeConnection(con);
        }

        if (TRACE.level3(method)) {
            String msg = "Sybase: Added user '" + id + "'";
            TRACE.info3(method, msg);
        }

        TRACE.exit2(method);
    }

    private void updateGroups(Connection con, 
                              String id, 
                              WSUser user, 
                              WSUser current) throws WavesetException {

        final String method = "updateGroups";
        TRACE.entry3(method);

        // generate a list of deletes and a list of inserts.
        StringBuffer b = new StringBuffer();

        // Current names come from current, loaded by getGroups, and new names from the incoming
        // attribute; each id list stays aligned with its name list, which the index lookups below
        // rely on.
        List currentGroups = getGroupNames(current);
        List newGroups = getGroupNames(user);
        List currentIds = getGroupIds(con, currentGroups);
        List newIds = getGroupIds(con, newGroups);

        // loop over all current and remove each that isn't present in new list
        if (currentGroups != null) {
            // A single delete removes every dropped membership; for example current [A, B] and new
            // [B, C] give delete ... where user_id = 'id' and (group_id = 'idA'), followed by one
            // insert for C.
            b.setLength(0);
            b.append("delete from ");
            b.append(MEMBERS_TABLE);
            b.append(" where user_id = ");
            addQuoted(b, id);
            b.append(" and (");

            boolean started = false;
            int max = currentGroups.size();
            for (int i = 0; i < max; ++i) {
                String group = (String)currentGroups.get(i);
                // Groups still in the new list are kept; the test is exact name equality through
                // List.contains.
                if ((newGroups != null) && newGroups.contains(group))
                    continue;

                String gid = (String)currentIds.get(i);
                // A group whose id lookup failed cannot be matched to a membership row and is left
                // out of the delete.
                if (gid != null) {
                    if (started) b.append(" or ");
                    b.append("group_id = ");
                    addQuoted(b, gid);
                    started = true;
                }
            }
            b.append(")");
        
            // The statement is sent only if at least one group_id term was added; otherwise the
            // text with its empty parentheses is discarded.
            if (started)
                execSql(con, b.toString());
        }

        // now insert all new that aren't present in current list
        if (newGroups != null) {
            int max = newGroups.size();
            for (int i = 0; i < max; ++i) {
                String group = (String)newGroups.get(i);
                // Only groups not already held get a row, so repeating an update with the same
                // list inserts nothing.
                if ((currentGroups != null) && currentGroups.contains(group))
                    continue;

                String gid = (String)newIds.get(i);
                if (gid != null) {
                    b.setLength(0);
                    b.append("insert into ");
                    b.append(MEMBERS_TABLE);
                    b.append("(user_id, group_id) values(");
                        
                    addQuoted(b, id);
                    b.append(", ");
                    addQuoted(b, gid);
                    b.append(")");
                    execSql(con, b.toString());
                }
            }
        }
        TRACE.exit3(method);
    }

    protected void realDisable(WSUser user, WavesetResult result) throws WavesetException {

        final String method = "realDisable";
        TRACE.entry2(method);
        String id = getIdentity(user);

        Connection con = getConnection();
        try {
            // Stores the literal string true, the only value getUser treats as disabled.
            String q = "update idm_users set disabled = 'true' where id = ?";
            execSql(con, q, id);
        } finally {
            closeConnection(con);
        }

        if (TRACE.level3(method)) {
            String msg = "Disabled user '" + id + "'";
            TRACE.info3(method, msg);
        }

        TRACE.exit2(method);
    }

    protected void realEnable(WSUser user, WavesetResult result) throws WavesetException {

        final String method = "realEnable";
        TRACE.entry2(method);
        String id = getIdentity(user);

        Connection con = getConnection();
        try {
            // Stores false, which getUser reads as enabled because only true sets the flag.
            String q = "update idm_users set disabled = 'false' where id = ?";
            execSql(con, q, id);
        } finally {
            closeConnection(con);
        }

        if (TRACE.level3(method)) {
            String msg = "Enabled user '" + id + "'";
            TRACE.info3(method, msg);
        }

        TRACE.exit2(method);
    }

    public WavesetResult checkDeleteAccount(WSUser user) throws WavesetException {

        final String method = "Table: checkDeleteAccount";
        TRACE.entry1(method, user.getName());

        // The account's existence is not checked; only a connection is opened and closed.

        WavesetResult result = new WavesetResult();
        // getConnection throws when no connection can be made, so this check still fails on an
        // unreachable database.
        Connection con = getConnection();
        closeConnection(con);
        TRACE.exit1(method);
        return result;
    }

    protected void realDelete(WSUser user, WavesetResult result) throws WavesetException {

        final String method = "realDelete";
        TRACE.entry2(method);
        String id = getIdentity(user);

        Connection con = getConnection();
        try {
            // There is no existence check: deleting a missing account runs both deletes, which
            // affect no rows. Memberships are removed after the user row, on the same connection.
            String q = "delete from idm_users where id = ?";
            execSql(con, q, id);

            // update children tables
            q = "delete from idm_members where user_id = ?";
            execSql(con, q, id);
        } finally {
            closeConnection(con);
        }

        if (TRACE.level3(method)) {
            String msg = "Deleted user '" + id + "'";
            TRACE.info3(method, msg);
        }

        TRACE.exit2(method);
    }

    private WSUser getUser(Connection con, WSUser idUser) throws WavesetException {

        final String method = "getUser(Connection, WSUser)";
        TRACE.entry3(method);
        // Resolves the incoming user's identity, then loads the stored account under that id.
        String id = getIdentity(idUser);
        WSUser user = getUser(con, id);

        TRACE.exit3(method);
        return user;
    }

    private WSUser getUser(Connection con, String id) throws WavesetException {

        final String method = "getUser(Connection, String)";
        TRACE.entry3(method);
        WSUser user = null;

        StringBuffer b = new StringBuffer();
        PreparedStatement st = null;
        ResultSet res = null;
        try {
            b.append("select firstname, lastname, email, department, disabled from ");
            b.append(USERS_TABLE);
            b.append(" where id = ");
            // The id is quoted into the SQL text, so the prepared statement has no parameters to
            // bind.
            addQuoted(b, id);

            st = con.prepareStatement(b.toString());
            res = st.executeQuery();

            // Parse the resulting columns
            if (res.next()) {
                // Only the first matching row is read; with none, user stays null and the method
                // returns null.
                user = buildUser(id);

                // getColumn trims each value, and a value that is empty after trimming is treated
                // like null, leaving the attribute unset.
                String s = getColumn(res, 1);
                if (s != null && s.length() > 0) {
                    user.setAttribute("firstname", s);
                }
                
                s = getColumn(res, 2);
                if (s != null && s.length() > 0) {
                    user.setAttribute("lastname", s);
                }
                
                s = getColumn(res, 3);
                if (s != null && s.length() > 0) {
                    user.setEmail(s);
                }
                
                s = getColumn(res, 4);
                if (s != null && s.length() > 0) {
                    user.setAttribute("department", s);
                }
                
                s = getColumn(res, 5);
                // Only the exact text true marks the user disabled; false, empty or any other
                // value leaves the default.
                if (s != null && "true".equals(s)) {
                    user.setDisabled(true);
                    user.setAttribute("disabled", s);
                }
                // Memberships are loaded on the same connection before it goes back to the caller.
                getGroups(con, id, user);
            }
        } catch (SQLException e) {
            // SQL failures surface as InternalError, while the finally block still closes the
            // result set and statement.
            throw new com.waveset.util.InternalError(e);
        } finally {
            closeResult(res);
            closeStatement(st);
        }

        // When no account id is set on the user, the name, which equals id, is used instead.
        if ((user != null) && (user.getAccountId() == null))
            user.setAccountId(user.getName());
        
        TRACE.exit3(method);
        return user;
    }

    /** Return the string column, trimming accidental whitespace */
    public String getColumn(ResultSet result, int col) throws SQLException {

        final String method = "getColumn";
        TRACE.entry1(method);

        // Trimming matters because the schema's char(n) columns are fixed width: a 4-character id
        // in char(32) comes back padded with trailing spaces.
        String s = result.getString(col);
        if (s != null)
            s = s.trim();

        TRACE.exit1(method);
        return s;
    }

    private void getGroups(Connection con, String id, WSUser user) throws WavesetException {

        final String method = "getGroups";
        TRACE.entry3(method);
        PreparedStatement st = null;
        ResultSet res = null;

        try {
            StringBuffer b = new StringBuffer();
            b.append("select group_id from ");
            b.append(MEMBERS_TABLE);
            b.append(" where user_id = ");
            addQuoted(b, id);

            st = con.prepareStatement(b.toString());
            res = st.executeQuery();

            // multivalued attribute groups
            ArrayList ids = null;
            // ids is created on the first row, so a user with no membership rows gets no groups
            // attribute at all rather than an empty list, and updateGroups then sees null current
            // groups.
            while (res.next()) {
                if (ids == null) {
                    ids = new ArrayList();
                }
                ids.add(getColumn(res, 1));
            }

            if (ids != null) {
                List names = getGroupNames(con, ids);

                // Group names, not ids, are stored, matching what the incoming groups attribute
                // holds; a membership whose group row is missing becomes a null entry.
                user.setWSAttribute("groups", names);
            }
        } catch (SQLException e) {
            throw new com.waveset.util.InternalError(e);
        } finally {
            closeResult(res);
            closeStatement(st);
        }

        TRACE.exit3(method);
    }

    /** Implement Identity getUser */
    public WSUser getUser(WSUser idUser) throws WavesetException {

        final String method = "getUser";
        TRACE.entry1(method);
        WSUser user = null;

        // Opens and closes a connection per call, whereas the iterator reuses one connection for
        // every row.
        Connection con = getConnection();
        try {
            user = getUser(con, idUser);
        } finally {
            closeConnection(con);
        }
            
        TRACE.exit1(method);
        return user;
    }

    public WSUser buildUser(String id) {

        final String method = "buildUser";
        TRACE.entry1(method, id);

        WSUser user = new WSUser();
        // The id serves as both the user name and the account id in this resource's ResourceInfo.
        user.setName(id);

        ResourceInfo info = new ResourceInfo();
        info.setResource(_resource);
        // The account id is the user name
        info.setAccountID(id);
        user.addResourceInfo(info);

        TRACE.exit1(method);
        return user;
    }

    public WSAttributes getAccountAttributes(String accountIdentity) throws WavesetException {
        // Always throws; account data is read through getUser and the iterator.
        throw new WavesetException("Sybase.getAccountAttributes  is a deprecated method.");
    }

    public AccountIterator getAccountIterator() throws WavesetException {

        final String method = "getAccountIterator";
        TRACE.entry1(method);

        // The connection is not closed here: ownership passes to the iterator, which closes it in
        // close() or when its construction fails.
        Connection con = getConnection();

        // Internal implementation of the iterator
        AccountIterator acctIter = new TableAccountIterator(con);

        TRACE.exit1(method);
        return acctIter;
    }

    /**
     * Non-static inner class so it can call the adapter's getUser, getColumn and close helpers.
     * The cursor always rests on the row that next() will return, and _eof is set once it moves
     * past the last row.
     */
    public class TableAccountIterator implements AccountIterator {

        private static final String CLASS = "com.waveset.adapter.TestAdapter.TableAccountIterator";
        /**
         * Instance field that shadows the adapter's TRACE for code inside the iterator.
         */
        private final Trace TRACE = TraceManager.getTrace(CLASS);

        /**
         * Connection, statement and result set are owned together and released in close().
         */
        Connection _con;
        PreparedStatement _st;
        ResultSet _res;
        boolean _eof;

        public TableAccountIterator(Connection con) throws WavesetException {

            final String method = "TableAccountIterator";
            TRACE.entry1(method);

            // success stays false if anything throws, so the finally block releases whatever was
            // opened, the connection included.
            boolean success = false;
            try {
                String q = "select id from " + USERS_TABLE;
                _con = con;

                _st = _con.prepareStatement(q);
                _res = _st.executeQuery();

                // Primes the cursor; an empty table sets _eof at once, so hasNext() is false on
                // the first call.
                if (_res == null || !_res.next())
                    _eof = true;

                success = true;
            } catch (Exception e) {
                throw new com.waveset.util.InternalError("SybaseAccountIterator", e);
            } finally {
                if (!success)
                    close();
            }

            TRACE.exit1(method);
        }

        public void close() {

            final String method = "close";
            TRACE.entry1(method);

            // Releases in the order result set, statement, connection, nulling each so that a
            // repeated close() skips them.
            if (_res != null) {
                closeResult(_res);
                _res = null;
            }

            if (_st != null) {
                closeStatement(_st);
                _st = null;
            }

            if (_con != null) {
                closeConnection(_con);
                _con = null;
            }

            // After close, hasNext() reports false and next() throws NoSuchElementException.
            _eof = true;
            TRACE.exit1(method);
        }

        public boolean hasNext() throws WavesetException {

            final String method = "hasNext";
            TRACE.entry1(method);
            // No query is needed here, because the constructor and next() have already moved the
            // cursor.
            boolean result = !_eof;

            TRACE.exit1(method, result);
            return result;
        }

        public WSUser next() throws NoSuchElementException, WavesetException {

            final String method = "next";
            TRACE.entry1(method);

            if (_eof) {
                throw new NoSuchElementException();
            }

            WSUser user = null;
            try {
                // Reads the id under the cursor before advancing, so each call returns the row the
                // previous call moved to.
                String id = getColumn(_res, 1);
                try {
                    user = getUser(_con, id);
                } catch (WavesetException e) {
                    // With CONTINUE_ON_ERROR enabled, a failed read returns null for that row and
                    // the cursor still advances; without it the exception escapes and the cursor
                    // does not move.
                    if (!isFeatureEnabled("CONTINUE_ON_ERROR"))
                        throw e;
                }

                // Moving past the last row sets _eof but leaves the statement and connection open
                // until close().
                if (!_res.next()) {
                    _eof = true;
                }
            } catch (SQLException e) {
                // A cursor failure ends the iteration; the SQL cause is dropped and callers see
                // only NoSuchElementException.
                _eof = true;
                throw new NoSuchElementException();
            }

            TRACE.exit1(method);
            return user;
        }
    }
    
    /**
     * Authenticate the user name and password found in the login info
     * against the password stored in the users table.
     */
    public WavesetResult authenticate(HashMap loginInfo) throws WavesetException {
        
        WavesetResult result = new WavesetResult();

        final String method = "authenticate";
        TRACE.entry1(method);

        // return failure if both are not provided
        String name = (String)loginInfo.get("mssql_user");
        // The supplied name is recorded as the authenticated identity before any check; on failure
        // the exception takes the place of the result.
        result.addResult("AUTHENTICATED_IDENTITY", name);        
        String pass = (String)loginInfo.get("mssql_password");

        // A missing name or password fails before any connection is opened.
        if (name == null || pass == null) {
            Message msg = new Message("Insufficient credentials.");
            throw new WavesetException(msg);
        }
        
        Connection con = getConnection();
        try {
            // the stored password is the crypt of the clear text
            String q = "select password from idm_users where id = ?";
            // An account with no stored value fails with the same message as a wrong password.
            String official = queryString(con, q, name);
            if (official == null) {
                throw new WavesetException("Invalid credentials");
            }

            // the stored value may be padded; its first two characters are the salt
            official = official.trim();
            // Hashes the supplied password with the stored hash as salt; the result matches only
            // if the same salt and password produced the stored value.
            String pass2 = Crypt.crypt(official, pass);
            if (!official.equals(pass2)) {
                throw new WavesetException("Invalid credentials");
            }
        } finally {
            closeConnection(con);
        }

        TRACE.exit1(method);
        return result;
    }

    /** Create a new group in the groups table */
    public void createGroup(String id, String name) throws WavesetException {

        final String method = "createGroup";
        TRACE.entry1(method);

        Connection con = getConnection();
        try {
            // Duplicates are judged by id only; an existing id keeps its old name and nothing is
            // reported.
            String q = "select count(*) from " + GROUPS_TABLE + " where id = ?";
            int count = queryInt(con, q, id);
            if (count == 0) {
                // Unlike most writes in this adapter, id and name are bound as parameters rather
                // than quoted into the text.
                String i = "insert into " + GROUPS_TABLE + " (id, name) values(?, ?)";
                PreparedStatement st = null;
                try {
                    st = con.prepareStatement(i);
                    st.setString(1, id);
                    st.setString(2, name);
                    st.executeUpdate();
                } catch (SQLException e) {
                    throw new com.waveset.util.InternalError(e);
                } finally {
                    closeStatement(st);
                }
            }
        } finally {
            closeConnection(con);
        }

        if (TRACE.level3(method)) {
            String msg = "Sybase: Added role '" + name + "'";
            TRACE.info3(method, msg);
        }

        TRACE.exit1(method);
    }

    ///////////////////////////////////////////////////////////////////////////
    //
    // Schema
    //
    ///////////////////////////////////////////////////////////////////////////

    protected static final String USERS_SCHEMA = "create table " + USERS_TABLE + " ("
        + "  id char(32) not null,"
        + "  password char(32) null,"
        + "  firstname char(64) null,"
        + "  lastname char(64) null,"
        + "  email char(128) null,"
        + "  department char(128) null,"
        + "  disabled char(8) null"
        + ")";

    /**
     * Group ids and names fit in 32 characters, the same width as the users id and the members
     * columns that refer to them.
     */
    protected static final String GROUPS_SCHEMA = "create table " + GROUPS_TABLE + " ("
        + "  id char(32) not null,"
        + "  name char(32) not null"
        + ")";

    /**
     * No keys or constraints are declared, so memberships are cleaned up in code by realDelete and
     * updateGroups.
     */
    protected static final String MEMBERS_SCHEMA = "create table " + MEMBERS_TABLE + " ("
        + "  user_id char(32) not null,"
        + "  group_id char(32) not null"
        + ")";

    /** Make sure the all the tables exist before we start using them */
    public void checkSchema() throws WavesetException {

        final String method = "checkSchema";
        TRACE.entry1(method);

        // Tables are checked in the order users, groups, members, each created if absent, all on
        // one connection.
        Connection con = getConnection();
        try {
            checkTable(con, USERS_TABLE, USERS_SCHEMA);
            checkTable(con, GROUPS_TABLE, GROUPS_SCHEMA);
            checkTable(con, MEMBERS_TABLE, MEMBERS_SCHEMA);
        } finally {
            closeConnection(con);
        }

        TRACE.exit1(method);
    }

    /** Check whether the given table exists in the database and create it if not */
    protected void checkTable(Connection con, String name, String schema) 
    throws WavesetException {

        final String method = "checkTable";
        TRACE.entry2(method);

        // Looks the name up in the database's sysobjects catalog; the query has no placeholder,
        // hence the null argument to queryInt.
        String q = "select count(*) from sysobjects where name = '"
            + name + "'";

        int count = queryInt(con, q, null);
        // Existence is judged by name only; an existing table with different columns is left as it
        // is.
        if (count == 0) 
            execSql(con, schema);

        TRACE.exit2(method);
    }

    /** Mark the fact that this adapter supports the CONTINUE_ON_ERROR feature */
    @Override
    public GenericObject getFeatures() {

        final String METHOD = "getFeatures";
        TRACE.entry1(METHOD);

        GenericObject genObj = super.getFeatures();
        // Adds CONTINUE_ON_ERROR to whatever the base class reports; whether it is active is
        // checked on the resource with isFeatureEnabled inside the iterator.
        genObj.put("CONTINUE_ON_ERROR", "CONTINUE_ON_ERROR");

        if (TRACE.level3(METHOD)) {
            TRACE.info(0L, METHOD, 
                       "\n" + genObj.toXml());
        }

        TRACE.exit1(METHOD);
        return genObj;
    }

    /** 
     * Return true indicating that this adapter supports account disable.
     */
    public boolean supportsAccountDisable() {
        // Advertises disable support, backed by realDisable and realEnable, which set the disabled
        // column.
        return true;
    }

}
