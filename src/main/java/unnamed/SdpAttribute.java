/*
 * Parses one SDP attribute of the form name or name:value and writes it back as a CRLF-terminated
 * header line.
 */
package unnamed;

/**
 * <pre>
 * Syntax: ABNF
 *
 * attribute = attribute-name value
 * attribute-name = *ftext
 * value = EMPTY | ":" trimtextstring
 *
 * * E.g.:
 * a=sdplang:fr
 * m=audio 49000 RTP/AVP 2
 * a=rtpmap:2 G726-32/8000
 * </pre>
 */
public class SdpAttribute implements Cloneable {

  public String name;
  public String value;
  public boolean hasValue;

  public SdpAttribute(String line) {
    // Only the first colon splits, e.g. "rtpmap:2 G726-32/8000" gives name "rtpmap" and value "2
    // G726-32/8000"; without a colon value stays null.
    int i = line.indexOf(':');
    if(i==-1) {
      hasValue = false;
      name = line.trim();
    }
    else {
      hasValue = true;
      name = line.substring(0, i).trim();
      value = line.substring(i+1).trim();
    }
  }

  public boolean hasValueFlag() {
    return hasValue;
  }

  public String getName() {
    return name;
  }

  public String getValue() {
    return value;
  }

  public int getIntValue() {
    // Throws NumberFormatException if the value isn't an integer or is absent.
    return Integer.valueOf(value).intValue();
  }

  @Override
  public Object clone() {
    Object clone = null;
    try{
       clone = super.clone();
    }
    catch(Exception e){
    }

    // Returns null if cloning fails.
    return clone;
  }

  @Override
  public String toString() {
    StringBuffer buf = new StringBuffer();
    buf.append("Name =").append(getName()).append("\n");
    buf.append("Value =").append(getValue()).append("\n");
    return buf.toString();
  }


  public String toHeaderLine() {
    StringBuffer buffer = new StringBuffer(30);
    buffer.append(name);
    if( this.hasValueFlag() ) {
      buffer.append(':');
      // A space follows the colon, so "sdplang:fr" is written as "sdplang: fr" and CRLF.
      buffer.append(' ');
      buffer.append(this.value);

    }
    buffer.append('\r');
    buffer.append('\n');


    return buffer.toString();
  }

}//SdpAttribute
