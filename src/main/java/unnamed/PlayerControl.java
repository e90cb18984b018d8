/*
 * Implementers also carry showMessage from StatusControl and handleEvent, applyChanges,
 * reloadValues and getErrorMessage from MediaControl. Every setting group pairs its setters with a
 * getter and a separate isUnset query.
 */
package unnamed;

/**
 * Adds the HTTP and HTTPS proxy, proxy bypass and secure-document settings to StatusControl. Each
 * setHttpProxy, setHttpsProxy, setProxyBypass and setSendSecureDocs overload adds one trailing
 * flag to the shorter form.
 */
public interface PlayerControl extends StatusControl {
    public void setHttpProxy(String host, int port);

    public void setHttpProxy(String host, int port, boolean local);

    public void setHttpProxy(String host, int port, boolean local, boolean save);

    public String getHttpProxyHost();

    public int getHttpProxyPort();

    /**
     * Host and port each have their own unset query, for the HTTP proxy here and for the HTTPS
     * proxy below.
     */
    public boolean isHttpProxyHostUnset();

    public boolean isHttpProxyPortUnset();

    public void setHttpsProxy(String host, int port);

    public void setHttpsProxy(String host, int port, boolean local);

    public void setHttpsProxy(String host, int port, boolean local, boolean save);

    public String getHttpsProxyHost();

    public int getHttpsProxyPort();

    public boolean isHttpsProxyHostUnset();

    public boolean isHttpsProxyPortUnset();

    public void setProxyBypass(boolean bypass);

    public void setProxyBypass(boolean bypass, boolean local);

    public void setProxyBypass(boolean bypass, boolean local, boolean save);

    public boolean isProxyBypass();

    public boolean isProxyBypassUnset();

    /**
     * Unlike the boolean bypass setting, this value is passed and returned as a String.
     */
    public void setSendSecureDocs(String value);

    public void setSendSecureDocs(String value, boolean local);

    public void setSendSecureDocs(String value, boolean local, boolean save);

    public String getSendSecureDocs();

    public boolean isSendSecureDocsUnset();
}
