/*
 * Builds and routes text messages addressed as host/app/group/node. Outgoing messages get their id
 * from a per-instance counter and are pushed through a Subscriber of a static Dispatcher shared by
 * every instance, so the other subscribed buses receive them. Incoming items enter through
 * combine, which clones or parses them and ranks them against this bus's identity with routeRank.
 * It answers the built-in alive, info-request, get-request and set-request commands from the
 * SnmpRequestTable, and passes everything else to the filter chain or the listener. With
 * groupEnabled, the constructor also opens a multicast DatagramSession and hands it to
 * ControlBusProxy, and shutdown closes both.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;

import javax.swing.JOptionPane;

/*
 * This class implements a multicast/point-to-point control bus.
 */
public class ControlBus implements Combiner {

	/**
	 * routeRank accepts each of these four scope names in destApp as a match for any bus,
	 * alongside "*" and this bus's appId.
	 */
	public final static String APP_SCOPE = "App";
	public final static String HOST_SCOPE = "Host";
	public final static String HOST_COMMON_SCOPE = "HostCommon";
	public final static String GLOBAL_SCOPE = "Global";

	//Multicast address to be used by CB groups
	public final static String MULTICAST_ADDRESS = "224.0.1.166";
	//Multicast network port (UDP) to be used by CB groups
	public final static int MULTICAST_PORT = 7780;
	public final static byte DEFAULT_MODE = 0;

	/**
	 * Pushing to this subscriber does not queue locally: it broadcasts through the shared
	 * dispatcher to every other subscriber.
	 */
	public Subscriber sender;
	public QueueWorker relay;
	/**
	 * Receives every message that combine does not answer and consume itself.
	 */
	public Combiner listener;
	public Object listenerData;
	/**
	 * Used as the group part of this bus's source address and matched against destGroup in
	 * routeRank.
	 */
	public String cbName;
	public String hostId;
	public String localHost;
	public String appId;
	/**
	 * Decimal form of the port number, used as the node part of the source address and matched
	 * against destNode for rank 3.
	 */
	public String port;
	public FilterChain filter;
	public String description;
	/**
	 * Id given to the next message from sendMessage or sendRaw, and incremented only after a
	 * successful push.
	 */
	public int messageCounter = 0;
	/**
	 * Stays null when groupEnabled is false or when opening the session throws.
	 */
	public DatagramSession group = null;
	//Stores all pending (not confirmed) messages by msgId
	public Hashtable pendingMessages;
	//Flags CB group activity  check
	public boolean groupEnabled;
	//Internal connection to embedded group monitor application
	public ControlBusProxy groupMonitor;
	/**
	 * Looked up by combine for info-, get- and set-requests; while null, unicast lookups are
	 * answered with "Variable not found".
	 */
	public SnmpRequestTable variables;
	//When enabled, records every sent message in the pendingMessages table.
	public boolean trackReplies = false;
	/**
	 * Static, so one flag is shared by every instance; in this class only isActive reads it.
	 */
	public static boolean active = true;
	public static ControlBus instance = null;

	public static void setActive(boolean b) {
		active = b;
	}

	public static boolean isActive() {
		return active;
	}

	//Provides access to the local dispatcher (used to broadcast messages locally to logical endpoints)
	private static Dispatcher dispatcher = new Dispatcher(false);

	/**
	 * Delegates with groupEnabled true, so even this no-argument bus joins the default multicast
	 * group, with listener null, port 0 and TTL and mode 0.
	 */
	public ControlBus() {
		this(null, null, "CB-HostCommonOnly", 0, "This is a CB running in HostCommon Only mode.", true, 0, 0, "CB-HostCommon", MULTICAST_ADDRESS, MULTICAST_PORT);
	}

	//CB instantiated to operate in isolated mode
	public ControlBus(Combiner listener, Object clientData, String cbName, int portNr, String description) {
		// Leaves groupEnabled false, so no multicast session is opened and messages travel only
		// through the local dispatcher.
		this(listener, clientData, cbName, portNr, description, false, 0, 0, "CB", MULTICAST_ADDRESS, MULTICAST_PORT);
	}

