/*
 * Shared chat names and keys. The tool name is read from the message bundle once, when the
 * interface is initialized; every other value is a fixed literal.
 */
package unnamed;

public interface ChatConstants
{
	String chatToolName2 = Messages.getBundle().getString("chatToolName");
	String controlName   = "mControl";
	String networkName   = "Network";
	String chatName      = "Chat";
	String filterName    = "filter";
	String chatKey       = "chat";
	String moderateName      = "moderate";
	String chatActionName    = "chat_action";
	String publicName        = "public";   // Public chat
	String privateName       = "private";  // Private chat
}
