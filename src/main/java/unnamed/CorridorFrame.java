package unnamed;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Image;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.ResourceBundle;
import java.util.Vector;

import javax.swing.JPopupMenu;

import prineto.agent.audio.event.AudioEvent;
import prineto.agent.audio.event.AudioEventListener;
import prineto.comp.video.render.PrinetoRenderer;
import prineto.gfx.PrinetoMainFrame;

/**
 * The participants window ("corridor"): one ParticipantTile per member of the session, laid out
 * as a wrapping grid in a scroll area. Members come and go through the channel registry's member
 * events, and received video packets are routed to the tile of their sender. The corridor also
 * owns the main video window, which shows the selected member, and the Participants and Private
 * preference tabs.
 */
public class CorridorFrame extends PrinetoMainFrame
        implements ChatWindowControl, ExtendedValueProvider, MouseListener, AudioEventListener2, PrefsChangeListener,
        AudioEventListener {

    private static final String toolImagePath = "prineto/img/participants_tool.jbm";

    public static Image toolImage;

    /**
     * Tiles keyed by member channel name. There is one corridor per program, so the table is
     * static and findParticipant can be reached from the tiles and the chat. Tiles call back into
     * the corridor while holding their own lock, so the corridor takes no lock around tile calls.
     */
    private static Hashtable participants = new Hashtable();

    /**
     * The local moderation level: 0 moderator, 1 presenter, 2 attendee, 3 listener. From 2 on,
     * private media is off.
     */
    private static int moderationLevel = 0;

    static {
        try {
            toolImage = ImageLoader.getResourceImage(toolImagePath);
        } catch (Exception e) {
            System.out.println("Error loading image: " + e.toString());
        }
    }

    /**
     * Spread in milliseconds of the first frame time of a new tile.
     */
    public int totalBandwidth = 0;

    private VideoFrame videoFrame;
    private CorridorSettingsPanel settings;
    private ScrollArea scrollArea;
    private WrapLayoutPanel tilePanel;

    private ParticipantTile selectedTile;
    private PrinetoRenderer selectedRenderer;
    private boolean suppressUpdates = false;
    private boolean videoFollowsAudio = true;
    private boolean lipsync = true;
    private boolean frameLimit = true;

    public CorridorFrame() {
        super(Messages.getBundle().getString("participantsToolName"));
        ResourceBundle bundle = Messages.getBundle();

        // The preference tabs of the corridor and of private media; PreferencesDialog finds them
        // by these titles.
        settings = new CorridorSettingsPanel();
        PrinetoMainFrame.addPrefPanel(bundle.getString("participantsPrefTitle"), settings);
        settings.addPrefsListener(this);
        PrinetoMainFrame.addPrefPanel(bundle.getString("privatePrefTitle"), new PrivateMediaPrefsPanel());

        videoFrame = new VideoFrame();

        scrollArea = new ScrollArea();
        tilePanel = new WrapLayoutPanel();
        tilePanel.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));
        tilePanel.setHost(scrollArea);
        scrollArea.add(tilePanel);
        getContentPane().add(scrollArea, BorderLayout.CENTER);
        pack();
        // Room for a row of tiles when the window is opened on its own.
        setSize(400, 200);

        ChannelRegistry.getInstance().addListener(this, false);
    }

    public VideoFrame getVideoFrame() {
        return videoFrame;
    }

    /**
     * The video size of one tile, from the Participants preferences.
     */
    public Dimension getFrameSize() {
        return settings.getVideoSize();
    }

    /**
     * The smallest size a split pane or the window may give the tile area.
     */
    public void setScrollSize(int width, int height) {
        scrollArea.setFixedMinimumSize(new Dimension(width, height));
    }

    // -- Members

    public static ParticipantTile findParticipant(String name) {
        if (name == null) {
            return null;
        }
        return (ParticipantTile) participants.get(name);
    }

    /**
     * The names of the members in the corridor (KickUserDialog lists them).
     */
    public static Enumeration getParticipantNames() {
        return participants.keys();
    }

    public static int getMaxModerationLevel() {
        return moderationLevel;
    }

    /**
     * Applies a new local moderation level to every tile. In a moderated session the level is also
     * put in the TOOL item of our control source ("/mod" and the level), from which the other
     * members' tiles take our role; unmoderated sessions pass 0 and advertise nothing. A role set
     * while in a moderated session reaches the agents and the main windows as the join's level
     * does; the join's own call finds its level already applied.
     */
    public static void setModerationLevel(int level) {
        if (moderatorRole >= 0 && level != moderatorRole) {
            applyModerationRole(level);
            for (Enumeration e = SessionLauncher.getInstance().getAgents(); e.hasMoreElements(); ) {
                ((AudioAgentControl) e.nextElement()).applyModerations(level);
            }
        }
        moderationLevel = level;
        DatagramSession control = ControlBusProxy.getInstance().getConnection();
        if (control != null && (PrinetoMainFrame.isModerator() || level > 0)) {
            control.config.moderatorRole = level;
            control.config.updateField(6, control.config.tool, null);
        }
        for (Enumeration e = participants.elements(); e.hasMoreElements(); ) {
            ((ParticipantTile) e.nextElement()).setModerationLevel(level);
        }
    }

    /**
     * Returns the tile of the member, adding a new one at the end of the corridor.
     */
    private ParticipantTile addParticipant(String name) {
        ParticipantTile tile;
        synchronized (participants) {
            tile = findParticipant(name);
            if (tile != null) {
                return tile;
            }
            tile = new ParticipantTile(this, name, false, settings.isShowNetMeters());
            participants.put(name, tile);
        }
        tilePanel.add(tile.getContainer());
        layoutTiles();
        return tile;
    }

    public void removeParticipant(ParticipantTile tile) {
        if (participants.get(tile.name) == tile) {
            participants.remove(tile.name);
        }
        if (tile == selectedTile) {
            selectMember(0);
        }
        tile.dispose();
        tilePanel.remove(tile.getContainer());
        layoutTiles();
    }

    /**
     * Takes the tile's video out: its container is rebuilt without the video, in the same place.
     */
    public void detachParticipant(ParticipantTile tile) {
        Component old = tile.getContainer();
        int index = indexOf(old);
        tile.rebuildContainer(false);
        replace(old, tile.getContainer(), index);
    }

    /**
     * Puts the tile's decoded video in its container and moves it behind the other tiles showing
     * video, ahead of those without.
     */
    public void reorderParticipant(ParticipantTile tile) {
        Component old = tile.getContainer();
        int index = 0;
        Component[] c = tilePanel.getComponents();
        for (int i = 0; i < c.length; i++) {
            if (c[i] != old && ((PaddedPanel) c[i]).active) {
                index++;
            }
        }
        tilePanel.remove(old);
        tile.rebuildContainer(true);
        tile.setVideoEnabled(frameLimit);
        tile.setVideoLevel(settings.getFrameRateMode());
        // a tile that starts showing video later than setVideoShowing draws it too
        tile.setPlaybackActive(true);
        replace(null, tile.getContainer(), index);
    }

    private int indexOf(Component c) {
        Component[] all = tilePanel.getComponents();
        for (int i = 0; i < all.length; i++) {
            if (all[i] == c) {
                return i;
            }
        }
        return -1;
    }

    private void replace(Component old, Component c, int index) {
        if (old != null) {
            tilePanel.remove(old);
        }
        if (index < 0 || index > tilePanel.getComponentCount()) {
            index = tilePanel.getComponentCount();
        }
        tilePanel.add(c, index);
        layoutTiles();
    }

    private void layoutTiles() {
        tilePanel.revalidate();
        scrollArea.validate();
        tilePanel.repaint();
    }

    // -- Video

    /**
     * Routes a received video packet to the tile of the member that sent it.
     */
    public void receivePacket(RtpPacket packet) {
        String name = ChannelRegistry.lookupChannelName(new Integer(packet.ssrc), RtpConstants.MEDIA_VIDEO);
        if (name != null && name.length() > 0) {
            addParticipant(name).handlePacket(packet, false);
        }
    }

    /**
     * Shows the member whose video has this id in the video window; 0 or an unknown id clears it.
     */
    public synchronized void selectMember(int mediaId) {
        ParticipantTile tile = null;
        for (Enumeration e = participants.elements(); e.hasMoreElements(); ) {
            ParticipantTile t = (ParticipantTile) e.nextElement();
            if (t.getMediaId() != null && t.getMediaId().intValue() == mediaId) {
                tile = t;
            }
        }
        if (tile == selectedTile && selectedRenderer != null) {
            return;
        }
        if (selectedTile != null && selectedRenderer != null) {
            selectedTile.detachRenderer(selectedRenderer);
            selectedRenderer.close();
        }
        selectedTile = tile;
        selectedRenderer = null;
        if (tile != null && !tile.isVideoMuted()) {
            selectedRenderer = tile.createRenderer(new Dimension(VideoFrame.NORMAL_WIDTH, VideoFrame.NORMAL_HEIGHT), tile.getEncoding());
        }
        if (selectedRenderer != null) {
            // the video window draws the selected video, as its tile does
            selectedRenderer.setShowing(true);
            tile.attachRenderer(selectedRenderer);
            videoFrame.setRenderer(selectedRenderer);
            videoFrame.setTarget(selectedRenderer.getComponent());
            videoFrame.setTitle(tile.getNameText());
        } else {
            videoFrame.setRenderer(null);
            videoFrame.setTarget(null);
        }
    }

    public void setSuppressUpdates(boolean suppress) {
        suppressUpdates = suppress;
    }

    /**
     * A muted tile stops showing in the video window.
     */
    public void updateVideoMute(ParticipantTile tile, Integer mediaId, boolean muted) {
        if (muted && tile == selectedTile) {
            selectMember(0);
        }
    }

    /**
     * Muting a member's audio turns off the audio channel with this id.
     */
    public void addRequestedId(Integer id) {
        if (id != null) {
            AvControl.disableChannel(id);
        }
    }

    public void removeRequestedId(Integer id) {
        if (id != null) {
            AvControl.enableChannel(id);
        }
    }

    /**
     * With thumbnails set, the tiles' video is shown or stopped, otherwise the video window's.
     */
    public void setVideoShowing(boolean showing, boolean thumbnails) {
        if (thumbnails) {
            for (Enumeration e = participants.elements(); e.hasMoreElements(); ) {
                ((ParticipantTile) e.nextElement()).setPlaybackActive(showing);
            }
        } else if (selectedRenderer != null) {
            selectedRenderer.setShowing(showing);
        }
    }

    /**
     * Shows the selected member's video over a whole screen until the full screen key is pressed
     * again. It blocks, so it is called on a thread of its own.
     */
    public void enterOverlayMode() {
        FullScreenVideoWindow window = new FullScreenVideoWindow();
        ParticipantTile tile = selectedTile;
        PrinetoRenderer renderer = null;
        if (tile != null) {
            renderer = tile.createRenderer(new Dimension(VideoFrame.LARGE_WIDTH, VideoFrame.LARGE_HEIGHT), tile.getEncoding());
        }
        if (renderer != null) {
            renderer.setShowing(true);
            tile.attachRenderer(renderer);
            window.setView(renderer.getComponent());
        }
        window.enterFullScreen();
        if (renderer != null) {
            tile.detachRenderer(renderer);
            renderer.close();
        }
        window.dispose();
    }

    /**
     * The session is left: every tile goes, with its private and info windows.
     */
    public void disposeTools() {
        selectMember(0);
        for (Enumeration e = participants.elements(); e.hasMoreElements(); ) {
            ((ParticipantTile) e.nextElement()).dispose();
        }
        participants.clear();
        tilePanel.removeAll();
        layoutTiles();
    }

    // -- ChatWindowControl, as VideoManager calls it

    /**
     * Video stops: the video window and the tiles lose their pictures.
     */
    public void clear() {
        selectMember(0);
        for (Enumeration e = participants.elements(); e.hasMoreElements(); ) {
            ((ParticipantTile) e.nextElement()).relayoutIfVisible();
        }
    }

    /**
     * In agent mode 4 video is off, and so is the video window's tool. Each session also hands the
     * corridor to the audio connection again, which drops its listeners when it closes.
     */
    public void setAgentMode(int mode) {
        videoFrame.setToolsEnabled(mode != 4);
        AvControl.addAudioListener(this);
    }

    // -- AudioEventListener: the talkers the audio connection reports

    /**
     * A member's private audio (65540) lights its tile and brings up the private chat, until the
     * member falls silent (65538). The loudest talker (65537, about once a second) is shown in the
     * video window while video follows audio.
     */
    public void handleEvent(AudioEvent event) {
        Object id = event.getAttribute(AudioEvent.SOURCE_ID);
        for (Enumeration e = participants.elements(); e.hasMoreElements(); ) {
            ParticipantTile tile = (ParticipantTile) e.nextElement();
            if (id == null || !id.equals(tile.participantId)) {
                continue;
            }
            if (event.getType() == 65540) {
                tile.markActive();
            } else if (event.getType() == 65538) {
                tile.unhighlight();
            } else if (event.getType() == 65537 && videoFollowsAudio && !suppressUpdates && tile.getMediaId() != null) {
                selectMember(tile.getMediaId().intValue());
            }
        }
    }

    public void setVideoFollowsAudio(boolean follows) {
        videoFollowsAudio = follows;
    }

    public void setLipsync(boolean lipsync) {
        this.lipsync = lipsync;
    }

    /**
     * The corridor window itself stays resizable; this concerns the video window.
     */
    public void setResizable(boolean resizable) {
        if (videoFrame != null) {
            videoFrame.setResizable(resizable);
        }
    }

    public void setResizeVideoWindow(boolean resize) {
        videoFrame.setResizable(resize);
    }

    public void setFrameLimit(boolean limit) {
        frameLimit = limit;
        for (Enumeration e = participants.elements(); e.hasMoreElements(); ) {
            ((ParticipantTile) e.nextElement()).setVideoEnabled(limit);
        }
    }

    // -- ExtendedValueProvider: the video side of lip sync

    private ParticipantTile findMedia(int mediaId) {
        for (Enumeration e = participants.elements(); e.hasMoreElements(); ) {
            ParticipantTile tile = (ParticipantTile) e.nextElement();
            if (tile.getMediaId() != null && tile.getMediaId().intValue() == mediaId) {
                return tile;
            }
        }
        return null;
    }

    public String getLabel() {
        return RtpConstants.MEDIA_VIDEO;
    }

    public boolean hasOption(int mediaId) {
        ParticipantTile tile = findMedia(mediaId);
        return tile != null && tile.isStreaming();
    }

    public int getOptionValue(int mediaId) {
        RtpSource source = ChannelRegistry.getSource(new Integer(mediaId), RtpConstants.MEDIA_VIDEO);
        if (source != null) {
            return source.lastRtpFormat;
        }
        return Integer.MIN_VALUE;
    }

    /**
     * Gives the timestamp and time of the last frame shown for this video.
     */
    public void setOption(int mediaId, RtpSourceTime dest) {
        ParticipantTile tile = findMedia(mediaId);
        if (tile != null) {
            tile.setFrameFilter(dest);
        }
    }

    public int[] getValues() {
        Vector ids = new Vector();
        for (Enumeration e = participants.elements(); e.hasMoreElements(); ) {
            ParticipantTile tile = (ParticipantTile) e.nextElement();
            if (tile.getMediaId() != null && tile.isStreaming()) {
                ids.addElement(tile.getMediaId());
            }
        }
        int[] result = new int[ids.size()];
        for (int i = 0; i < result.length; i++) {
            result[i] = ((Integer) ids.elementAt(i)).intValue();
        }
        return result;
    }

    public void setValue(int mediaId, long delay) {
        ParticipantTile tile = findMedia(mediaId);
        if (tile != null && lipsync) {
            tile.setDelay(delay);
        }
    }

    // -- Member events

    /**
     * A member's control channel brings its tile; its audio channel gives the tile the id that
     * muting the member's audio and the talker events act on, also when the audio came first.
     */
    public void onEventJoined(MemberEvent evt) {
        updateMember(evt);
    }

    public void onEventStarted(MemberEvent evt) {
        updateMember(evt);
    }

    /**
     * The member's channel name (CNAME), which names its tile.
     */
    private static String memberName(MemberEvent evt) {
        return evt.getMember() == null ? null : evt.getMember().name;
    }

    private void updateMember(MemberEvent evt) {
        String media = evt.getName();
        Integer id = new Integer(evt.getType());
        String name = memberName(evt);
        // A source is named once its first SDES report has come in.
        if (name == null || name.length() == 0) {
            return;
        }
        if (RtpConstants.MEDIA_MSTAR_CONTROL.equals(media)) {
            ParticipantTile tile = addParticipant(name);
            tile.setParticipantId(evt.getMember().audioSsrc);
            RtpSource source = ChannelRegistry.getSource(id, media);
            if (source != null) {
                tile.setUserAgent(source.tool);
                String nick = source.nick != null && source.nick.trim().length() > 0 ? source.nick : source.name;
                if (nick != null) {
                    tile.setDisplayName(nick);
                }
            }
        } else if (RtpConstants.MEDIA_AUDIO.equals(media)) {
            ParticipantTile tile = findParticipant(name);
            if (tile != null) {
                tile.setParticipantId(id);
            }
        }
    }

    /**
     * The tile goes when the member's control channel leaves or times out.
     */
    public void onEventEnded(MemberEvent evt) {
        onEventLeft(evt);
    }

    public void onEventLeft(MemberEvent evt) {
        if (RtpConstants.MEDIA_MSTAR_CONTROL.equals(evt.getName())) {
            ParticipantTile tile = findParticipant(memberName(evt));
            if (tile != null) {
                removeParticipant(tile);
            }
        } else if (RtpConstants.MEDIA_AUDIO.equals(evt.getName())) {
            ParticipantTile tile = findParticipant(memberName(evt));
            if (tile != null) {
                tile.clearParticipantId();
            }
        }
    }

    /**
     * With video following audio, the member who starts talking is shown in the video window,
     * unless a mouse button is held on a video.
     */
    public void onAudioStarted(MemberEvent evt) {
        if (videoFollowsAudio && !suppressUpdates && RtpConstants.MEDIA_AUDIO.equals(evt.getName())) {
            ParticipantTile tile = findParticipant(memberName(evt));
            if (tile != null && tile.getMediaId() != null) {
                selectMember(tile.getMediaId().intValue());
            }
        }
    }

    public void onAudioStopped(MemberEvent evt) {}
    public void onAudioChanged(MemberEvent evt) {}
    public void onEventMuted(MemberEvent evt) {}
    public void onEventUnmuted(MemberEvent evt) {}
    public void onEventFailed(MemberEvent evt) {}
    public void onEventClosed(MemberEvent evt) {}

    // -- Preferences

    public void prefsChanged(PrefsChangeEvent evt) {
        String key = evt.getKey();
        if (CorridorSettingsPanel.SHOW_NET_METERS_PROPERTY.equals(key)) {
            for (Enumeration e = participants.elements(); e.hasMoreElements(); ) {
                ((ParticipantTile) e.nextElement()).setPanelVisible(evt.getNewBooleanValue());
            }
        } else if (CorridorSettingsPanel.FRAMERATE_MODE_PROPERTY.equals(key)) {
            for (Enumeration e = participants.elements(); e.hasMoreElements(); ) {
                ((ParticipantTile) e.nextElement()).setVideoLevel(evt.getNewIntValue());
            }
        } else if (CorridorSettingsPanel.VIDEO_SIZE_MODE_PROPERTY.equals(key)) {
            // Each tile is rebuilt at the new size with its next frame.
            for (Enumeration e = participants.elements(); e.hasMoreElements(); ) {
                ((ParticipantTile) e.nextElement()).requestRelayout(getFrameSize());
            }
        }
    }

    // -- Mouse: the tile menu

    public void mousePressed(MouseEvent event) {
        if (UiStyles.isPopupTrigger(event)) {
            showTileMenu(event);
        }
    }

    public void mouseReleased(MouseEvent event) {
        if (UiStyles.isPopupTrigger(event)) {
            showTileMenu(event);
        }
    }

    public void mouseClicked(MouseEvent event) {}
    public void mouseEntered(MouseEvent event) {}
    public void mouseExited(MouseEvent event) {}

    private void showTileMenu(MouseEvent event) {
        Component c = event.getComponent();
        for (Enumeration e = participants.elements(); e.hasMoreElements(); ) {
            ParticipantTile tile = (ParticipantTile) e.nextElement();
            PaddedPanel container = tile.getContainer();
            if (c == container || container.isAncestorOf(c)) {
                JPopupMenu menu = UiStyles.createPopupMenu();
                tile.addMenuItems(menu);
                menu.show(c, event.getX(), event.getY());
                event.consume();
                return;
            }
        }
    }
}