	public ControlBus(Combiner listener, Object clientData, String cbName, int portNr, String description, boolean groupEnabled, int ttl, int mode, String mcastGroupId, String mcastGroupAddress, int mcastPort) {
		this(listener, clientData, cbName, portNr, description, groupEnabled, ttl, mode, mcastGroupId, mcastGroupAddress, mcastPort, false);
	}

	public ControlBus(Combiner listener, Object clientData, String cbName, int portNr, String description, boolean groupEnabled, int ttl, int mode, String mcastGroupId, String mcastGroupAddress, int mcastPort, boolean hostCommonScope) {

		this.listener = listener;
		this.listenerData = clientData;
		this.cbName = cbName;
		// Stored as text because routeRank compares it with the string destNode; for example,
		// portNr 0 becomes "0".
		this.port = String.valueOf(portNr);
		this.description = description;
		this.groupEnabled = groupEnabled;
		// routeRank also accepts this literal as a destHost that names this bus.
		localHost = "localhost";
		hostId = DomainUtils.getLocalDomain();

		//Configures and initializes group monitor proxy
		groupMonitor = ControlBusProxy.getInstance();

		if (groupEnabled == true) {

			NetControl netControl = NetControl.getInstance();
			Mailbox receiver = new Mailbox();
			Mailbox sender = new Mailbox();

			try {

				// mcastPort is passed as both ports, and mode is cast to a byte, so values outside
				// -128..127 wrap around.
				group = netControl.openSession(receiver, sender,
						mcastGroupAddress,
						mcastPort,
						mcastPort,
						(byte) mode,
						1,
						93,
						RtpConstants.MEDIA_CB,
						true,
						false,
						!hostCommonScope,
						null,
						null);


				group.config.updateField(6, mcastGroupId);

				//Enables non blocking i/o
				group.setBlocking(false);

			} catch (Exception e) {
				// The failure is only logged and construction goes on, so group may still be null
				// when it is handed to the monitor below.
				System.err.println("CB: Group instantiation failed!");
				e.printStackTrace();
			}
			//Informs proxy of group socket
			groupMonitor.setConnection(group);
		}

		// appId is the decimal string of NetControl.instanceId, which routeRank compares with
		// destApp.
		appId = NetControl.instanceId + "";
		// The subscription must exist before the QueueWorker is built, because the worker receives
		// it as an argument.
		sender = dispatcher.subscribe();
		relay = new QueueWorker(this, null, sender);
		// Keys are Integer message ids, matching the counter values that sendMessage and sendRaw
		// record.
		pendingMessages = new Hashtable();
	}

	public void setVariables(SnmpRequestTable variables) {
		this.variables = variables;
	}

	/**
	 * Detaches this bus first so broadcasts stop reaching it, then turns off tracking; entries
	 * already in pendingMessages are kept.
	 */
	public void shutdown() {
		flushSender();
		setTrackReplies(false);
		if (groupEnabled == true) {
			if (group != null) {
				group.close();
			}
			NetControl.shutdown();
			// reset clears the static dispatcher that all instances share, which detaches every
			// bus in the process, not only this one.
			dispatcher.reset();
			dispatcher.setDeliverToSelf(false);
			if (groupMonitor != null) {
				groupMonitor.close();
			}
		}
	}

	//Detaches the sender from the local dispatcher
	public void flushSender() {
		// Afterwards sender.push still broadcasts to the remaining subscribers, but nothing is
		// delivered back to this bus.
		this.sender.unsubscribe();
	}

	/**
	 * Any text that is not a decimal integer, including null, yields null instead of an exception;
	 * "12" looks up id 12.
	 */
	public Message getPendingMessage(String s) {
		int msgId = -1;
		try {
			msgId = (new Integer(s)).intValue();
		} catch (Exception e) {
			return null;
		}
		return getPendingMessage(msgId);
	}

	public Message getPendingMessage(int msgId) {
		// Returns null for ids sent while trackReplies was off; entries are never removed here.
		return (Message) pendingMessages.get(new Integer(msgId));
	}

