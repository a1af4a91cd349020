// Stands in for org.dcm4che3.net.pdu.UserIdentityRQ of the dcm4che3 library: the user identity
// an association request carries (PS3.7 D.3.3.7), here the username form.
package org.dcm4che3.net.pdu;

public class UserIdentityRQ {
    public static final int USERNAME = 1;

    private final int type;
    private final boolean rspReq;
    private final String primaryField;

    public UserIdentityRQ(int type, boolean rspReq, String primaryField) {
        this.type = type;
        this.rspReq = rspReq;
        this.primaryField = primaryField;
    }

    public static UserIdentityRQ username(String username, boolean rspReq) {
        return new UserIdentityRQ(USERNAME, rspReq, username);
    }

    public int getType() {
        return type;
    }

    public boolean isPositiveResponseRequested() {
        return rspReq;
    }

    public String getUsername() {
        return primaryField;
    }
}
