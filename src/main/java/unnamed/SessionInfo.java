/*
 * Holds a session user's name and role list. getInstance lazily builds a shared default named
 * nobody with the single role none. Null constructor arguments keep the defaults: name nobody,
 * roles null.
 */
package unnamed;

import java.util.Vector;

public class SessionInfo
{
	public static final String NOBODY = "nobody";

	public static final String NONE   = "none";

	private static SessionInfo instance;

	public String  name = NOBODY;

	public Vector  roles;

	public SessionInfo(String name, Vector roles)
	{
		if (name != null)
			this.name = name;

		if (roles != null)
			this.roles = roles;
	}

	public static SessionInfo getInstance()
	{
		if (instance == null)
		{
			Vector roles = new Vector();
			roles.addElement(NONE);
			instance = new SessionInfo(NOBODY, roles);
		}

		return instance;
	}
}