	public void setTrackReplies(boolean b) {
		this.trackReplies = b;
	}

	public boolean isTrackReplies() {
		return trackReplies;
	}

	public String getHostId() {
		return hostId;
	}

	public String getAppId() {
		return appId;
	}

	public String getCbName() {
		return cbName;
	}

	public String getPort() {
		return port;
	}

	/**
	 * Synchronized so that id assignment, tracking, push and increment happen as one step. Trace:
	 * with the counter at 5, the message gets msgId "5", the counter becomes 6, and "5" is
	 * returned. If constructing the Message throws, the method returns null and the counter is
	 * unchanged.
	 */
	public synchronized String sendMessage(String data, String destHost, String destApp, String destGroup, String destNode) {

		Message msg = null;
		try {
			msg = new Message(data, destHost, destApp, destGroup, destNode, hostId, appId, cbName, port, String.valueOf(messageCounter));
		} catch (Exception e) {
			System.err.println("Error parsing outgoing message!");
			e.printStackTrace(System.err);
			return null;
		}

		if (trackReplies) {
			pendingMessages.put(new Integer(messageCounter), msg);
		}
		sender.push(msg);
		messageCounter++;
		return ((messageCounter - 1) + "");
	}

	/**
	 * The text is built as "<source> <dest> <id> <data>" and then parsed, so destAddress must have
	 * four slash-separated parts and no spaces. With hostId "h", appId "7", cbName "CB", port "0",
	 * destAddress "a/b/c/d", counter 3 and data "OK 9 x", the raw text is "h/7/CB/0 a/b/c/d 3 OK 9
	 * x". If parsing fails, the method returns null without using an id.
	 */
	public synchronized String sendRaw(String data, String destAddress) {
		Message msg = null;
		String rawMsg = hostId + "/" + appId + "/" + cbName + "/" + port + " " + destAddress + " " + String.valueOf(messageCounter) + " " + data;
		try {
			msg = new Message(rawMsg);
		} catch (Exception e) {
			System.err.println("Error parsing outgoing message!");
			e.printStackTrace(System.err);
			return null;
		}

		if (trackReplies) {
			pendingMessages.put(new Integer(messageCounter), msg);
		}
		sender.push(msg);
		messageCounter++;
		return ((messageCounter - 1) + "");
	}

	/**
	 * Skips id assignment and tracking; the item is broadcast exactly as given, and combine
	 * accepts either a String or a Message.
	 */
	public void post(String aMessage) {
		sender.push(aMessage);
	}

	public void post(Message aMessage) {
		sender.push(aMessage);
	}

	/**
	 * App and Host scopes address this bus's own host, and Global scopes use "*" for any host. The
	 * Target variants put appName in the group field.
	 */
	public String sendToApp(String message) {
		return sendMessage(message, hostId, APP_SCOPE, "*", "*");
	}

	public String sendToHost(String message) {
		return sendMessage(message, hostId, HOST_SCOPE, "*", "*");
	}

	public String sendToGlobal(String message) {
		return sendMessage(message, "*", GLOBAL_SCOPE, "*", "*");
	}

	public String sendToAppTarget(String message, String appName) {
		return sendMessage(message, hostId, APP_SCOPE, appName, "*");
	}

	public String sendToHostTarget(String message, String appName) {
		return sendMessage(message, hostId, HOST_SCOPE, appName, "*");
	}

	public String sendToGlobalTarget(String message, String appName) {
		return sendMessage(message, "*", GLOBAL_SCOPE, appName, "*");
	}

	/**
	 * Own host, group cbName and any node.
	 */
	public String appAddress() {
		return hostId + "/" + APP_SCOPE + "/" + cbName + "/" + "*";
	}

	public String globalAddress() {
		return hostId + "/" + GLOBAL_SCOPE + "/" + cbName + "/" + "*";
	}

	public FilterChain getFilter() {
		return this.filter;
	}

	public void setFilter(FilterChain aFilter) {
		this.filter = aFilter;
	}

