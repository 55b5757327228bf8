// Stand-in for the Identity Manager server's class: the base of resource adapters that keep their
// accounts in a JDBC database, with the helpers they call.
package com.waveset.adapter;

import com.waveset.object.GenericObject;
import com.waveset.object.ObjectCache;
import com.waveset.object.Resource;
import com.waveset.object.ResourceAttribute;
import com.waveset.object.ResourceInfo;
import com.waveset.object.WSUser;
import com.waveset.util.EncryptedData;
import com.waveset.util.Util;
import com.waveset.util.WavesetException;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;

public abstract class JdbcResourceAdapter {

    protected Resource _resource;
    protected ObjectCache _cache;

    public JdbcResourceAdapter() {
    }

    public JdbcResourceAdapter(Resource res, ObjectCache cache) {
        _resource = res;
        _cache = cache;
    }

    private String attribute(String name) {
        ResourceAttribute ra = _resource.getResourceAttribute(name);
        Object value = ra == null ? null : ra.getValue();
        if (value instanceof EncryptedData)
            return ((EncryptedData)value).decryptToString();
        return value == null ? "" : value.toString();
    }

    public Connection getConnection() throws WavesetException {
        String url = attribute("JDBC URL Template").replace("%h", attribute("Host"))
            .replace("%p", attribute("Port")).replace("%d", attribute("Database"));
        try {
            Class.forName(attribute("JDBC Driver"));
            return DriverManager.getConnection(url, attribute("User"), attribute("Password"));
        } catch (ClassNotFoundException | SQLException e) {
            throw new WavesetException(e);
        }
    }

    private static void close(AutoCloseable c) {
        try {
            if (c != null)
                c.close();
        } catch (Exception e) {
            // closing is quiet
        }
    }

    public void closeConnection(Connection con) { close(con); }
    public void closeStatement(Statement st) { close(st); }
    public void closeResult(ResultSet res) { close(res); }

    private PreparedStatement prepare(Connection con, String sql, String arg) throws SQLException {
        PreparedStatement st = con.prepareStatement(sql);
        if (arg != null)
            st.setString(1, arg);
        return st;
    }

    private Object queryValue(Connection con, String q, String arg) throws WavesetException {
        try (PreparedStatement st = prepare(con, q, arg); ResultSet res = st.executeQuery()) {
            return res.next() ? res.getObject(1) : null;
        } catch (SQLException e) {
            throw new WavesetException(e);
        }
    }

    public int queryInt(Connection con, String q, String arg) throws WavesetException {
        Object value = queryValue(con, q, arg);
        return value == null ? 0 : ((Number)value).intValue();
    }

    public String queryString(Connection con, String q, String arg) throws WavesetException {
        Object value = queryValue(con, q, arg);
        return value == null ? null : value.toString();
    }

    public void execSql(Connection con, String sql) throws WavesetException {
        execSql(con, sql, null);
    }

    public void execSql(Connection con, String sql, String arg) throws WavesetException {
        try (PreparedStatement st = prepare(con, sql, arg)) {
            st.executeUpdate();
        } catch (SQLException e) {
            throw new WavesetException(e);
        }
    }

    /** Append the value as an SQL string literal, quotes doubled; null for null */
    public void addQuoted(StringBuffer b, String value) {
        if (value == null)
            b.append("null");
        else
            b.append('\'').append(value.replace("'", "''")).append('\'');
    }

    public String getIdentity(WSUser user) throws WavesetException {
        ResourceInfo info = user.getResourceInfo(_resource);
        if (info == null || info.getAccountID() == null)
            throw new WavesetException("User '" + user.getName() + "' has no account on this resource.");
        return info.getAccountID();
    }

    /** The prototype's identity template is the accountId */
    public String createIdentity(WSUser user) {
        return user.getAccountId() != null ? user.getAccountId() : user.getName();
    }

    public List decodeCommaList(String s) {
        return Util.decodeCommaString(s, true);
    }

    /** The base adapter advertises no features of its own */
    public GenericObject getFeatures() {
        return new GenericObject();
    }

    public boolean isFeatureEnabled(String name) {
        return getFeatures().get(name) != null && !_resource.isFeatureDisabled(name);
    }
}
