/*
 * Exercises TestAdapter's account life cycle against a separate H2 in-memory database for each
 * test, so rows never carry over from one test to the next. Most tests first call checkSchema on
 * the empty database and then go through the helpers. The helpers make the adapter's calls in the
 * order the server does: a check call, then the real operation. Each connection they open is
 * paired with closeConnection in a finally block. Results are read back three ways: through
 * getUser, through direct SQL counts on the idm_ tables, and through authenticate.
 */
package branobex.integration.idm;

import static org.junit.Assert.*;

import com.waveset.adapter.AccountIterator;
import com.waveset.object.ObjectCache;
import com.waveset.object.Resource;
import com.waveset.object.WSUser;
import com.waveset.object.WavesetResult;
import com.waveset.util.Crypt;
import com.waveset.util.EncryptedData;
import com.waveset.util.WavesetException;

import java.sql.Connection;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.NoSuchElementException;
import java.util.Set;
import org.junit.Before;
import org.junit.Test;

/** TestAdapter as the server joins it: the prototype resource with stubs/resource.properties, on an in-memory H2 database. */
public class TestAdapterTest {

    /**
     * Static because JUnit builds a new instance for each test, so only a class-wide counter gives
     * each test a new name: mem:test1, mem:test2, and so on.
     */
    static int databases;
    Resource res;
    TestAdapter adapter;

    @Before
    public void setUp() throws Exception {
        // Shell.resource opens stubs/resource.properties by a relative path, so these tests must
        // run with the project root as the working directory.
        res = Shell.resource();
        // DB_CLOSE_DELAY=-1 keeps H2's in-memory database alive after its last connection closes.
        // Without it, each closeConnection in these helpers would discard the tables that
        // checkSchema created.
        res.setResourceAttributeVal("Database", "mem:test" + (++databases) + ";DB_CLOSE_DELAY=-1");
        adapter = new TestAdapter(res, new ObjectCache());
    }

    /**
     * Attributes come as name, value pairs, so create(id, pw, "lastname", "Doe") sets one
     * attribute, and an odd-length list throws ArrayIndexOutOfBoundsException.
     */
    WSUser create(String id, String password, String... attributes) throws WavesetException {
        WSUser user = adapter.buildUser(id);
        // The password goes on the user's resource info for res rather than on the user.
        // authenticateChecksThePassword shows that the user's own password is used only when this
        // is absent.
        user.getResourceInfo(res).setPassword(new EncryptedData(password));
        user.setEmail(id + "@example.com");
        for (int i = 0; i < attributes.length; i += 2)
            user.setAttribute(attributes[i], attributes[i + 1]);
        // checkCreateAccount always runs before realCreate, as it does in Shell's create command.
        adapter.checkCreateAccount(user);
        // The helper discards what the WavesetResult collects; failures it cares about arrive as a
        // thrown WavesetException.
        adapter.realCreate(user, new WavesetResult());
        return user;
    }

    /**
     * buildUser carries only the id; getUser fills in the stored account, or gives null once the
     * account is deleted, as deleteRemovesTheAccountAndItsMemberships asserts.
     */
    WSUser get(String id) throws WavesetException {
        return adapter.getUser(adapter.buildUser(id));
    }

    /**
     * Every query passed here is a count(*), which returns one row. The finally block closes the
     * connection even when the query throws.
     */
    int count(String q, String arg) throws WavesetException {
        Connection con = adapter.getConnection();
        try {
            return adapter.queryInt(con, q, arg);
        } finally {
            adapter.closeConnection(con);
        }
    }

    /**
     * The loop in authenticateChecksThePassword catches only WavesetException. A rejected login
     * must therefore throw from authenticate, because returning a different identity would fail
     * the test with an AssertionError instead.
     */
    void login(String id, String password) throws WavesetException {
        HashMap loginInfo = new HashMap();
        loginInfo.put("mssql_user", id);
        loginInfo.put("mssql_password", password);
        assertEquals(id, adapter.authenticate(loginInfo).getResults().get("AUTHENTICATED_IDENTITY"));
    }