	public int routeRank(Message msg) {
		if ((msg.destHost.equals("*") || msg.destHost.equalsIgnoreCase(hostId) || msg.destHost.equalsIgnoreCase(localHost)) &&
				(msg.destApp.equals("*") || msg.destApp.equalsIgnoreCase(appId) || msg.destApp.equalsIgnoreCase(APP_SCOPE) || msg.destApp.equalsIgnoreCase(HOST_SCOPE) || msg.destApp.equalsIgnoreCase(HOST_COMMON_SCOPE) || msg.destApp.equalsIgnoreCase(GLOBAL_SCOPE))) {
			if (msg.destNode.equals("*") && msg.destGroup.equals("*")) {
				return 1;
			} else {
				if (msg.destGroup.equalsIgnoreCase(cbName)) {
					if (msg.destNode.equals("*")) {
						return 2;
					} else if (msg.destNode.equalsIgnoreCase(port)) {
						return 3;
					}
				}
			}
		}
		return 0;
	}

	/**
	 * Replies with "OK <id> <text>" to the sender's four-part address. When the request was not
	 * addressed to this exact node (rank below 3), the reply is handed to a new ProxyTask.
	 * Otherwise it goes through sendRaw, so it gets a fresh id and may be tracked.
	 */
	public void replyOk(Message msg, String message) {
		String data = "OK " + msg.msgId + " " + message;
		String dest = msg.sourceHost + "/" + msg.sourceApp + "/" + msg.sourceGroup + "/" + msg.sourceNode;
		if (routeRank(msg) < 3) {
			new ProxyTask(this, dest, data);
		} else
			sendRaw(data, dest);
	}

	/**
	 * An empty text still leaves the trailing separator, giving for example "OK 12 ".
	 */
	public void acknowledge(Message msg) {
		replyOk(msg, "");
	}

	/**
	 * Same routing as replyOk, with the word CANCEL.
	 */
	public void replyCancel(Message msg, String message) {
		String data = "CANCEL " + msg.msgId + " " + message;
		String dest = msg.sourceHost + "/" + msg.sourceApp + "/" + msg.sourceGroup + "/" + msg.sourceNode;
		if (routeRank(msg) < 3) {
			new ProxyTask(this, dest, data);
		} else
			sendRaw(data, dest);
	}

	public void cancelReply(Message msg) {
		replyCancel(msg, "");
	}

	/**
	 * Payload form is "info-reply <id> <text>", routed like replyOk.
	 */
	public void replyInfo(Message msg, String message) {
		String dest = msg.sourceHost + "/" + msg.sourceApp + "/" + msg.sourceGroup + "/" + msg.sourceNode;
		String data = "info-reply " + msg.msgId + " " + message;
		if (this.routeRank(msg) < 3) {
			new ProxyTask(this, dest, data);
		} else
			sendRaw(data, dest);
	}

	/**
	 * The order here differs from the other replies: the text comes before the id, as in "ERROR
	 * <text> <id>".
	 */
	public void replyError(String message, Message msg) {
		String dest = msg.sourceHost + "/" + msg.sourceApp + "/" + msg.sourceGroup + "/" + msg.sourceNode;
		String data = "ERROR " + message + " " + msg.msgId;
		if (routeRank(msg) < 3) {
			new ProxyTask(this, dest, data);
		} else
			sendRaw(data, dest);
	}

