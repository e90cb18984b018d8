/*
 * A class loader over fixed URLs that grants AllPermission to signed code once the user agrees.
 * getPermissions asks isTrusted, which first checks a static list of sources already accepted,
 * matching by equality or implies. Otherwise it requires every signing certificate to be X.509,
 * has the KeyStoreTrustManager verify the chain, and shows a yes/no dialog naming the signer and
 * the location. An accepted code source is added to the shared list, so later checks in the same
 * JVM skip the prompt for it.
 */
package unnamed;

import java.awt.Component;
import java.net.URL;
import java.net.URLClassLoader;
import java.security.AllPermission;
import java.security.CodeSource;
import java.security.PermissionCollection;
import java.security.Principal;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.ResourceBundle;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.swing.JOptionPane;

public class CertificateClassLoader extends URLClassLoader {

    /**
     * Yes and No labels, in that order; the dialog returns the index of the chosen label, so 0
     * means yes.
     */
    private static final String[] buttonLabels = new String[2];
    private static final String headerTitle;
    private static final String warningText;

    static {
        ResourceBundle buttonBundle = Messages.getBundle();
        ResourceBundle securityBundle = Messages.getBundle();

        buttonLabels[0] = buttonBundle.getString("yesButtonName");
        buttonLabels[1] = buttonBundle.getString("noButtonName");

        headerTitle  = securityBundle.getString("signedAppletHeader");
        warningText = securityBundle.getString("signedAppletWarning");
    }

    private KeyStoreTrustManager verifier;
    private Component parentComponent;

    /**
     * Shared by all instances and created by the first constructor call, so a code source accepted
     * through one loader counts as trusted for every loader.
     */
    private static Vector trustedSources;

    public CertificateClassLoader(URL urls[], KeyStoreTrustManager verifier,
                                               Component parentComponent) {
        // No parent class loader: classes come only from the given URLs
        // (and the bootstrap loader).
        super(urls, null);

        this.verifier = verifier;
        this.parentComponent = parentComponent;

        if (trustedSources == null) {
            trustedSources = new Vector();
        }
    }

    public PermissionCollection getPermissions(CodeSource codeSource) {
        PermissionCollection perms = super.getPermissions(codeSource);

        if (isTrusted(codeSource)) {
            perms.add(new AllPermission());
            System.out.println("Granting AllPermission to codeSource: '" +
                               codeSource.getLocation() + 
                               "' following user decision.");
        }

        return perms;
    }

    private boolean isTrusted(CodeSource codeSource) {

        if (trustedSources.contains(codeSource)) {
            return true;
        }

        // A stored source also covers any code source it implies, for example one whose location
        // and certificates it subsumes.
        for (int i = 0; i < trustedSources.size(); i++) {
            CodeSource cs = (CodeSource)trustedSources.elementAt(i);
        
            if (cs.implies(codeSource)) {
                return true;
            }
        }

        // Get the certificates used to sign this code.  If they are all
        // X509Certificate objects, verify the chain and ask the user
        // whether this code may be granted all permissions.

        Certificate certs[] = codeSource.getCertificates();
    
        // Unsigned code is never trusted and never causes a prompt.
        if (certs == null || certs.length == 0) return false;

        // Stays true only if every certificate is an X509Certificate; a single certificate of
        // another type sends the source to the diagnostic branch.
        boolean foundX509 = true;

        for (int i = 0; i < certs.length; i++) {
            if ( !(certs[i] instanceof X509Certificate) ) {
                foundX509 = false;
            }
        }

        if (foundX509) {
            X509Certificate[] x509certs = new X509Certificate[certs.length];
            for (int i = 0; i < certs.length; i++) {
                x509certs[i] = (X509Certificate)certs[i];
            }

            // Chain verification runs first, so the user is asked only about chains the verifier
            // accepts; a closed dialog returns -1 and counts as no.
            if (verifier.verifyChain(x509certs) && promptUser(codeSource, x509certs) == 0) {
                trustedSources.addElement(codeSource);
                return true;
            }
        } else {
            // Prints the first certificate's class, its superclass chain and its interfaces to
            // stderr, then falls through to deny.
            System.err.println("Unknown type of certificate");

            System.err.println("  Type: " + certs[0].getClass().getName());

            Class sup = certs[0].getClass().getSuperclass();
            while (sup != null) {
                System.err.println(" -> '" + sup.getName() + "'");
                sup = sup.getSuperclass();
            }

            Class intfc[] = certs[0].getClass().getInterfaces();
            for (int i = 0; i < intfc.length; i++) {
                System.err.println(" == '" + intfc[i].getName() + "'");
            }
        }
    
        return false;
    }

    private int promptUser(CodeSource codeSource, X509Certificate x509certs[]) {
        Principal p = x509certs[0].getSubjectDN();

        String cn = null;
        String ou = null;
        String o = null;

        // Splits the subject name on commas and equals signs and takes the token after CN, OU or
        // O; a later repeat of the same key overwrites the earlier value.
        StringTokenizer st = new StringTokenizer(p.getName(), ",=");
        while (st.hasMoreTokens()) {
            String name = st.nextToken().trim();

            if (name.equals("CN")) {
                if (st.hasMoreTokens()) {
                    cn = st.nextToken().trim();
                }
            } else if (name.equals("OU")) {
                if (st.hasMoreTokens()) {
                    ou = st.nextToken().trim();
                }
            } else if (name.equals("O")) {
                if (st.hasMoreTokens()) {
                    o = st.nextToken().trim();
                }
            }
        }

        // Joins whichever parts were found with ", " in CN, OU, O order, leaving no separator
        // dangling; when none were found, the owner string is empty.
        StringBuffer name = new StringBuffer();
        if (cn != null) {
            name.append(cn);
            if (ou != null || o != null) name.append(", ");
        }
        if (ou != null) {
            name.append(ou);
            if (o != null) name.append(", ");
        }
        if (o != null) {
            name.append(o);
        }

        String owner = name.toString();
        String source = codeSource.getLocation().toString();

        String[] args = {
            source,
            owner
        };

        String message = Messages.format(warningText, args);
        String header = headerTitle;

        // Modal warning dialog whose default button is No.
        int choice = JOptionPane.showOptionDialog(parentComponent,
            message, header, JOptionPane.YES_NO_OPTION, 
            JOptionPane.WARNING_MESSAGE, null, buttonLabels, buttonLabels[1]);

        return choice;
    }
}
