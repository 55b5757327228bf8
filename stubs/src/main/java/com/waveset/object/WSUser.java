// Stand-in for the Identity Manager server's class: a user, its attributes and its accounts.
package com.waveset.object;

import com.waveset.util.EncryptedData;

import java.util.ArrayList;
import java.util.List;

public class WSUser {

    private String _name;
    private String _accountId;
    private String _email;
    private EncryptedData _password;
    private boolean _disabled;
    private final WSAttributes _attributes = new WSAttributes();
    private final List<ResourceInfo> _resourceInfos = new ArrayList<>();

    public String getName() { return _name; }
    public void setName(String name) { _name = name; }

    public String getAccountId() { return _accountId; }
    public void setAccountId(String id) { _accountId = id; }

    public String getEmail() { return _email; }
    public void setEmail(String email) { _email = email; }

    public EncryptedData getPassword() { return _password; }
    public void setPassword(EncryptedData password) { _password = password; }

    public boolean isDisabled() { return _disabled; }
    public void setDisabled(boolean disabled) { _disabled = disabled; }

    public WSAttributes getAttributes() { return _attributes; }

    public WSAttribute getWSAttribute(String name) {
        return _attributes.get(name);
    }

    public void setWSAttribute(String name, Object value) {
        _attributes.put(name, new WSAttribute(value));
    }

    public String getAttribute(String name) {
        WSAttribute att = getWSAttribute(name);
        return (att == null || att.getStandardValue() == null) ? null : att.getStandardValue().toString();
    }

    public void setAttribute(String name, String value) {
        setWSAttribute(name, value);
    }

    public void addResourceInfo(ResourceInfo info) {
        _resourceInfos.add(info);
    }

    public ResourceInfo getResourceInfo(Resource res) {
        for (ResourceInfo info : _resourceInfos)
            if (info.getResource() == res)
                return info;
        return null;
    }
}
