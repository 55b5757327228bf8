// Stand-in for the Identity Manager server's class: a user's account on one resource.
package com.waveset.object;

import com.waveset.util.EncryptedData;

public class ResourceInfo {

    private Resource _resource;
    private String _accountId;
    private EncryptedData _password;
    private boolean _accountCreated;

    public Resource getResource() { return _resource; }
    public void setResource(Resource res) { _resource = res; }

    public String getAccountID() { return _accountId; }
    public void setAccountID(String id) { _accountId = id; }

    public EncryptedData getPassword() { return _password; }
    public void setPassword(EncryptedData password) { _password = password; }

    public boolean isAccountCreated() { return _accountCreated; }
    public void setAccountCreated(boolean created) { _accountCreated = created; }
}
