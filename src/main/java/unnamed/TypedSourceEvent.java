/*
 * An event whose source is returned cast to SipCall; any other source type throws
 * ClassCastException.
 */
package unnamed;

import java.util.EventObject;

public class TypedSourceEvent extends EventObject
{
  public TypedSourceEvent(Object source)
  {
    super(source);
  }

  public SipCall getTypedSource()
  {
    return (SipCall) super.getSource();
  }
}
