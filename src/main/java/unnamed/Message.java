/*
 * A text message of the form "<source> <dest> <msgId> <body>", where each address has four
 * slash-separated parts and the body splits into command, argument and parameter. Instances are
 * built either by parsing raw text or UTF-8 bytes, or directly from fields. recompose rebuilds raw
 * after the fields are edited, and toBytes serializes raw as UTF-8.
 */
package unnamed;

import java.io.UTFDataFormatException;
import java.util.StringTokenizer;

public class Message implements Cloneable {

	public String sourceAddress;
	public String sourceHost;
	public String sourceApp;
	public String sourceGroup;
	public String sourceNode;
	public String destAddress;
	public String destHost;
	public String destApp;
	public String destGroup;
	public String destNode;
	public String msgId;
	public String body;
	public String raw;
	public String command;
	public String argument;
	public String parameter;
	public Integer replyIndex=null;
    public long timestamp;

	public Message(String data) throws BusException {
    	this(data,System.currentTimeMillis());
	}

	public Message(byte[] data) throws BusException {
		this(data,System.currentTimeMillis());
	}

	public Message(byte[] data, long timestamp) throws BusException {
		this(data,0,data.length,timestamp,null);
	}

	public Message(byte[] data,int startIdx,int length, long timestamp) throws BusException {
		this(data,startIdx,length,timestamp,null);
	}

	/**
	 * If Utf8Util rejects the bytes, they are decoded with the platform default charset instead,
	 * so construction does not fail on bad UTF-8. This constructor is the only one that sets
	 * replyIndex.
	 */
	public Message(byte[] data,int startIdx,int length, long timestamp, Integer replyIdx) throws BusException {
		try {
			raw=Utf8Util.fromUtf8Range(data,startIdx,length);
		} catch (UTFDataFormatException e) {
			raw=new String(data,startIdx,length);
		}
		this.timestamp=timestamp;
		this.replyIndex=replyIdx;
		parseFields();
	}

	public Message(String data, long timestamp) throws BusException {
		this.raw=data;
		this.timestamp=timestamp;
		parseFields();
	}

	//Instantiates and fully decodes a message instance
	public Message(String data, String destHost, String destApp, String destGroup, String destNode, String srcHost, String srcApp, String srcGroup, String srcNode, String msgId) {
		// Fields are assigned without validation, so parts containing spaces or slashes give raw
		// text that parseFields would split differently.
		timestamp=System.currentTimeMillis();
		//Constructs address components from individual elements
		sourceAddress = srcHost + "/" + srcApp + "/" + srcGroup + "/" + srcNode;

		destAddress = destHost + "/" + destApp + "/" + destGroup + "/" + destNode;

		raw = sourceAddress + " " + destAddress + " " + msgId + " " + data;
		this.destHost = destHost;
		this.destApp = destApp;
		this.destGroup = destGroup;
		this.destNode = destNode;
		this.sourceHost = srcHost;
		this.sourceApp = srcApp;
		this.sourceNode = srcNode;
		this.sourceGroup = srcGroup;
		this.msgId = msgId;
		this.body = data;
		parseBody(this.body);
	}

	/**
	 * The copy is shallow; a null result would need CloneNotSupportedException, which Cloneable
	 * rules out.
	 */
	@Override
	public Object clone() {
		Message clone=null;
		try{
			clone=(Message)super.clone();
		}catch(CloneNotSupportedException e){
			System.err.println("Cloning error: "+e);
		}
		return clone;
	}

	/**
	 * Needs all eight address parts and msgId to be non-null. The parameter is included only when
	 * an argument exists, and the argument only when a command exists. Example: command "OK",
	 * argument "4", parameter null gives the body "OK 4".
	 */
	public void recompose() {
		sourceAddress=sourceHost.trim()+"/"+sourceApp.trim()+"/"+sourceGroup.trim()+"/"+sourceNode.trim();
		destAddress=destHost.trim()+"/"+destApp.trim()+"/"+destGroup.trim()+"/"+destNode.trim();
		command=(command!=null)?command.trim():null;
		argument=(argument!=null)?argument.trim():null;
		parameter=(parameter!=null)?parameter.trim():null;
		body="";
		if (command!=null) {
			body=body+command;
			if (argument!=null) {
				body=body+' '+argument;
				if (parameter!=null) {
					body=body+' '+parameter;
				}
			}
		}
		raw=sourceAddress+' '+destAddress+' '+msgId.trim()+' '+body.trim();
	}

	//Decodes message fields from the raw text
	public void parseFields() throws BusException {
		int firstspace, secondspace, thirdspace;

		firstspace = raw.indexOf(' ');
		if (firstspace == -1) throw new BusException("Parse error");
		sourceAddress = raw.substring(0, firstspace);
		secondspace = raw.indexOf(' ', firstspace + 1);
		if (secondspace == -1) throw new BusException("Parse error");
		destAddress = raw.substring(firstspace + 1, secondspace);
		thirdspace = raw.indexOf(' ', secondspace + 1);
		if (thirdspace == -1) throw new BusException("Parse error");
		msgId = raw.substring(secondspace + 1, thirdspace);
		body = raw.substring(thirdspace + 1, raw.length());

		//parses message command and arguments
		parseBody(body);

		StringTokenizer strTokenizer = new StringTokenizer(sourceAddress, "/");
		if (strTokenizer.countTokens() != 4) throw new BusException("Parse error");
		sourceHost = strTokenizer.nextToken();
		sourceApp = strTokenizer.nextToken();
		sourceGroup = strTokenizer.nextToken();
		sourceNode = strTokenizer.nextToken();

		strTokenizer = new StringTokenizer(destAddress, "/");

		if (strTokenizer.countTokens() != 4) throw new BusException("Parse error");
		destHost = strTokenizer.nextToken();
		destApp = strTokenizer.nextToken();
		destGroup = strTokenizer.nextToken();
		destNode = strTokenizer.nextToken();
	}

	//Parses coordination command and identification fields from message payload
	public void parseBody(String body) {
		int firstspace;
		int secondspace;
		// The parameter takes everything after the second space, so it may contain spaces. An
		// empty body gives command "" and null argument and parameter, and a double space gives an
		// empty argument.
		firstspace = body.indexOf(' ', 0);
		if (firstspace == -1) {
			this.command = body;
			this.argument = null;
			this.parameter = null;
		} else {
			this.command = body.substring(0, firstspace);
			secondspace = body.indexOf(' ', firstspace + 1);
			if (secondspace == -1) {
				this.argument = body.substring(firstspace + 1, body.length());
				this.parameter = null;
			} else {
				this.argument = body.substring(firstspace + 1, secondspace);
				this.parameter = body.substring(secondspace + 1, body.length());
			}
		}
	}

	//Retrieves a byte serialized version of the Message using UTF8 encoding
	public byte []toBytes() {
		return Utf8Util.toUtf8Bytes(raw);
	}

	public int byteLength() {
		return Utf8Util.utf8Length(raw);
	}

	@Override
	public String toString() {
		// Omits raw, timestamp and replyIndex.
		return ("from=" + sourceAddress + 
				" to=" + destAddress + 
				" msgId=" + msgId + 
				" msg=" + body 
				+ "");
	}
}