    @Test
    public void prototypeHasItsSettingsAndAdvertisesContinueOnError() throws Exception {
        // Uses the bare prototype rather than res, so these are the defaults before
        // resource.properties overrides them.
        Resource prototype = TestAdapter.staticCreatePrototypeResource();
        assertEquals("2048", prototype.getResourceAttribute("Port").getValue());
        assertEquals("master", prototype.getResourceAttribute("Database").getValue());
        assertEquals(TestAdapter.DEFAULT_DRIVER, prototype.getResourceAttribute("JDBC Driver").getValue());
        assertEquals(TestAdapter.DEFAULT_TEMPLATE, prototype.getResourceAttribute("JDBC URL Template").getValue());
        // Any non-null value passes; only the presence of CONTINUE_ON_ERROR among the features is
        // checked.
        assertNotNull(new TestAdapter(prototype, new ObjectCache()).getFeatures().get("CONTINUE_ON_ERROR"));
    }

    @Test
    public void schemaOnAnEmptyDatabaseLetsAccountsBeCreated() throws Exception {
        adapter.checkSchema();
        // A second call on a database that already has the tables must not fail.
        adapter.checkSchema();
        create("jdoe", "secret");
        assertNotNull(get("jdoe"));
    }

    @Test
    public void createThenGetGivesBackTheAccountAndAnExistingOneIsRefused() throws Exception {
        adapter.checkSchema();
        // Groups are created by id and name. The groups attribute then refers to them by name, as
        // a comma-separated list.
        adapter.createGroup("g1", "Admins");
        adapter.createGroup("g2", "Dev");
        WSUser created = create("jdoe", "secret", "firstname", "John", "lastname", "Doe",
                                "department", "IT", "groups", "Admins,Dev");
        assertTrue(created.getResourceInfo(res).isAccountCreated());

        WSUser user = get("jdoe");
        assertEquals("jdoe@example.com", user.getEmail());
        assertEquals("John", user.getAttribute("firstname"));
        assertEquals("Doe", user.getAttribute("lastname"));
        assertEquals("IT", user.getAttribute("department"));
        // The comma list "Admins,Dev" comes back as a list in the same order.
        assertEquals(Arrays.asList("Admins", "Dev"), user.getWSAttribute("groups").getStandardValue());
        assertFalse(user.isDisabled());

        // the same password is stored under random salts; an unknown group is skipped
        create("asmith", "secret", "groups", "Admins,Nope");
        // A third account with the same password, so that three rows would hold the same stored
        // value if no salt were used.
        create("bjones", "secret");
        assertEquals(Arrays.asList("Admins"), get("asmith").getWSAttribute("groups").getStandardValue());
        Connection con = adapter.getConnection();
        String stored = adapter.queryString(con, "select password from idm_users where id = ?", "jdoe");
        adapter.closeConnection(con);
        // With three accounts on one password, an unsalted hash would give a count of 3. Anything
        // below 3 shows the stored values differ.
        assertTrue(count("select count(*) from idm_users where password = ?", stored) < 3);
        assertNotEquals("secret", stored);

        // Creating an id that already exists must throw, with "already exists" in the message.
        try {
            create("jdoe", "other");
            fail("an existing account was created again");
        } catch (WavesetException e) {
            assertTrue(e.getMessage().contains("already exists"));
        }
    }

    @Test
    public void updateChangesAttributesPasswordFlagAndGroups() throws Exception {
        adapter.checkSchema();
        adapter.createGroup("g1", "Admins");
        adapter.createGroup("g2", "Dev");
        create("jdoe", "secret", "lastname", "Doe", "groups", "Admins");

        WSUser user = get("jdoe");
        user.setAttribute("lastname", "Dow");
        user.setAttribute("groups", "Dev");
        user.setDisabled(true);
        user.getResourceInfo(res).setPassword(new EncryptedData("changed"));
        // checkUpdateAccount runs before realUpdate on the edited user, the same order Shell's
        // update command follows.
        adapter.checkUpdateAccount(user);
        adapter.realUpdate(user, new WavesetResult());

        user = get("jdoe");
        assertEquals("Dow", user.getAttribute("lastname"));
        assertEquals(Arrays.asList("Dev"), user.getWSAttribute("groups").getStandardValue());
        assertTrue(user.isDisabled());
        // Logging in with the new password shows realUpdate stored it in a form authenticate
        // accepts.
        login("jdoe", "changed");

        try {
            // checkUpdateAccount on its own refuses a missing account, so realUpdate is never
            // reached.
            adapter.checkUpdateAccount(adapter.buildUser("nobody"));
            fail("a missing account was updated");
        } catch (WavesetException e) {
            assertTrue(e.getMessage().contains("does not exist"));
        }
    }

