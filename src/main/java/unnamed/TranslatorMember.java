/*
 * Plain holder pairing a member id with its InetAddress, port and an Integer key; the
 * three-argument constructor leaves the port at -1, and toString prints address/port and key.
 */
package unnamed;

import java.net.InetAddress;

public class TranslatorMember 
{

    public long memberId;
    public InetAddress address;
    public int port;
    public Integer key;
    
    public TranslatorMember(long id, InetAddress addr, Integer k)
    {
	port = -1;
	memberId = id;
	address = addr;
	key = k;
    }
    
    public TranslatorMember(long id, InetAddress addr, int pp, Integer k)
    {
	memberId = id;
	address = addr;
	port = pp;
	key = k;
    }

    public String toString()
    {
	return "TranslatorMember " + address.getHostAddress() + "/" + port + " key=" + key;
    }
    
}
