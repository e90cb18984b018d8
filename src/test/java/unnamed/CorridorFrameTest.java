package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.EventQueue;
import java.awt.Window;

import javax.swing.JPopupMenu;
import javax.swing.JTabbedPane;
import javax.swing.text.Document;

import org.junit.BeforeClass;
import org.junit.Test;

import prineto.agent.audio.event.AudioEvent;
import prineto.app.basic.BasicFrame;
import prineto.gfx.PrinetoMainFrame;

/**
 * The participants window: a tile per member from the registry's member events, received video
 * in the sender's tile, the tile menu (mute, information), private chat with a member, the
 * talkers the audio connection reports (video follows audio, private audio), the moderation
 * level, and the Participants and Private preference tabs it creates.
 */
public class CorridorFrameTest {

    private static CorridorFrame corridor;

    @BeforeClass
    public static void setUp() {
        java.util.ResourceBundle b = Messages.getBundle();
        PrinetoMainFrame.addPrefTab(b.getString("participantsPrefTitle"));
        PrinetoMainFrame.addPrefTab(b.getString("privatePrefTitle"));
        PrinetoMainFrame.addPrefTab(b.getString("chatPrefTitle"));
        new ChatMain(false);
        // The main window that private media report to, as the start builds it.
        new BasicFrame("Video", "Chat", "Whiteboard", "Participants", "Viewer");
        corridor = new CorridorFrame();
        PrinetoMainFrame.addFrame(corridor.getVideoFrame(), VideoFrame.toolImage, "Video", null, 'V');
        corridor.setVisible(true);
    }

    /** A report of the registry about the control source of a member. */
    private static MemberEvent member(String cname, int ssrc) {
        return member(cname, ssrc, RtpConstants.MEDIA_MSTAR_CONTROL);
    }

    private static MemberEvent member(String cname, int ssrc, String media) {
        ParticipantTable table = new ParticipantTable();
        table.name = cname;
        return new MemberEvent(ChannelRegistry.getInstance(), MemberEvent.MEMBER_CHANGED, ssrc,
            media, table);
    }

    /** A report of the audio connection about the talker with this audio source. */
    private static AudioEvent talker(int type, int ssrc) {
        AudioEvent event = new AudioEvent(corridor, type);
        event.setAttribute(AudioEvent.SOURCE_ID, new Integer(ssrc));
        return event;
    }

    private static void flush() throws Exception {
        EventQueue.invokeAndWait(new Runnable() {
            public void run() {
            }
        });
    }

    @Test
    public void tilesComeAndGoWithMembers() throws Exception {
        corridor.onEventJoined(member("", 20));
        corridor.onEventJoined(member("carol@10.0.0.3", 21));
        corridor.onEventStarted(member("carol@10.0.0.3", 21));
        ParticipantTile tile = CorridorFrame.findParticipant("carol@10.0.0.3");
        assertNotNull(tile);
        assertNull(CorridorFrame.findParticipant(""));

        corridor.onEventEnded(member("carol@10.0.0.3", 21));
        assertNull(CorridorFrame.findParticipant("carol@10.0.0.3"));
    }

    @Test
    public void tileMenuMutesAndShowsInformation() throws Exception {
        corridor.onEventJoined(member("dave@10.0.0.4", 31));
        ParticipantTile tile = CorridorFrame.findParticipant("dave@10.0.0.4");
        flush();
        tile.addMenuItems(new JPopupMenu());
        tile.muteVideoItem.doClick();
        assertTrue(tile.isVideoMuted());
        tile.unmuteVideoItem.doClick();
        assertFalse(tile.isVideoMuted());

        tile.infoItem.doClick();
        MemberInfoFrame info = null;
        Window[] windows = Window.getWindows();
        for (int i = 0; i < windows.length; i++) {
            if (windows[i] instanceof MemberInfoFrame && windows[i].isShowing()) {
                info = (MemberInfoFrame) windows[i];
            }
        }
        assertNotNull(info);
        // the general tab and one statistics tab for each medium
        assertEquals(7, ((JTabbedPane) info.getContentPane().getComponent(0)).getTabCount());
        tile.infoItem.doClick();
        assertFalse(info.isShowing());
    }

