/*
 * An event carrying an integer type code and an optional cause; toString names the type and then
 * appends the cause.
 */
package unnamed;

import java.util.EventObject;

public class ServerConnectionEvent extends EventObject
{
  public final static int CONNECTION_LOST = 0;

  /**
   * Starts at -1, but every constructor overwrites it.
   */
  private int type = -1;
  private Throwable cause;

  public ServerConnectionEvent(Object source, int type)
  {
    this(source, type, null);
  }

  public ServerConnectionEvent(Object source, int type, Throwable cause)
  {
    super(source);
    this.type = type;
    this.cause = cause;
  }

  public int getType()
  {
    return this.type;
  }

  public Throwable getCause()
  {
    return this.cause;
  }

  public String toString()
  {
    // The result reads, for example, unnamed.ServerConnectionEvent[source=s]{SERVER CONNECTION
    // LOST}, with ", " and the cause before the closing brace when one is set.
    StringBuffer ret = new StringBuffer(super.toString()).append('{');
    switch (type)
    {
      case CONNECTION_LOST:
      {
        ret.append("SERVER CONNECTION LOST");
        break;
      }
      // Any code other than CONNECTION_LOST, such as 1, is printed as undefined.
      default:
      {
        ret.append("WARNING, undef event type");
        break;
      }
    }

    if (cause != null)
    {
      ret.append(", ").append(cause.toString());
    }

    ret.append('}');
    return ret.toString();
  }
}
