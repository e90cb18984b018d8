/*
 * Linked list of sources with their item chains; toString prints one source per line.
 */
package unnamed;

public
class 
SourceEntry
{

public int ssrc;
public SdItem item;
public SourceEntry next;

public String toString() {
	String s = "SSRC="+ssrc;
	if (item != null) s += " "+item.toString();
	if (next != null) s += "\n"+next.toString();
	return s;
}

}
