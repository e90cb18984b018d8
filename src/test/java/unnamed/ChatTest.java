package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.awt.event.ActionEvent;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.util.Vector;

import javax.swing.JTextField;
import javax.swing.text.Document;
import javax.swing.text.Element;
import javax.swing.text.StyleConstants;

import org.junit.BeforeClass;
import org.junit.Test;

import prineto.gfx.PrinetoMainFrame;

/**
 * The public chat as ChatMain joins it: a message typed in the chat window goes out on the
 * control session, and a chat message off the control bus is shown with its smiley and link;
 * typing notices, moderation addressed to this host, the length limit the chat window checks
 * before sending, and members joining and leaving announced once the quiet start is over.
 */
public class ChatTest {

    private static ChatMain chat;
    private static ChatFrame frame;
    private static Vector events = new Vector();
    private static long started;

    @BeforeClass
    public static void setUp() {
        PrinetoMainFrame.addPrefTab(Messages.getBundle().getString("chatPrefTitle"));
        started = System.currentTimeMillis();
        chat = new ChatMain(false);
        frame = (ChatFrame) chat.getFrame();
        chat.addChatListener(new MessageListener() {
            public void receiveMessage(MediaEvent e) {
                events.addElement(e);
            }
        });
    }

    /** A message as the control bus hands it to the chat, from the member with SSRC 1234. */
    private static Message message(String body, String destHost) throws Exception {
        byte[] b = ("peer/Chat/Chat/1 " + destHost + "/Global/Chat/* 7 " + body).getBytes("UTF-8");
        return new Message(b, 0, b.length, System.currentTimeMillis(), new Integer(1234));
    }

    private static void deliver(String body, String destHost) throws Exception {
        ChatMain.getController().combine(message(body, destHost), null);
        // Chat events reach the window on the event thread.
        EventQueue.invokeAndWait(new Runnable() {
            public void run() {
            }
        });
    }

    /** A report of the registry about the control source of a member with this name. */
    private static MemberEvent member(String name, int ssrc) {
        RtpSource source = new RtpSource(ssrc);
        source.updateField(2, name);
        ParticipantTable table = new ParticipantTable();
        table.addParticipant(source, RtpConstants.MEDIA_MSTAR_CONTROL, new Integer(ssrc));
        return new MemberEvent(ChannelRegistry.getInstance(), MemberEvent.MEMBER_CHANGED, ssrc,
            RtpConstants.MEDIA_MSTAR_CONTROL, table);
    }

    private static String shown() throws Exception {
        EventQueue.invokeAndWait(new Runnable() {
            public void run() {
            }
        });
        Document doc = frame.chatList.getTextPane().getDocument();
        return doc.getText(0, doc.getLength());
    }

    private static JTextField inputField(Container c) {
        Component[] children = c.getComponents();
        for (int i = 0; i < children.length; i++) {
            if (children[i] instanceof JTextField) {
                return (JTextField) children[i];
            }
            if (children[i] instanceof Container) {
                JTextField f = inputField((Container) children[i]);
                if (f != null) {
                    return f;
                }
            }
        }
        return null;
    }

