/*
 * Stand-in for ICEbrowser's ice.net.Authentication: one request for a user name and password.
 */
package ice.net;

public class Authentication {

    private String location;
    private String realm;
    private String userName;
    private String password;
    private boolean giveUp;

    Authentication(String location, String realm) {
        this.location = location;
        this.realm = realm;
    }

    public String getLocation() {
        return location;
    }

    public String getRealm() {
        return realm;
    }

    public void setUserName(String s) {
        userName = s;
    }

    public void setPassword(String s) {
        password = s;
    }

    public void setGiveUp(boolean b) {
        giveUp = b;
    }

    String getCredentials() {
        return (giveUp || userName == null) ? null
            : userName + ":" + (password != null ? password : "");
    }
}
