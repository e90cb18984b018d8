/*
 * Keeps a table of PropertyBinding callbacks keyed by their target name, and builds get and set
 * request strings that go out over a ControlBus. Registering a second binding with the same name
 * replaces the first. The static send methods pass each field through NetUtil.lengthPrefix before
 * passing the message to the bus.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;

public class SnmpRequestTable {
  public Hashtable entries = new Hashtable();

  public SnmpRequestTable() {}

  /**
   * A null binding or a null target name is rejected here with a named NullPointerException,
   * before it reaches the Hashtable.
   */
  public void register(PropertyBinding callback) throws NullPointerException {
    if ( callback == null ) throw new NullPointerException("CBAccess not set");
    if ( callback.getTargetName() == null ) throw new NullPointerException("Name not set");
    entries.put(callback.getTargetName(), callback);
  }

  public PropertyBinding lookup(String name) {
    return (PropertyBinding)entries.get(name);
  }

  /**
   * Removes whatever entry is stored under this binding's name, even if a different binding was
   * registered under that name.
   */
  public void unregister(PropertyBinding callback) {
    entries.remove(callback.getTargetName());
  }

  public void unregisterByName(String name) {
    entries.remove(name);
  }

  public Enumeration elements() {
    return entries.elements();
  }
  
  /**
   * Swaps in the given table; later lookups and registrations use it directly.
   */
  public void setEntries(Hashtable entries) {
  	this.entries = entries;
  }
  
  public static void sendGetRequest(ControlBus bus, String host, String communityArg,
    String roleArg, String userArg, String dest) {
    bus.sendMessage("get-request "+NetUtil.lengthPrefix(dest), host, communityArg, 
		    roleArg, userArg);
  }

  public static void sendGetRequestPair(ControlBus bus, String host, String communityArg, 
		                        String roleArg, String userArg, 
			                String description, String dest) {
    bus.sendMessage("get-request "+NetUtil.lengthPrefix(description)+" "+NetUtil.lengthPrefix(dest), host, communityArg, 
		    roleArg, userArg);
  }

  public static void sendSetRequest(ControlBus bus, String host, String communityArg, 
		                    String roleArg, String userArg, 
			            String description, String value) {
    sendSetRequestList(bus, host, communityArg, roleArg, userArg, description, new String[]{value});
  }
  
  public static void sendSetRequestList(ControlBus bus, String host, String communityArg, 
		                    String roleArg, String userArg, 
			            String description, String[] values) {
    StringBuffer msg = new StringBuffer(200);
    msg.append("set-request ").append(NetUtil.lengthPrefix(description)).append(" ");

    // The values are appended one after another with no space between them, unlike the
    // description, which is followed by a space.
    for ( int i=0; i<values.length; i++ ) {
	  String value = values[i];
      msg.append(NetUtil.lengthPrefix(value));
    }
    bus.sendMessage(msg.toString(), host, communityArg, roleArg, userArg);
  }
}