	public Object combine(Object item, Object clientData) {

		Message msg;
		if (item instanceof Message) {
			// The dispatcher pushes the same object to every subscriber, so this bus works on a
			// shallow copy and does not share field changes with the others.
			msg = (Message) ((Message) item).clone();
		} else {
			try {
				// A non-Message, non-String item fails the cast, and the exception is caught like
				// a parse failure, so the item is dropped.
				msg = new Message((String)item);
			} catch(Exception e) {
				return null;
			}
		}
		try {
			// Only messages addressed to this bus are checked for built-in commands; rank 0
			// messages go straight to the filter or listener.
			if (routeRank(msg) > 0) {

				if (msg.command.equalsIgnoreCase("alive")) {
					replyOk(msg, "alive");
					return null;
				} else if (msg.command.equalsIgnoreCase("internal_show_dialog")) {
					try {
						int type = (new Integer(msg.argument)).intValue();
						//Message title and text have their length prepended
						String title = NetUtil.decodeLengthPrefix(msg.parameter);
						String text = NetUtil.decodeLengthPrefix(NetUtil.skipLengthPrefix(msg.parameter));
						System.err.println("Received internal_show_dialog, title=\"" + title + "\" msg=\"" + text + "\" type=" + type);
						JOptionPane.showMessageDialog(null, text, title, type);
					} catch (Exception e) {
						System.err.println("Received invalid internal_show_dialog message: " + msg.body);
					}
				}

				// The argument chooses the query: values, describe, numargs or variables. Lookups
				// decode the length-prefixed name in the parameter.
				if (msg.command.equalsIgnoreCase("info-request")) {
					//Determines type of information requested
					if (msg.argument.equalsIgnoreCase("values")) {
						if (variables != null) {
							//Misstyped requests would eventually cause an exception and be discarded automatically
							PropertyBinding pb;
							//Attemps to locate variable
							if ((pb = variables.lookup(NetUtil.decodeLengthPrefix(msg.parameter))) != null) {
								//Responds directly
								replyInfo(msg, NetUtil.lengthPrefix(pb.getValue()));
								return null;
							} else {
								//Doesn't respond if variable name not found
								//but reports error if target address was unicast
								if (routeRank(msg) == 3) {
									replyError(NetUtil.lengthPrefix("Variable not found"), msg);
								}
							}
						} else {
							if (routeRank(msg) == 3) {
								replyError(NetUtil.lengthPrefix("Variable not found"), msg);
							}
						}
					} else if (msg.argument.equalsIgnoreCase("describe")) {
						// With no parameter, the reply is this bus's own description.
						if (msg.parameter == null) {
							replyInfo(msg, NetUtil.lengthPrefix(description));
							return null;
						} else {
							if (variables != null) {
								//Misstyped requests would eventually cause an exception and be discarded automatically
								PropertyBinding pb;
								//Attemps to locate variable
								if ((pb = variables.lookup(NetUtil.decodeLengthPrefix(msg.parameter))) != null) {
									//Responds directly
									replyInfo(msg, NetUtil.lengthPrefix(pb.getOwnerName()));
									return null;
								} else {
									//Doesn't respond if variable name not found
									//but reports error if target address was unicast
									if (routeRank(msg) == 3) {
										replyError(NetUtil.lengthPrefix("Variable not found"), msg);
									}
								}
							} else {
								if (routeRank(msg) == 3) {
									replyError(NetUtil.lengthPrefix("Variable not found"), msg);
								}
							}
						}
					} else if (msg.argument.equalsIgnoreCase("numargs")) {
						// getIndex is also the number of values that set-request decodes.
						if (variables != null) {
							//Misstyped requests would eventually cause an exception and be discarded automatically
							PropertyBinding pb;
							//Attemps to locate variable
							if ((pb = variables.lookup(NetUtil.decodeLengthPrefix(msg.parameter))) != null) {
								//Responds directly
								replyInfo(msg, NetUtil.lengthPrefix(pb.getIndex() + ""));
								return null;
							} else {
								//Doesn't respond if variable name not found
								//but reports error if target address was unicast
								if (routeRank(msg) == 3) {
									replyError(NetUtil.lengthPrefix("Variable not found"), msg);
								}
							}
						} else {
							if (routeRank(msg) == 3) {
								replyError(NetUtil.lengthPrefix("Variable not found"), msg);
							}
						}
					} else if (msg.argument.equalsIgnoreCase("variables")) {
						// Each binding is serialized and length-prefixed, then the whole
						// concatenation is prefixed again; with no table the payload is an empty
						// string, still prefixed.
						if (msg.parameter == null || NetUtil.decodeLengthPrefix(msg.parameter).equalsIgnoreCase("all")) {
							StringBuffer strBuffer = new StringBuffer();
							if (variables != null) {
								Enumeration enumeration = variables.elements();
								while (enumeration.hasMoreElements()) {
									strBuffer.append(NetUtil.lengthPrefix(((PropertyBinding) enumeration.nextElement()).serialize()));
								}
							}
							replyInfo(msg, NetUtil.lengthPrefix(strBuffer.toString()));
							return null;
						} else {
							if (variables != null) {
								//Misstyped requests would eventually cause an exception and be discarded automatically
								PropertyBinding pb = variables.lookup(NetUtil.decodeLengthPrefix(msg.parameter));
								//Responds directly
								replyInfo(msg, pb.serialize());
							} else {
								// With no table, an empty info-reply is sent.
								replyInfo(msg, "");
							}
							return null;
						}
					}

				} else if (msg.command.equalsIgnoreCase("get-request")) {
					// The request is always consumed. A reply is sent only when the variable
					// exists, has a getter, and the getter returns non-null text.
					if (variables != null) {
						//Misstyped requests would eventually cause an exception and be discarded automatically
						PropertyBinding pb;
						//Attemps to locate variable
						if (((pb = variables.lookup(NetUtil.decodeLengthPrefix(msg.argument))) != null) && (pb.getGetter() != null)) {
							try {
								String resultPayload = pb.invokeGetter(msg);
								if (resultPayload != null) {
									replyInfo(msg, NetUtil.lengthPrefix(resultPayload));
								}
							} catch (Exception e) {
								System.err.println("CB: Something went wrong in get-request");
								e.printStackTrace();
							}
						}
					}
					return null;
				} else if (msg.command.equalsIgnoreCase("set-request") && msg.argument != null) {
					// A set-request without an argument does not enter this branch and reaches the
					// listener instead.
					if (variables != null) {
						//Misstyped requests would eventually cause an exception and be discarded automatically
						PropertyBinding pb;
						//Attemps to locate variable
						if (((pb = variables.lookup(NetUtil.decodeLengthPrefix(msg.argument))) != null) && (pb.getSetter() != null)) {
							// The parameter holds getIndex() values, each written as
							// "<len>H<chars>". Trace with getIndex() 2 and parameter "3Habc2Hxy":
							// the first H is at index 1 and the length is 3, giving "abc"; the
							// rest, "2Hxy", gives "xy". Malformed input throws outside the inner
							// try, and the outer handler drops the message.
							String[] newValues = new String[pb.getIndex()];
							int tmpLength, nextTokenStart = 0;
							String remainingTokens = msg.parameter;
							//Decodes values
							for (int j = 0; j < pb.getIndex(); j++) {
								nextTokenStart = remainingTokens.indexOf("H");
								tmpLength = (new Integer(remainingTokens.substring(0, nextTokenStart))).intValue();
								newValues[j] = remainingTokens.substring(nextTokenStart + 1, nextTokenStart + tmpLength + 1);
								remainingTokens = remainingTokens.substring(nextTokenStart + tmpLength + 1);
							}
							try {
								// No reply is sent for a set-request, whether or not it succeeds.
								pb.invokeSetter(msg, newValues);
							} catch (Exception e) {
								System.err.println("CB: Something went wrong in set-request");
								e.printStackTrace();
							}
						}
					}
					return null;
				}
			}
		} catch (Exception e) {
			// Any exception during built-in handling drops the message, and it is not passed on to
			// the listener.
			e.printStackTrace();
			System.err.println(msg);
			return null;
		}
		if (listener == null) return null;
		try {
			if (filter != null) {
				// The filter also receives the route rank, so it can treat broadcast and unicast
				// messages differently.
				filter.dispatch(msg, listener, routeRank(msg));
			} else {
				listener.combine(msg, listenerData);
			}
		} catch (Exception e) {
			System.err.println("CB: Something went wrong in client callback");
			e.printStackTrace();
		}
		// Results go out through replies and callbacks only, so combine returns null on every
		// path.
		return null;
	}

	public DatagramSession getGroup() {
		return group;
	}

	/**
	 * Replaces both the callback and its data, and takes effect for the next message combine
	 * handles.
	 */
	public void setListener(Combiner listener, Object clientData) {
		this.listener = listener;
		this.listenerData = clientData;
	}
}
