/*
 * Routes chat traffic between the control bus and the user interface. Incoming bus messages and
 * the action timer both reach combine, which handles the chat, moderate, chat_action and member_
 * commands: it shows text in a private window or posts a MediaEvent that reaches listeners on the
 * AWT event thread through postMessage, deliver and dispatchMessage. Outgoing chat, moderation and
 * action states are built as space-separated text and sent either once per addressed item or to
 * the global target. Pending action states live in pendingActions until the timer expires them.
 * Per-member activity, delays and join/leave times feed the value-provider and announcement
 * methods, and reset clears them.
 */
package unnamed;

import java.awt.EventQueue;
import java.text.MessageFormat;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.NoSuchElementException;
import java.util.ResourceBundle;
import java.util.StringTokenizer;
import java.util.Timer;
import java.util.Vector;

import prineto.util.OS;

public class ChatManager implements ChatListener, Combiner, DisplayListener,
			ChatConstants, AudioEventListener2, ExtendedValueProvider {

		private static final String memberKeyPrefix = "member_" + RtpConstants.MEDIA_MSTAR_CONTROL;
		/**
		 * enabledMark and disabledMark are the last word of chat_action messages; sendActionState
		 * writes one into event.name, and combine compares the received word against both.
		 */
		private static final String enabledMark = "!";
		private static final String disabledMark = "#";
        private DatagramSession session;
		private ControlBus chatAgent;
		private ControlBusProxy chatService;
		/**
		 * Shared by all instances and guarded by lock; sendChatCommand creates it on first use and
		 * reuses it afterwards.
		 */
		private static Message commandMessage;
		private static final Object lock = new Object();
		/**
		 * Copy-on-write: addListener and removeListener swap in a modified clone, so
		 * dispatchMessage can walk the Vector it read without locking.
		 */
		private transient Vector listeners;
		private ChannelRegistry registry;
		private String leaveMessage, joinMessage;
		/**
		 * Keyed by the member event type; 0 means the member was announced as joined, any other
		 * value is the time it last left.
		 */
		private KeyedTable joinTimes;
		private Hashtable pendingActions; // pending chat actions, keyed by peer or 'public'
		/**
		 * Non-null after the first sendActionState, so later calls do not schedule another
		 * timeout.
		 */
		private Object timeoutHandle = null;
		/**
		 * Join and leave messages are suppressed until ANNOUNCE_DELAY_MS after construction or the
		 * last reset.
		 */
		private long lastCleanup = System.currentTimeMillis();
		public static final int ANNOUNCE_DELAY_MS = 30000;
		public static final long ACTION_TIMEOUT_MS = 3000L;
		/**
		 * SSRC to time of the last chat post; setOption creates it, combine fills it, and leaves
		 * and reset drop entries.
		 */
		private KeyedTable activity;
		/**
		 * Per-SSRC delay in milliseconds; exists only after getValues, so setValue is ignored
		 * before that.
		 */
		private KeyedTable delays;
		private Timer scheduler; // delays display of incoming chat

		/**
		 * Registers with the channel registry and loads the join/leave format strings once, so a
		 * bundle change needs a new instance.
		 */
		public ChatManager() {

			joinTimes = new KeyedTable();
			chatAgent = new ControlBus(this, "cb", "Chat", hashCode(), "Chat agent");
			registry = ChannelRegistry.getInstance();
			ResourceBundle bnd = Messages.getBundle();

			joinMessage = bnd.getString("memberJoinMessage");
			leaveMessage = bnd.getString("memberLeaveMessage");

			registry.addListener(this, false);
			pendingActions = new Hashtable();
		}

		/**
		 * Also connects the shared proxy, whose connection getNickname reads, and makes getValues
		 * return entries.
		 */
		public void setSession(DatagramSession sess) {

			session = sess;
			chatService = ControlBusProxy.getInstance();
			chatService.setConnection(session);
		}

		/**
		 * Takes either the timer callback, when b is "ChatActionTimeout", or a Message in a; the
		 * return value is null on every path.
		 */
		public Object combine(Object a, Object b) {

			if ("ChatActionTimeout".equals(b)) {
				long now = System.currentTimeMillis();

				for (Enumeration pems = pendingActions.keys(); pems.hasMoreElements(); ) {

					// 'key' is either 'public' or the peer when private
					String key = (String) pems.nextElement();
					StatusEvent e = (StatusEvent) pendingActions.get(key);

					// Example: stored timestamp 10,000 and now 13,500 gives 13,000 < 13,500, so
					// the disabled state is sent; a timestamp zeroed by an incoming chat expires
					// at the next check.
					if (e.timestamp + ACTION_TIMEOUT_MS < now) {

						// With false, the event's key is removed from pendingActions after the
						// disabled mark is sent.
						sendActionState(e, false);
					}
				}
				return null;
			}

			Message msg = (Message) a;
	
			if (msg.command.equals("chat")) {

				try {
					// The first token is the sender and the rest, leading space kept: "alice hi
					// there" gives "alice" and " hi there"; a blank parameter throws
					// NoSuchElementException and the message is dropped.
					String chunk = new StringTokenizer(msg.parameter).nextToken();
					String sender = chunk;

					int nextWordStart = msg.parameter.indexOf(chunk) + chunk.length();
					String content = msg.parameter.substring(nextWordStart);
					String source = null;
					String channelLabel = null;

					int destSSRC;

					// With a reply index, registry names replace the sender token: nickname first,
					// then the short name if the nickname is blank; channelLabel locates the
					// private window.
					if (msg.replyIndex != null) {

						source = ChannelRegistry.lookupNickName(msg.replyIndex, RtpConstants.MEDIA_MSTAR_CONTROL, false);
						if (source == null || source.trim().length() == 0)
							source = ChannelRegistry.lookupShortName(msg.replyIndex, RtpConstants.MEDIA_MSTAR_CONTROL, false);
						if (source != null)
							sender = source;


						channelLabel = ChannelRegistry.lookupChannelName(msg.replyIndex, RtpConstants.MEDIA_MSTAR_CONTROL);
					}

					// 0 when there is no reply index; delays and activity are then not consulted.
					destSSRC = (msg.replyIndex != null) ? msg.replyIndex.intValue() : 0;

					// record time of last chat post from member for setOption()

					if (activity != null && msg.replyIndex != null) {
						long now = System.currentTimeMillis();
						// The message timestamp is truncated to int and stored with the wall-clock
						// time; locking activity matches setOption.
						int mediaSSRC = (int) msg.timestamp;
						RtpSourceTime ts;
						synchronized(activity) {
							ts = (RtpSourceTime) activity.get(destSSRC);
							if (ts == null) {
								ts = new RtpSourceTime();
								activity.put(destSSRC, ts);
							}
							ts.setValues(mediaSSRC, now);
						}
					}
					// Private chats are dropped once the maximum moderation level is 2 or more;
					// public chats always pass.
					boolean prv = msg.argument.equals("private");
					if (!prv || (CorridorFrame.getMaxModerationLevel() < 2)) {
						int delay = 0;

						// Delays apply only after getValues created delays and scheduler; after
						// setValue(ssrc, 1500), a DelayedChatTask runs 1500 ms later.
						if (delays != null && msg.replyIndex != null && delays.containsKey(destSSRC)) {
							delay = ((Integer) delays.get(destSSRC)).intValue();
						}

                        if (delay <= 0 || scheduler == null) {
                            sendMessage(sender, content, prv, channelLabel, msg.sourceHost);

                        } else {
                            DelayedChatTask sendOnCompletion = new DelayedChatTask(this, sender, content, prv, channelLabel, msg.sourceHost); 
                            scheduler.schedule(sendOnCompletion, delay);
                        }                    
                    }

				} catch (NoSuchElementException e) {
				}
	
			} else if (msg.command.equals("moderate")) {
				// The level is the word after the first space, e.g. "x moderate2" gives 2; other
				// words leave -1 and are ignored.
				int pos = msg.parameter.indexOf(' ');
				int level = -1;

				if (pos > 0) {
					String val = msg.parameter.substring(pos + 1);

					if ("moderate2".equals(val)) {
						level = 2;
					} else if ("moderate1".equals(val)) {
						level = 1;
					} else if ("moderate3".equals(val)) {
						level = 3;
					}
				}

				String shortBundleName = DomainUtils.getDomain(getNickname());

				// Applied only when the message's destination equals the domain of our own
				// nickname.
				if (shortBundleName.equals(msg.destHost) && level > 0) {

					CorridorFrame.setModerationLevel(level);
				}

			} else if (msg.command.equals("chat_action")) {
                // Action states are ignored entirely on PocketPC.
                if (OS.isPocketPC()) return null;

                String name;
				String val = null;
				int pos = msg.parameter.indexOf(' ');
                // Stays null, so action MediaEvents carry no sender.
                String sender = null;

				name = ChannelRegistry.lookupChannelName(msg.replyIndex, RtpConstants.MEDIA_MSTAR_CONTROL);

				if (pos > 0)
					val = msg.parameter.substring(pos + 1);

                if (!msg.argument.equals("private") ||
						(CorridorFrame.getMaxModerationLevel() < 2)) {

				    if (msg.argument.equals("private")) {
					    // Private actions only toggle auto-scroll of the peer's window; nothing
					    // happens if that window is not open.
					    PrivateChatFrame frame = ParticipantTile.findWindow(name);

					    if (frame != null) {
						    if (enabledMark.equals(val)) {
							    frame.setAutoScroll(true);
						    } else if (disabledMark.equals(val)) {
							    frame.setAutoScroll(false);
						    }
					    }
				    } else if (!msg.argument.equals("private")) {

					    MediaEvent event2 = null;

					    // Public actions post type 2 for the enabled mark and type 3 for the
					    // disabled mark.
					    if (enabledMark.equals(val)) {

						    event2 = new MediaEvent(this, null, sender, false, msg.sourceHost, name, 2);
					    } else if (disabledMark.equals(val)) {

						    event2 = new MediaEvent(this, null, sender, false, msg.sourceHost, name, 3);

						    // Zeroing the pending public timestamp makes the next enabled
						    // sendActionState resend instead of just refreshing, and lets the
						    // timer expire it at its next check.
						    StatusEvent tmpEvent = (StatusEvent) pendingActions.get("public");

						    if (tmpEvent != null) {
							    tmpEvent.timestamp = 0L; // signal reuse to 'sendActionState'
						    }
					    }

					    postMessage(event2);
                     }
				}
			} else if (msg.command.equals("member_") && msg.parameter != null) {
				// The portal's messages to the room and its notice of removal:
				// "member_ message|killed <ssrc> <text>"
				postMessage(new MediaEvent(this, msg.parameter.substring(msg.parameter.indexOf(' ') + 1)));
			}
			return null;
		}


    	/**
    	 * Called from combine and from DelayedChatTask; a private message with no open window is
    	 * discarded, and on PocketPC private text is posted as a type 0 MediaEvent with prv set.
    	 */
    	public void sendMessage(String sender, String content, boolean prv, String name, String sourceHost) {

			if (prv && !OS.isPocketPC()) {
				PrivateChatFrame frame = ParticipantTile.findWindow(name);
				if (frame != null) {
					frame.showWindow(false);
					frame.receiveMessage(sender, content, false);
				}
		    } else {
				postMessage(new MediaEvent(this, content, sender, prv, sourceHost, name, 0));

				// A posted public message resets the pending public action the same way the
				// disabled action does in combine.
				StatusEvent tmpEvent = (StatusEvent) pendingActions.get("public");
				if (tmpEvent != null) {
					tmpEvent.timestamp = 0L; // signal reuse to 'sendActionState'
				}
			}
        }

        /**
         * Sends event.name as chat text; spaces in the nickname become underscores because the
         * receiver takes the first whitespace token as the sender; flag true sends one private
         * message per item, addressed by its domain.
         */
        public void onUserChanged(StatusEvent event) {

            String nick = getNickname();

	        if (event.flag) {
		        String bundleName = null;
                String dest = null;

		        for (int i = 0; i < event.items.size(); i++) {

			        dest = (String) event.items.elementAt(i);

					bundleName = DomainUtils.getDomain(dest);

					// itemized outbound - one message for each user

					chatAgent.sendMessage("chat private " +
							nick.replace(' ', '_') + ' ' + event.name, bundleName, "Global", "Chat", "*");
			    }
		     } else {

			        chatAgent.sendToGlobalTarget("chat public " +
			        		nick.replace(' ', '_') + ' ' + event.name, "Chat");
			 }
		}

		/**
		 * Uses the same addressing as onUserChanged, with the "moderate" command.
		 */
		public void announceModeration(StatusEvent event) {
			String nick = getNickname();

			if (event.flag) {
				String domain = null;

				// either group (public) or itemized (private)

				for (int i = 0; i < event.items.size(); i++) {

					domain = DomainUtils.getDomain((String) event.items.elementAt(i));

					StringBuffer msg = new StringBuffer();

					msg.append("moderate").append(' ');
					msg.append("private").append(' ');
					msg.append(nick.replace(' ', '_')).append(' ');
					msg.append(event.name);

					chatAgent.sendMessage(msg.toString(), domain, "Global", "Chat", "*");
				}
			} else {
				StringBuffer msg = new StringBuffer();

				msg.append("moderate").append(' ');
				msg.append("public").append(' ');
				msg.append(nick.replace(' ', '_')).append(' ');
				msg.append(event.name);

				chatAgent.sendToGlobalTarget(msg.toString(), "Chat");
			}
		}

		/**
		 * Overwrites event.name with the mark; the same event object is stored for every private
		 * target it enables.
		 */
		public void sendActionState(StatusEvent event, boolean enabled) {

			String nick = getNickname();

			event.name = enabled ? enabledMark : disabledMark;

			if (timeoutHandle == null) {
				TimerService tsvc = TimerService.getInstance();
				timeoutHandle = tsvc.schedule(this, "ChatActionTimeout", (int) ACTION_TIMEOUT_MS);
			}

			if (event.flag) {

				// either group (public) or itemized (private)

                String bundleName;
                String nextTarget = null;

				for (int i = 0; i < event.items.size(); i++) {
					nextTarget = (String) event.items.elementAt(i);
					bundleName = DomainUtils.getDomain(nextTarget);
					StringBuffer buf;

					// An enabled state for a target already pending only refreshes its timestamp,
					// so repeated calls within ACTION_TIMEOUT_MS send nothing new.
					if (enabledMark.equals(event.name) && nextTarget != null && pendingActions.containsKey(nextTarget)) {
						((StatusEvent) pendingActions.get(nextTarget)).timestamp = System.currentTimeMillis();
						continue;
					}

					buf = new StringBuffer();
					buf.append("chat_action").append(' ');
					buf.append("private").append(' ');
					buf.append(nick.replace(' ', '_')).append(' ');
					buf.append(event.name);

					chatAgent.sendMessage(buf.toString(), bundleName, "Global", "Chat", "*");

					if (enabledMark.equals(event.name)) {
						pendingActions.put((String) nextTarget, event);
					} else {
						pendingActions.remove((String) nextTarget);
					}
				}
			} else {

				if (enabledMark.equals(event.name) && pendingActions.containsKey("public")) {

					StatusEvent pendingEvent = (StatusEvent) pendingActions.get("public");

					// A zero timestamp set by incoming chat falls through and resends the public
					// state.
					if (pendingEvent.timestamp != 0L) {
						pendingEvent.timestamp = System.currentTimeMillis();
						return;
					}
				}

				StringBuffer buf = new StringBuffer();

				buf.append("chat_action").append(' ');
				buf.append("public").append(' ');
				buf.append(nick.replace(' ', '_')).append(' ');
				buf.append(event.name);

				chatAgent.sendToGlobalTarget(buf.toString(), "Chat");

				if (enabledMark.equals(event.name)) {
					pendingActions.put("public", event);
				} else {
					pendingActions.remove("public");
				}
			}
		}

	    public synchronized void removeListener(MessageListener pl) {

		    if (listeners != null && listeners.contains(pl)) {
	            Vector tmp = (Vector) listeners.clone();

				tmp.removeElement(pl);
				listeners = tmp;
			}
	    }

    	/**
    	 * The first list has capacity 2; a listener already present is not added again.
    	 */
    	public synchronized void addListener(MessageListener pl) {
			Vector tmp;
	       	tmp = (listeners == null) ? new Vector(2) : (Vector) listeners.clone();

	        if (!tmp.contains(pl)) {
		        tmp.addElement(pl);
				listeners = tmp;
			}
	    }

	    /**
	     * Listeners always run on the AWT event thread, whichever thread posts.
	     */
	    public void postMessage(MediaEvent parm) {

			final ChatManager svc = this;
			final MediaEvent payload = parm;

			EventQueue.invokeLater(
				new Runnable() {

					public void run() {
						ChatManager.deliver(svc, payload);
					}
				}
			);
	     }

	    private void dispatchMessage(MediaEvent parm) {

	        if (listeners != null) {

				// The reference is read once, so a concurrent add or remove does not change this
				// loop.
				Vector tmp = listeners;
				int count = tmp.size(), i = 0;

				while (i < count) {

					MessageListener target = ((MessageListener) tmp.elementAt(i));
					++i;

					target.receiveMessage(parm);
				}
			}
	    }

	    /**
	     * Returns the byte length a public chat with command s would take, using the shared
	     * template; the body is restored, but the command stays s.
	     */
	    public static int sendChatCommand(String s) {

	        int rc = 0;

	        synchronized(lock) {

	            if (commandMessage == null) {

	                StringBuffer buf = new StringBuffer();
	                buf.append("chat").append(' ');
	                buf.append("public").append(' ');
	                buf.append(getNickname().replace(' ', '_')).append(' ');

	                // Fixed fields: between calls only the command and msgId change.
	                commandMessage = new Message(buf.toString(), "*", "Global", "Chat", "*",
	                    "123.123.123.123:1234567890", "1234567890", "Chat", "1234567890", "0");
	            }

	            String savedBody = commandMessage.body;

	            commandMessage.command = s;
	            commandMessage.recompose();

	             rc = commandMessage.byteLength();

	            commandMessage.body = savedBody;

	            try {
	                // msgId goes up by one on each call; a non-numeric id is kept.
	                commandMessage.msgId = String.valueOf(Integer.parseInt(commandMessage.msgId) + 1);
	            } catch (Exception e) {
	                // use previous value
	            }
	        }
	        return rc;
	    }

        /**
         * Order: session nick if not blank, then nameShort if not empty, then the user.name
         * property, then the bundle's defaultNickname; "unknown" in any case also falls through.
         */
        public static String getNickname() {

            String st = null;
            DatagramSession sess = ControlBusProxy.getInstance().getConnection();

            if (sess != null) {
                if ((sess.config.nick != null) && (sess.config.nick.trim().length() > 0)) {
                    st = sess.config.nick;
                } else if ((sess.config.nameShort != null) && (sess.config.nameShort.length() > 0)) {
                    st = sess.config.nameShort;
                }
            }

            st = ((st == null) || st.equalsIgnoreCase("unknown")) ? 
                    System.getProperty("user.name", Messages.getBundle().getString("defaultNickname")) : st;

            return st;
        }

        /**
         * Timer.cancel drops any delayed chats still waiting; getValues recreates scheduler and
         * delays.
         */
        public void reset() {

			if (joinTimes != null) {
				joinTimes.clear();
			}

			if (activity != null) {
				activity.clear();
				activity = null;
			}

			if (scheduler != null) {
				scheduler.cancel();
				scheduler = null;
			}

			if (delays != null) {
				delays.clear();
				delays = null;
			}

			lastCleanup = System.currentTimeMillis();
		}

		/**
		 * Shuts down the bus first, then the proxy and the session if they were set.
		 */
		public void dispose() {
            chatAgent.shutdown();

			if (chatService != null) {
				chatService.close();
            }

			if (session != null) {
				session.close();
			}
        }

		/**
		 * Forwards the URL to the application as "display-chat <url>".
		 */
		public void onDisplayChanged(UrlEvent ev) {

			StringBuffer buf = new StringBuffer(60);

			buf.append("display-chat").append(' ');
			buf.append(ev.url);

			chatAgent.sendToApp(buf.toString());
		}

	/**
	 * joinMessage and leaveMessage receive the member name as argument {0}.
	 */
	private String formatMessage(String format, Object[] items) {

			return (new MessageFormat(format)).format(items);
	    }

	    public String getLabel() {
		    return RtpConstants.MEDIA_MSTAR_CONTROL;
	    }

	// implementation of interface: ExtendedValueProvider

	public boolean hasOption(int ssrc) { 

		// True when the control-channel source's rate exceeds 1.0, the same test getValues uses.
		Integer o = new Integer(ssrc);
		RtpSource src = ChannelRegistry.getSource(o, RtpConstants.MEDIA_MSTAR_CONTROL);

		if (src != null) {

			return (src.bpsRate.getValue() > 1.0);

		} else {

			return false;
		}
	}

	/**
	 * Integer.MIN_VALUE stands for an unknown source.
	 */
	public int getOptionValue(int ssrc) {

			Integer o = new Integer(ssrc);
			RtpSource src = ChannelRegistry.getSource(o, RtpConstants.MEDIA_MSTAR_CONTROL);

			if (src != null) {

				return src.lastRtpFormat;
			}
		
		return Integer.MIN_VALUE;
	}

	/**
	 * Creating activity here starts recording in combine; dest is left unchanged if nothing has
	 * been recorded for ssrc.
	 */
	public void setOption(int ssrc, RtpSourceTime dest) {

		if (activity == null) {
			activity = new KeyedTable();
		}

		synchronized(activity) {
			RtpSourceTime src = (RtpSourceTime) activity.get(ssrc);
			if (src != null) dest.copyFrom(src);
		}
	}

	/**
	 * Lists SSRCs of sources other than our own config with a rate above 1.0; with 5 entries and 3
	 * matches, it returns 3. It also creates scheduler and delays, which enables delayed chat.
	 */
	public int[] getValues() {

		if (session == null) return new int[0];

		if (scheduler == null) scheduler = new Timer();
		if (delays == null) delays = new KeyedTable();

		int[] result = new int[session.getEntryCount()];
		int found = 0;

		for (Enumeration e = session.getEntryEnumeration(); e.hasMoreElements(); ) {
			RtpSource test = (RtpSource) e.nextElement();
			if (test != session.config && test.bpsRate.getValue() > 1.0) {

					result[found] = test.ssrc;
					++found;
			}
		}

		if (found < result.length) {
			int[] compressed = new int[found];

			System.arraycopy(result, 0, compressed, 0, found);
			result = compressed;
		}

		return result;
	}

	/**
	 * The amount is truncated to int milliseconds.
	 */
	public void setValue(int key, long amt) {

		if (delays != null) {
			delays.put(key, new Integer((int) amt));
		}
	}

	// implementation of interface: AudioEventListener2

		/**
		 * Members are announced by their control channel, the "member_mstarcontrol" reports, so a
		 * member is not announced once per medium.
		 */
		public void onEventStarted(MemberEvent ev) {

			if (RtpConstants.MEDIA_MSTAR_CONTROL.equals(ev.getName())) {
				maybeSendJoinMessage(ev);
			}
	    }


	/**
	 * Announces a member never seen or gone more than ACTION_TIMEOUT_MS: left at 10,000 and back
	 * at 12,000 gives 2,000, no message; back at 14,000 gives a message. Storing 0 marks it joined
	 * even when the quiet period suppresses the text.
	 */
	public void maybeSendJoinMessage(MemberEvent ev) {

		int pos = ev.getType();
		ParticipantTable xref = ev.getMember();

		if (xref != null) {

			String nameStr = xref.getName();

			synchronized(joinTimes) {
				if (nameStr != null) {

					Long ts = (Long) joinTimes.get(pos);
					long tsVal = -1;

					if (ts != null) {
						tsVal = ts.longValue();
					}

					long now = System.currentTimeMillis();

					if (ts == null || (tsVal != 0 && (now - tsVal) > ACTION_TIMEOUT_MS)) {

						if (now - lastCleanup > ANNOUNCE_DELAY_MS) {
							postMessage(new MediaEvent(this, formatMessage(joinMessage, new Object[] { nameStr })));
						}
						joinTimes.put(pos, new Long(0));
					}
				}
			}    
		}    
	}

	    public void onEventLeft(MemberEvent ev) {

			if (RtpConstants.MEDIA_MSTAR_CONTROL.equals(ev.getName())) {
				maybeSendLeaveMessage(ev);
			}
	    }

	    /**
	     * A member that timed out has left as well.
	     */
	    public void onEventEnded(MemberEvent ev) {

			onEventLeft(ev);
	    }

    /**
     * The name falls back from name to title to nickname; leaving is announced only for a joined
     * or unknown member outside the quiet period, and the stored leave time lets a quick rejoin
     * skip the join message.
     */
    public void maybeSendLeaveMessage(MemberEvent ev) {

		int pos = ev.getType();
		ParticipantTable xref = ev.getMember();

		if (xref != null) {
			synchronized(joinTimes) {
				String nameStr = xref.getName();

				if (nameStr == null) {
					nameStr = xref.getTitle();
					if (nameStr == null) {
						nameStr = xref.getNickname();
					}
				}

				long nowMs = System.currentTimeMillis();

				if (nameStr != null) {
					Long ts = (Long) joinTimes.get(pos);
					long tsVal = -1;

					if (ts != null) {
						tsVal = ts.longValue(); 
					}

					if (nowMs - lastCleanup > ANNOUNCE_DELAY_MS && (ts == null || tsVal == 0)) {
						// ok to send leave message
						postMessage(new MediaEvent(this, formatMessage(leaveMessage, new Object[] {nameStr})));
					}
				}

				joinTimes.put(pos, new Long(nowMs));
			}
		}

		if (activity != null) {
			// Drops the per-member activity and delay under the same key.
			activity.remove(pos);
		}

		if (delays != null) {
			delays.remove(pos);
		}
    }


   /**
    * These remaining listener callbacks are intentionally empty.
    */
   public void onEventJoined(MemberEvent ev) {}
   public void onAudioStarted(MemberEvent ev) {}
   public void onAudioStopped(MemberEvent ev) {}
   public void onAudioChanged(MemberEvent ev) {}
   public void onEventMuted(MemberEvent ev) {}
   public void onEventUnmuted(MemberEvent ev) {}
   public void onEventFailed(MemberEvent ev) {}
   public void onEventClosed(MemberEvent ev) {}


   /**
    * Lets the anonymous Runnable in postMessage reach the private dispatchMessage.
    */
   public static void deliver(ChatManager svc, MediaEvent payload) {
      svc.dispatchMessage(payload);
   }
}

// eof
