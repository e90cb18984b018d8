/*
 * Linked list of typed string items; toString prints the chain and adds the prefix fields only
 * when type is 8.
 */
package unnamed;

public
class 
SdItem
{

public int type;
public int length;
public String data;
public int prefixLength;
public String prefixName;
public SdItem next;

public String toString() {
	String s = "len="+length+" type="+type+" data="+data;
	if (type == 8) s += " prefixlen="+prefixLength+" prefixname="+prefixName;
	if (next != null) s += " "+next.toString();
	return s;
}

}
