package unnamed;

import java.util.Properties;

import javax.sip.ClientTransaction;

import gov.nist.javax.sip.clientauthutils.AccountManager;
import gov.nist.javax.sip.clientauthutils.UserCredentials;

/**
 * Gives the SIP stack the credentials that answer a 401 or 407 challenge, from the setting
 * prineto.sip.credentials: "user:password", or a password alone for the agent's user name.
 */
public class ChallengeHandler implements AccountManager {

    private SipAgent agent;
    private String credentials;

    public ChallengeHandler(SipAgent agent, Properties properties) {
        this.agent = agent;
        credentials = properties.getProperty("prineto.sip.credentials");
    }

    public UserCredentials getCredentials(ClientTransaction challenged, final String realm) {
        if (credentials == null) {
            return null;
        }
        int i = credentials.indexOf(':');
        final String user = (i < 0) ? agent.userName : credentials.substring(0, i);
        final String password = credentials.substring(i + 1);
        return new UserCredentials() {
            public String getUserName() {
                return user;
            }

            public String getPassword() {
                return password;
            }

            public String getSipDomain() {
                return realm;
            }
        };
    }
}
