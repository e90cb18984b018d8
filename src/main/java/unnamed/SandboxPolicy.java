package unnamed;

import java.security.AllPermission;
import java.security.CodeSource;
import java.security.Permission;
import java.security.PermissionCollection;
import java.security.Permissions;
import java.security.Policy;
import java.security.ProtectionDomain;
import java.util.Vector;

/**
 * The security policy of the client. The program's own code, everything loaded through the
 * system class loader and its ancestors, keeps all its permissions (files, windows, sockets,
 * native libraries). Code from any other class loader, such as the web viewer's downloaded
 * components, gets only what the wrapped, previous policy grants it.
 */
public class SandboxPolicy extends Policy
{
    private Policy parent;

    /**
     * The class loaders of the program. They are looked up here, before a security manager is
     * installed, because asking a class loader for its parent may itself be checked.
     */
    private Vector programLoaders = new Vector();

    public SandboxPolicy(Policy parent)
    {
        this.parent = parent;
        for (ClassLoader l = ClassLoader.getSystemClassLoader(); l != null; l = l.getParent())
        {
            programLoaders.addElement(l);
        }
    }

    public PermissionCollection getPermissions(CodeSource codesource)
    {
        return parent.getPermissions(codesource);
    }

    public PermissionCollection getPermissions(ProtectionDomain domain)
    {
        if (isProgram(domain))
        {
            Permissions all = new Permissions();
            all.add(new AllPermission());
            return all;
        }
        return parent.getPermissions(domain);
    }

    public boolean implies(ProtectionDomain domain, Permission permission)
    {
        return isProgram(domain) || parent.implies(domain, permission);
    }

    public void refresh()
    {
        parent.refresh();
    }

    private boolean isProgram(ProtectionDomain domain)
    {
        ClassLoader loader = domain.getClassLoader();
        return loader == null || programLoaders.contains(loader);
    }
}
