package unnamed;

import java.util.ResourceBundle;

/**
 * Names of the windows of a session.
 */
public class Session
{
    /**
     * The name under which a private window is listed in the tool menus, e.g. "Private - Alice".
     */
    public static String toPrivateName(String name)
    {
        ResourceBundle bundle = Messages.getBundle();
        return Messages.format(bundle.getString("applicationObjectTitle"),
                new Object[] { bundle.getString("privateToolName"), name });
    }
}
