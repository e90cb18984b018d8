/*
 * Holds one application-defined packet's fields as public values; toString prints every field
 * except the payload bytes.
 */
package unnamed;

public
class 
AppPacket
{

public byte subtype;
public int ssrc;
public String name;
public int length;
public byte[] data;

public static final String APP_NAME = "mStr";
public static final byte TYPE_PLAIN = 0;
public static final byte TYPE_FLAGGED = 1;

public String toString() {
	return "subtype="+subtype+" SSRC="+ssrc+" name="+name+" length="+length;
}

}
