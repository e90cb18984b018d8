/*
 * Holds one channel of an audio device: its type constant, display name and index id. All three
 * are fixed at construction, since no setters exist.
 */
package unnamed;

/**
 * Encapsulates a channel of an audio device.
 */

public final class
AudioChannel
{
  public static final int TYPE_INPUT = 0;
  public static final int TYPE_OUTPUT = 1;
  
  private final String name;
  private int id;
  private int type;
  
  public
  AudioChannel(int type, String name, int idx)
  {
    this.type = type;
    this.name = name;
    this.id = idx;
  }
  
  public final String
  getName()
  {
    return this.name;
  }
  
  public final int
  getId()
  {
    return this.id;
  }
  
  public final int
  getType()
  {
    return this.type;
  }
  
  public final String toString() { return(name); }
  /**
   * Equal channels share id and name, so hashing the name alone keeps hashCode consistent with
   * equals.
   */
  public final int hashCode() { return(name.hashCode()); }
  
  public final boolean
  equals(Object obj)
  {
    if (obj == null || !(obj instanceof AudioChannel))
      return false;
    else
      return this.id == ((AudioChannel)obj).id && name.equals(((AudioChannel)obj).name);
  }
  
}
