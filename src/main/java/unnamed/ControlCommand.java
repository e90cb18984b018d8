/*
 * Holds one control command and links to the next; toString joins the whole chain without
 * separators.
 */
package unnamed;

public
class 
ControlCommand
{

public int ssrc;
public int command;
public short sequence;
public ControlCommand next;

public String toString() {
	String s = "SSRC="+ssrc+" command="+command+" seq="+sequence;
	if (next != null) s += next.toString();
	return s;
}

}
