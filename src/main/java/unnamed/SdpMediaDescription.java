/*
 * Holds one media description (type, format, address, port and an optional TTL), built either from
 * a space-separated line or from its fields. It turns that description into a command line for a
 * matching media tool, or back into text. In getCommand, the address decides whether the tool is
 * given the group address or the local default address.
 */
package unnamed;

import java.net.InetAddress;
import java.util.StringTokenizer;

public class SdpMediaDescription {

private final static boolean debugEnabled = false;

public String sourceLine;
public String mediaType;
public String format;
public String address;
public int port;
public int ttl;

public SdpMediaDescription(){ }

public SdpMediaDescription( String s ){

  this.sourceLine = s;
  StringTokenizer tokens = new StringTokenizer(s, " ");
  mediaType = tokens.nextToken();
  format = tokens.nextToken();

  s = tokens.nextToken();
  tokens = new StringTokenizer(s, "/");
  address = tokens.nextToken();
  port = new Integer(tokens.nextToken());
  if(tokens.hasMoreTokens()){
    // The TTL is cut to its low byte before ByteUtils.unsignedByte. With no third field, ttl is
    // -1, which getCommand and toString treat as absent.
    ttl = ByteUtils.unsignedByte((byte)new Integer(tokens.nextToken()).intValue());
  }else{
    ttl = -1;
  }

  // strip format
  int slashIndex = format.lastIndexOf("/");
  if(slashIndex != -1){
    format = format.substring(slashIndex + 1, format.length());
  }
}

public SdpMediaDescription( String mediaType, String format, String address, int port, int ttl ){
  this.mediaType = mediaType;
  this.format = format;
  this.address = address;
  this.port = port;
  this.ttl = ttl;
}

public String getCommand(){
  String localAddress = address;
  // check if multicast
  try{
    // A first byte with high nibble 1110, that is IPv4 224 to 239, marks a multicast group and is
    // kept. Any other address is replaced by the local default, and a failed lookup keeps the
    // given address.
    if((InetAddress.getByName(address).getAddress()[0] & 0xF0) != 0xE0){ // if not a multicast address
      localAddress = NetworkAddressFacade.getDefaultAddress();
    }
  }catch(Exception e){
    localAddress = address;
  }

  String command = "";

  if (mediaType.compareTo("audio") == 0) {
    command = "vat -r -X maxPlayout=1 -C " + format;
    if (ttl > -1) command += " -t " + ttl;
    command += " " + localAddress + "/" + port ;
  }

  else if (mediaType.compareTo("video") == 0) {
    command = "vic -C " + format;
    if (ttl > -1) command += " -t " + ttl;
    command += " " + localAddress + "/" + port ;
  }

  else if (mediaType.compareTo("text") == 0) {
    command = "nt -C " + format;
    if (ttl > -1) command += " -t " + ttl;
    command += " " + localAddress + "/" + port ;
  }

  else if (mediaType.compareTo("html") == 0) {
    command = "mWeb";
    if (ttl > -1) command += " -t " + ttl;
    command += " " + localAddress + "/" + port ;
  }

  else if (mediaType.compareTo("whiteboard") == 0) {
    command = "wb -C " + format;
    if (ttl > -1) command += " -t " + ttl;
    command += " " + localAddress + "/" + port ;
  }

  else if (mediaType.compareTo("mdesk") == 0) {
    // Unlike the other tools, mdesk takes address and port as separate flags, with the TTL flag
    // after them.
    command = "mdesk -g " + localAddress + " -p " + port;
    if (ttl > -1) command += " -t " + ttl;
              }
  else {
    command = "unknown media, " + mediaType + " (" + localAddress + 
    "/" + port + "/" + ttl + ")";
  }
  return command;
}

@Override
public String toString() {
  String strOut = mediaType + " " + format + " " + address + "/" + port;
  if (ttl!=-1) strOut += "/" + ttl; 
  return strOut;
}

private static void ignore(Object o){}
}