    @Test
    public void privateChatWithAMemberAndModeration() throws Exception {
        corridor.onEventJoined(member("erin@10.0.0.5", 41));
        ChatMain.getController().sendMessage("erin", "psst", true, "erin@10.0.0.5", "10.0.0.5");
        PrivateChatFrame window = ParticipantTile.findWindow("erin@10.0.0.5");
        assertNotNull(window);
        Document doc = window.getMessageArea().getTextPane().getDocument();
        assertTrue(doc.getText(0, doc.getLength()).indexOf("psst") != -1);

        // From attendee on, private chat is closed and no longer opens.
        CorridorFrame.setModerationLevel(2);
        ParticipantTile tile = CorridorFrame.findParticipant("erin@10.0.0.5");
        tile.addMenuItems(new JPopupMenu());
        assertFalse(tile.openPrivateItem.isEnabled());
        CorridorFrame.setModerationLevel(0);
        assertTrue(tile.openPrivateItem.isEnabled());
    }

    @Test
    public void privateAudioFromAMemberBringsUpThePrivateChat() throws Exception {
        corridor.onEventJoined(member("gina@10.0.0.7", 61));
        corridor.onEventJoined(member("gina@10.0.0.7", 62, RtpConstants.MEDIA_AUDIO));
        assertNull(ParticipantTile.sessions.get("gina@10.0.0.7"));
        corridor.handleEvent(talker(65540, 62));
        assertNotNull(ParticipantTile.sessions.get("gina@10.0.0.7"));
    }

    @Test
    public void receivedVideoIsShownInTheSendersTile() throws Exception {
        // A second video session on loopback takes the camera video that the video agent sends
        // and hands it to the participants window as the video agent's own queue does.
        DatagramSession peer = NetControl.getInstance().openSession(new Mailbox(), new Mailbox(),
            "127.0.0.1", 41210, 41212, 1, null, 0, 31, RtpConstants.MEDIA_VIDEO,
            false, false, true, null, null, null);
        new QueueWorker(new Combiner() {
            public Object combine(Object packet, Object key) {
                corridor.receivePacket((RtpPacket) packet);
                return null;
            }
        }, "videoQueue", peer.eventSink);
        VideoManager video = VideoManager.getInstance();
        video.setVideoListener(corridor);
        video.agentJoin("127.0.0.1", 41212, 41210, 1, null, null, null, RtpConstants.MEDIA_VIDEO, "H261");
        video.setAgentMode(0);
        video.setVideoEnabled(true);
        // The member's audio is reported before its tile comes with its video and control channel.
        MemberEvent audio = member(ChannelRegistry.getLocalName(), 71, RtpConstants.MEDIA_AUDIO);
        audio.getMember().audioSsrc = new Integer(71);
        corridor.onEventJoined(audio);
        video.agentStart();
        try {
            ParticipantTile tile = null;
            for (int i = 0; i < 200 && (tile == null || !tile.getContainer().active); i++) {
                Thread.sleep(50);
                tile = CorridorFrame.findParticipant(ChannelRegistry.getLocalName());
            }
            assertNotNull(tile);
            assertTrue(tile.hasMedia());
            assertTrue(tile.getContainer().isAncestorOf(tile.getMediaComponent()));
            // Video follows audio: the member the audio connection reports as the loudest talker
            // is shown in the video window, unless video follows audio is off.
            corridor.onEventJoined(new MemberEvent(ChannelRegistry.getInstance(), MemberEvent.MEMBER_CHANGED, 71,
                RtpConstants.MEDIA_MSTAR_CONTROL, audio.getMember()));
            corridor.setVideoFollowsAudio(false);
            corridor.handleEvent(talker(65537, 71));
            assertNull(corridor.getVideoFrame().renderer);
            corridor.setVideoFollowsAudio(true);
            corridor.handleEvent(talker(65537, 71));
            assertNotNull(corridor.getVideoFrame().renderer);
        } finally {
            video.agentStop();
            peer.close();
        }
    }

    @Test
    public void preferenceTabsReachTheTiles() throws Exception {
        PreferencesDialog prefs = PreferencesDialog.getInstance();
        assertNotNull(prefs.getPrivatePanel());
        CorridorSettings settings = prefs.getParticipantsPanel();
        assertNotNull(settings);
        corridor.onEventJoined(member("fred@10.0.0.6", 51));
        ParticipantTile tile = CorridorFrame.findParticipant("fred@10.0.0.6");
        settings.setShowNetMeters(false, false);
        assertFalse(tile.rightMeter.getParent().isVisible());
        settings.setShowNetMeters(true, false);
        assertTrue(tile.rightMeter.getParent().isVisible());
    }
}