    @Test
    public void disableThenEnable() throws Exception {
        adapter.checkSchema();
        create("jdoe", "secret");
        // A user built from the id alone is enough for realDisable and realEnable.
        adapter.realDisable(adapter.buildUser("jdoe"), new WavesetResult());
        assertTrue(get("jdoe").isDisabled());
        adapter.realEnable(adapter.buildUser("jdoe"), new WavesetResult());
        assertFalse(get("jdoe").isDisabled());
    }

    @Test
    public void deleteRemovesTheAccountAndItsMemberships() throws Exception {
        adapter.checkSchema();
        adapter.createGroup("g1", "Admins");
        create("jdoe", "secret", "groups", "Admins");
        adapter.checkDeleteAccount(adapter.buildUser("jdoe"));
        adapter.realDelete(adapter.buildUser("jdoe"), new WavesetResult());
        assertNull(get("jdoe"));
        // Deleting the account also removes its rows in idm_members; a count of 0 shows no
        // membership remains.
        assertEquals(0, count("select count(*) from idm_members where user_id = ?", "jdoe"));
    }

    @Test
    public void iteratorYieldsEveryAccountThenStops() throws Exception {
        adapter.checkSchema();
        // An empty idm_users table gives an iterator whose hasNext is false straight away.
        assertFalse(adapter.getAccountIterator().hasNext());
        create("jdoe", "secret");
        create("asmith", "secret");

        Set<String> ids = new HashSet<>();
        AccountIterator it = adapter.getAccountIterator();
        // Order is not assumed, so ids are compared as a set.
        while (it.hasNext())
            ids.add(it.next().getAccountId());
        assertEquals(new HashSet<>(Arrays.asList("jdoe", "asmith")), ids);
        try {
            // next past the last account must throw NoSuchElementException rather than return
            // null.
            it.next();
            fail("next after the last account");
        } catch (NoSuchElementException e) {
            // expected
        }
        it.close();
    }

    @Test
    public void authenticateChecksThePassword() throws Exception {
        adapter.checkSchema();
        create("jdoe", "secret");
        login("jdoe", "secret");
        Connection con = adapter.getConnection();
        // Overwrites the stored value with a Crypt.crypt hash under a fixed salt. The login that
        // follows must still succeed, so authenticate accepts this stored form as well as the one
        // realCreate writes.
        adapter.execSql(con, "update idm_users set password = ? where id = 'jdoe'", Crypt.crypt("xy", "secret"));
        adapter.closeConnection(con);
        login("jdoe", "secret");
        // Three refusals are checked: a wrong password, an unknown id, and a null password; each
        // must throw.
        for (String[] wrong : new String[][] {{"jdoe", "wrong"}, {"nobody", "secret"}, {"jdoe", null}}) {
            try {
                login(wrong[0], wrong[1]);
                fail("authenticated " + Arrays.toString(wrong));
            } catch (WavesetException e) {
                // expected
            }
        }

        // without a password on the account, the user's own password is stored
        WSUser user = adapter.buildUser("asmith");
        // The password is set on the user, not on the resource info, and checkCreateAccount is
        // skipped here.
        user.setPassword(new EncryptedData("own"));
        adapter.realCreate(user, new WavesetResult());
        login("asmith", "own");
    }

    @Test
    public void createGroupTwiceKeepsOneGroup() throws Exception {
        adapter.checkSchema();
        adapter.createGroup("g1", "Admins");
        // A second createGroup with the same id must leave exactly one row, as the count of 1
        // checks.
        adapter.createGroup("g1", "Admins");
        assertEquals(1, count("select count(*) from idm_groups where id = ?", "g1"));
    }

    @Test
    public void unencryptedPasswordConnectsAndIsReplacedByEncryptedData() throws Exception {
        // A plain string password must connect as it is.
        res.setResourceAttributeVal("Password", "sa");
        adapter.closeConnection(adapter.getConnection());
        res.setResourceAttributeVal("Password", "unencrypted:sa");
        adapter.closeConnection(adapter.getConnection());
        Object password = res.getResourceAttribute("Password").getValue();
        assertEquals("sa", ((EncryptedData)password).decryptToString());
    }
}
