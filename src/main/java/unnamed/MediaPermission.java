package unnamed;

import java.security.Permission;
import java.security.PermissionCollection;
import java.util.StringTokenizer;

/**
 * Permission to read or write the media under a path. A path ending in '/' covers everything
 * below it. The actions are "read" and "write", separated by commas.
 */
public class MediaPermission extends Permission {

    private static final int READ = 1;
    private static final int WRITE = 2;

    private int mask;

    public MediaPermission(String path, String actions) {
        super(path);
        StringTokenizer st = new StringTokenizer(actions, ", ");
        while (st.hasMoreTokens()) {
            String action = st.nextToken();
            if (action.equalsIgnoreCase("read")) {
                mask |= READ;
            } else if (action.equalsIgnoreCase("write")) {
                mask |= WRITE;
            } else {
                throw new IllegalArgumentException("invalid action: " + action);
            }
        }
    }

    public int getMask() {
        return mask;
    }

    /**
     * True when this permission's path covers the other's; the actions are not compared.
     */
    public boolean impliesPermission(MediaPermission p) {
        String path = getName();
        return path.equals(p.getName()) || (path.endsWith("/") && p.getName().startsWith(path));
    }

    public boolean implies(Permission p) {
        if (!(p instanceof MediaPermission)) {
            return false;
        }
        MediaPermission mp = (MediaPermission) p;
        return (mask & mp.mask) == mp.mask && impliesPermission(mp);
    }

    public String getActions() {
        if (mask == (READ | WRITE)) return "read,write";
        return mask == WRITE ? "write" : (mask == READ ? "read" : "");
    }

    public PermissionCollection newPermissionCollection() {
        return new PermissionList();
    }

    public boolean equals(Object o) {
        return o instanceof MediaPermission && ((MediaPermission) o).mask == mask
            && ((MediaPermission) o).getName().equals(getName());
    }

    public int hashCode() {
        return getName().hashCode() ^ mask;
    }
}