    private static boolean hasAttribute(Element e, Object name) {
        if (e.getAttributes().getAttribute(name) != null) {
            return true;
        }
        for (int i = 0; i < e.getElementCount(); i++) {
            if (hasAttribute(e.getElement(i), name)) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void publicChatGoesOutAndComesIn() throws Exception {
        DatagramSocket peer = new DatagramSocket(47402);
        peer.setSoTimeout(5000);
        chat.agentJoin("127.0.0.1", 47400, 47402, 1, null, null, "Test", RtpConstants.MEDIA_MSTAR_CONTROL, null);
        chat.agentStart();
        JTextField input = inputField(frame.getContentPane());
        input.setText("hello everybody");
        frame.actionPerformed(new ActionEvent(input, ActionEvent.ACTION_PERFORMED, "SendMessage"));
        String sent = "";
        byte[] buffer = new byte[2048];
        for (int i = 0; i < 20 && sent.indexOf("chat public") == -1; i++) {
            DatagramPacket p = new DatagramPacket(buffer, buffer.length);
            peer.receive(p);
            sent = new String(p.getData(), 0, p.getLength(), "ISO-8859-1");
        }
        peer.close();
        assertTrue(sent, sent.indexOf("chat public " + ChatManager.getNickname().replace(' ', '_') + " hello everybody") != -1);

        deliver("chat public bob hi :) see www.example.org", "*");
        Document doc = frame.chatList.getTextPane().getDocument();
        String text = doc.getText(0, doc.getLength());
        assertTrue(text, text.indexOf("bob") != -1 && text.indexOf("see www.example.org") != -1);
        assertFalse(text, text.indexOf(":)") != -1);
        assertTrue(hasAttribute(doc.getDefaultRootElement(), StyleConstants.IconAttribute));
        assertTrue(hasAttribute(doc.getDefaultRootElement(), "url"));

        frame.actionPerformed(new ActionEvent(frame, ActionEvent.ACTION_PERFORMED, "Edit->ClearMessages"));
        assertEquals(0, doc.getLength());
    }

    @Test
    public void chatWithoutASourceIsShown() throws Exception {
        byte[] b = "peer/Chat/Chat/1 */Global/Chat/* 7 chat public carl from the bus".getBytes("UTF-8");
        ChatMain.getController().combine(new Message(b, 0, b.length, System.currentTimeMillis(), null), null);
        assertTrue(shown(), shown().indexOf("from the bus") != -1);
    }

    @Test
    public void typingNoticesAndModeration() throws Exception {
        events.removeAllElements();
        deliver("chat_action public bob !", "*");
        deliver("chat_action public bob #", "*");
        assertEquals(2, events.size());
        assertEquals(2, ((MediaEvent) events.elementAt(0)).code);
        assertEquals(3, ((MediaEvent) events.elementAt(1)).code);

        // A moderation for another host is not ours; one for ours sets the level.
        CorridorFrame.setModerationLevel(1);
        deliver("moderate private mod moderate2", "elsewhere.example");
        assertEquals(1, CorridorFrame.getMaxModerationLevel());
        deliver("moderate private mod moderate2", DomainUtils.getDomain(ChatManager.getNickname()));
        assertEquals(2, CorridorFrame.getMaxModerationLevel());
        CorridorFrame.setModerationLevel(0);
    }

    @Test
    public void joinsAndLeavesAreAnnouncedAfterTheQuietStart() throws Exception {
        ChatManager manager = ChatMain.getController();
        // Members already there when the chat starts are not announced.
        manager.onEventStarted(member("Zoe", 4321));
        assertFalse(shown(), shown().indexOf("Zoe") != -1);
        long quiet = started + ChatManager.ANNOUNCE_DELAY_MS + 500 - System.currentTimeMillis();
        if (quiet > 0) {
            Thread.sleep(quiet);
        }
        manager.onEventLeft(member("Zoe", 4321));
        assertTrue(shown(), shown().indexOf("Zoe left.") != -1);
        manager.onEventStarted(member("Yan", 4322));
        assertTrue(shown(), shown().indexOf("Yan joined.") != -1);
        // A member timing out has left too.
        manager.onEventEnded(member("Yan", 4322));
        assertTrue(shown(), shown().indexOf("Yan left.") != -1);
    }

    @Test
    public void messagesOverTheControlLimitAreRefused() {
        int limit = BandwidthManager2.getMtu(RtpConstants.MEDIA_MSTAR_CONTROL);
        StringBuffer text = new StringBuffer();
        for (int i = 0; i < limit; i++) {
            text.append('x');
        }
        assertTrue(ChatManager.sendChatCommand("hello") < limit);
        assertTrue(ChatManager.sendChatCommand(text.toString()) >= limit);
    }
}
