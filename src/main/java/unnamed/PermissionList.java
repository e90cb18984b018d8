/*
 * A permission collection that holds only MediaPermission objects. A request is implied when the
 * masks of the stored entries that each imply it together cover the requested mask. add rejects
 * other types and refuses changes once the collection is read-only.
 */
package unnamed;

import java.io.Serializable;
import java.security.Permission;
import java.security.PermissionCollection;
import java.util.Enumeration;
import java.util.Vector;

public class PermissionList extends PermissionCollection implements Serializable
{

    /**
     * Kept in insertion order; implies scans the entries in this order.
     */
    private Vector permissions;

    public PermissionList()
    {
        permissions = new Vector();
    }

    public void add(final Permission permission)
    {
        if (isReadOnly())
        {
            throw new SecurityException("attempt to add a Permission to a readonly PermissionCollection");
        }
        if (!(permission instanceof MediaPermission))
        {
            throw new IllegalArgumentException("invalid permission: " + permission);
        }
        permissions.addElement(permission);
    }

    public boolean implies(final Permission permission)
    {
        // Any other permission type is never implied.
        if (!(permission instanceof MediaPermission))
        {
            return false;
        }

        final MediaPermission p = (MediaPermission) permission;

        int desired = p.getMask();
        int effective = 0;
        int needed = desired;

        Enumeration e = permissions.elements();
        while (e.hasMoreElements())
        {
            final MediaPermission x = (MediaPermission) e.nextElement();

            // Short circuit if the permission isn't relevant
            if ((needed & x.getMask()) == 0)
            {
                continue;
            }

            // Example: desired is 0b011. An implying entry with mask 0b001 gives effective 0b001,
            // and needed becomes 0b010. A later implying entry with mask 0b010 makes effective
            // 0b011, so the method returns true.
            if (x.impliesPermission(p))
            {
                // The extended permission contributes
                effective |= x.getMask();

                // Are we done
                if ((effective & desired) == desired)
                {
                    return true;
                }

                // Adjust what we still need
                needed = (desired ^ effective);
            }
        }
        // Also reached for an empty list, and for a request with mask 0, since every entry is then
        // skipped by the short circuit.
        return false;
    }

    public Enumeration elements()
    {
        return permissions.elements();
    }
}
