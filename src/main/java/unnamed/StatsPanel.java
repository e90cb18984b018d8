/*
 * Builds the shared statistics view. A BorderLayout holds a help text area on top, a grid of title
 * and value label pairs for local figures in the centre, and a smaller grid for remote-reported
 * figures at the bottom. Subclasses pass the local flag, fill the value labels through
 * setLabelValue and override getStatType to name their media type. When the flag is true, the help
 * text, the remote section and the loss, jitter and round-trip rows are removed. A static table
 * keeps one StatsWindow per media-type name; updateStatsWindow creates, shows or hides it and
 * attaches it to, or detaches it from, that name's MediaBandwidthManager.
 */
package unnamed;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.Hashtable;
import java.util.ResourceBundle;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.border.EtchedBorder;
import javax.swing.border.TitledBorder;

public class StatsPanel extends JPanel {
    /**
     * Read once when the class initializes; only the value at that moment decides whether panels
     * get the debug mouse listener.
     */
    private final static boolean debugEnabled = TimeBomb.debug;

    /**
     * Title and label texts, all loaded from the Messages bundle in the static block below.
     */
    private final static String remoteBorderTitle;

    private final static String localBorderTitle;

    private final static String localHelpText;

    private final static String formatLabel;

    private final static String bandwidthLabel;

    private final static String framesLabel;

    private final static String toolLabel;

    private final static String packetLabel;

    private final static String cumPacketLostLabel;

    private final static String jitterLabel;

    private final static String roundTripTimeLabel;

    private final static String lastDataSelfLabel;

    private final static String lastControlSelfLabel;

    private final static String lastDataOtherLabel;

    private final static String lastControlOtherLabel;

    private final static String multicastAddressLabel;

    private final static String lastReceiverReportLabel;

    /**
     * Maps a media-type name to its StatsWindow. It is created on first use in updateStatsWindow
     * and is only ever added to there. A closed window is therefore hidden and kept for the next
     * show rather than rebuilt.
     */
    private static Hashtable openWindows;

    static {
        // getString throws MissingResourceException for any absent key, so one missing entry makes
        // initialization of this class, and of every subclass, fail.
        ResourceBundle bundle = Messages.getBundle();
        remoteBorderTitle = bundle.getString("remoteStatsBorderTitle");
        localBorderTitle = bundle.getString("localStatsBorderTitle");
        localHelpText = bundle.getString("localStatsHelpText");
        formatLabel = bundle.getString("formatLabel");
        bandwidthLabel = bundle.getString("bandwidthLabel");
        framesLabel = bundle.getString("framesLabel");
        toolLabel = bundle.getString("toolLabel");
        packetLabel = bundle.getString("packetLabel");
        cumPacketLostLabel = bundle.getString("cumPacketLostLabel");
        jitterLabel = bundle.getString("jitterLabel");
        roundTripTimeLabel = bundle.getString("roundtriptimeLabel");
        lastDataSelfLabel = bundle.getString("lastDataLabelSelf");
        lastControlSelfLabel = bundle.getString("lastControlLabelSelf");
        lastDataOtherLabel = bundle.getString("lastDataLabelOther");
        lastControlOtherLabel = bundle.getString("lastControlLabelOther");
        multicastAddressLabel = bundle.getString("multicastAddressLabel");
        lastReceiverReportLabel = bundle.getString("lastReceiverReportLabel");
    }

    public int refreshCount;

    public JPanel localStatsPanel;

    public JPanel remoteStatsPanel;

    public JLabel formatTitleLabel;

    public JLabel bandwidthTitleLabel;

    public JLabel framesTitleLabel;

    public JLabel toolTitleLabel;

    public JLabel packetTitleLabel;

    public JLabel lostTitleLabel;

    public JLabel jitterTitleLabel;

    public JLabel roundTripTitleLabel;

    public JLabel lastDataTitleLabel;

    public JLabel lastControlTitleLabel;

    public JLabel spareLabel;

    public JLabel multicastTitleLabel;

    public JLabel remotePacketTitleLabel;

    public JLabel remoteLostTitleLabel;

    public JLabel remoteLastReportTitleLabel;

    public JLabel formatValueLabel;

    public JLabel bandwidthValueLabel;

    public JLabel framesValueLabel;

    public JLabel toolValueLabel;

    public JLabel packetValueLabel;

    public JLabel lostValueLabel;

    public JLabel jitterValueLabel;

    public JLabel roundTripValueLabel;

    public JLabel lastDataValueLabel;

    public JLabel lastControlValueLabel;

    public JLabel multicastValueLabel;

    public JLabel remotePacketValueLabel;

    public JLabel remoteLostValueLabel;

    public JLabel remoteLastReportValueLabel;

    public JTextArea helpTextArea;

    private GridBagLayout localLayout;

    private GridBagConstraints localConstraints;

    private GridBagLayout remoteLayout;

    private GridBagConstraints remoteConstraints;

    private boolean local = false;

    public StatsPanel(boolean local) {
        this.local = local;
        // The three sections go into BorderLayout regions by name in the add calls near the end of
        // this constructor.
        setLayout(new BorderLayout());

        localStatsPanel = new JPanel();
        remoteStatsPanel = new JPanel();

        remoteStatsPanel.setBorder(new TitledBorder(new EtchedBorder(EtchedBorder.RAISED), remoteBorderTitle));
        localStatsPanel.setBorder(new TitledBorder(new EtchedBorder(EtchedBorder.RAISED), localBorderTitle));

        localLayout = new GridBagLayout();
        // Both grids start at cell 0,0 with no stretch, top-left anchoring and 2-pixel gaps.
        // Titles go in column 0 and values in column 1, one pair per row.
        localConstraints = new GridBagConstraints();
        localConstraints.insets = new Insets(2, 2, 2, 2);
        localConstraints.weighty = 0;
        localConstraints.weightx = 0;
        localConstraints.gridy = 0;
        localConstraints.gridx = 0;
        localConstraints.anchor = GridBagConstraints.NORTHWEST;
        localStatsPanel.setLayout(localLayout);

        remoteLayout = new GridBagLayout();
        remoteConstraints = new GridBagConstraints();
        remoteConstraints.insets = new Insets(2, 2, 2, 2);
        remoteConstraints.weighty = 0;
        remoteConstraints.weightx = 0;
        remoteConstraints.gridy = 0;
        remoteConstraints.gridx = 0;
        remoteConstraints.anchor = GridBagConstraints.NORTHWEST;
        remoteStatsPanel.setLayout(remoteLayout);

        // The help text is a non-editable, word-wrapping area painted with the panel's own
        // background, so it reads as static text.
        helpTextArea = ClipboardTextArea.create();
        helpTextArea.setOpaque(true);
        helpTextArea.setLineWrap(true);
        helpTextArea.setWrapStyleWord(true);
        helpTextArea.setEditable(false);
        helpTextArea.setBackground(getBackground());
        helpTextArea.append(localHelpText);
        helpTextArea.setBorder(new TitledBorder(new EtchedBorder(EtchedBorder.RAISED), ""));

        formatTitleLabel = new JLabel(formatLabel);
        bandwidthTitleLabel = new JLabel(bandwidthLabel);
        framesTitleLabel = new JLabel(framesLabel);
        toolTitleLabel = new JLabel(toolLabel);
        packetTitleLabel = new JLabel(packetLabel);
        lostTitleLabel = new JLabel(cumPacketLostLabel);
        jitterTitleLabel = new JLabel(jitterLabel);
        roundTripTitleLabel = new JLabel(roundTripTimeLabel);

        // Only the last-data and last-control titles differ between local and other panels.
        if (local) {
            lastDataTitleLabel = new JLabel(lastDataSelfLabel);
            lastControlTitleLabel = new JLabel(lastControlSelfLabel);
        } else {
            lastDataTitleLabel = new JLabel(lastDataOtherLabel);
            lastControlTitleLabel = new JLabel(lastControlOtherLabel);
        }

        multicastTitleLabel = new JLabel(multicastAddressLabel);
        // The remote section reuses the packet and lost title texts of the local section for its
        // own rows.
        remotePacketTitleLabel = new JLabel(packetLabel);
        remoteLostTitleLabel = new JLabel(cumPacketLostLabel);
        remoteLastReportTitleLabel = new JLabel(lastReceiverReportLabel);

        // Each value label starts as a single space rather than empty text, so it has one text
        // line of height, and its border shows at full size, before any value arrives.
        toolValueLabel = new JLabel(" ");
        toolValueLabel.setForeground(Color.black);
        toolValueLabel.setBorder(BorderFactory.createLineBorder(Color.gray));

        formatValueLabel = new JLabel(" ");
        formatValueLabel.setForeground(Color.black);
        formatValueLabel.setBorder(BorderFactory.createLineBorder(Color.gray));

        bandwidthValueLabel = new JLabel(" ");
        bandwidthValueLabel.setForeground(Color.black);
        bandwidthValueLabel.setBorder(BorderFactory.createLineBorder(Color.gray));

        framesValueLabel = new JLabel(" ");
        framesValueLabel.setForeground(Color.black);
        framesValueLabel.setBorder(BorderFactory.createLineBorder(Color.gray));

        packetValueLabel = new JLabel(" ");
        packetValueLabel.setForeground(Color.black);
        packetValueLabel.setBorder(BorderFactory.createLineBorder(Color.gray));

        lostValueLabel = new JLabel(" ");
        lostValueLabel.setForeground(Color.black);
        lostValueLabel.setBorder(BorderFactory.createLineBorder(Color.gray));

        jitterValueLabel = new JLabel(" ");
        jitterValueLabel.setForeground(Color.black);
        jitterValueLabel.setBorder(BorderFactory.createLineBorder(Color.gray));

        roundTripValueLabel = new JLabel(" ");
        roundTripValueLabel.setForeground(Color.black);
        roundTripValueLabel.setBorder(BorderFactory.createLineBorder(Color.gray));

        lastDataValueLabel = new JLabel(" ");
        lastDataValueLabel.setForeground(Color.black);
        lastDataValueLabel.setBorder(BorderFactory.createLineBorder(Color.gray));

        lastControlValueLabel = new JLabel(" ");
        lastControlValueLabel.setForeground(Color.black);
        lastControlValueLabel.setBorder(BorderFactory.createLineBorder(Color.gray));

        multicastValueLabel = new JLabel(" ");
        multicastValueLabel.setForeground(Color.black);
        multicastValueLabel.setBorder(BorderFactory.createLineBorder(Color.gray));

        remotePacketValueLabel = new JLabel(" ");
        remotePacketValueLabel.setForeground(Color.black);
        remotePacketValueLabel.setBorder(BorderFactory.createLineBorder(Color.gray));

        remoteLostValueLabel = new JLabel(" ");
        remoteLostValueLabel.setForeground(Color.black);
        remoteLostValueLabel.setBorder(BorderFactory.createLineBorder(Color.gray));

        remoteLastReportValueLabel = new JLabel(" ");
        remoteLastReportValueLabel.setForeground(Color.black);
        remoteLastReportValueLabel.setBorder(BorderFactory.createLineBorder(Color.gray));

        // GridBagLayout.setConstraints stores a copy, so the same constraints object can be
        // changed and reused for every following cell.
        localLayout.setConstraints(toolTitleLabel, localConstraints);
        localStatsPanel.add(toolTitleLabel);

        ++localConstraints.gridx;
        // fill HORIZONTAL is never reset, so every later cell, titles included, fills its cell's
        // width. weightx 1 on this first value gives column 1 all spare width, and later cells go
        // back to 0 because a column takes the largest weight among its cells.
        localConstraints.fill = GridBagConstraints.HORIZONTAL;
        localConstraints.weightx = 1;
        localLayout.setConstraints(toolValueLabel, localConstraints);
        localStatsPanel.add(toolValueLabel);

        ++localConstraints.gridy;
        localConstraints.gridx = 0;
        localConstraints.weightx = 0;
        localLayout.setConstraints(formatTitleLabel, localConstraints);
        localStatsPanel.add(formatTitleLabel);

        ++localConstraints.gridx;
        localLayout.setConstraints(formatValueLabel, localConstraints);
        localStatsPanel.add(formatValueLabel);

        ++localConstraints.gridy;
        localConstraints.gridx = 0;
        localLayout.setConstraints(framesTitleLabel, localConstraints);
        localStatsPanel.add(framesTitleLabel);

        ++localConstraints.gridx;
        localLayout.setConstraints(framesValueLabel, localConstraints);
        localStatsPanel.add(framesValueLabel);

        ++localConstraints.gridy;
        localConstraints.gridx = 0;
        localLayout.setConstraints(packetTitleLabel, localConstraints);
        localStatsPanel.add(packetTitleLabel);

        ++localConstraints.gridx;
        localLayout.setConstraints(packetValueLabel, localConstraints);
        localStatsPanel.add(packetValueLabel);

        ++localConstraints.gridy;
        localConstraints.gridx = 0;
        localLayout.setConstraints(lostTitleLabel, localConstraints);
        localStatsPanel.add(lostTitleLabel);

        ++localConstraints.gridx;
        localLayout.setConstraints(lostValueLabel, localConstraints);
        localStatsPanel.add(lostValueLabel);

        ++localConstraints.gridy;
        localConstraints.gridx = 0;
        localLayout.setConstraints(jitterTitleLabel, localConstraints);
        localStatsPanel.add(jitterTitleLabel);

        ++localConstraints.gridx;
        localLayout.setConstraints(jitterValueLabel, localConstraints);
        localStatsPanel.add(jitterValueLabel);

        ++localConstraints.gridy;
        localConstraints.gridx = 0;
        localLayout.setConstraints(roundTripTitleLabel, localConstraints);
        localStatsPanel.add(roundTripTitleLabel);

        ++localConstraints.gridx;
        localLayout.setConstraints(roundTripValueLabel, localConstraints);
        localStatsPanel.add(roundTripValueLabel);

        ++localConstraints.gridy;
        localConstraints.gridx = 0;
        localLayout.setConstraints(lastDataTitleLabel, localConstraints);
        localStatsPanel.add(lastDataTitleLabel);

        ++localConstraints.gridx;
        localLayout.setConstraints(lastDataValueLabel, localConstraints);
        localStatsPanel.add(lastDataValueLabel);

        ++localConstraints.gridy;
        localConstraints.gridx = 0;
        localLayout.setConstraints(lastControlTitleLabel, localConstraints);
        localStatsPanel.add(lastControlTitleLabel);

        ++localConstraints.gridx;
        localLayout.setConstraints(lastControlValueLabel, localConstraints);
        localStatsPanel.add(lastControlValueLabel);

        ++localConstraints.gridy;
        localConstraints.gridx = 0;
        localLayout.setConstraints(bandwidthTitleLabel, localConstraints);
        localStatsPanel.add(bandwidthTitleLabel);

        ++localConstraints.gridx;
        localLayout.setConstraints(bandwidthValueLabel, localConstraints);
        localStatsPanel.add(bandwidthValueLabel);

        ++localConstraints.gridy;
        localConstraints.gridx = 0;
        // weighty 1 on the last row alone takes all spare height, and with the NORTHWEST anchor
        // the rows above stay packed at the top.
        localConstraints.weighty = 1;
        localLayout.setConstraints(multicastTitleLabel, localConstraints);
        localStatsPanel.add(multicastTitleLabel);

        ++localConstraints.gridx;
        localLayout.setConstraints(multicastValueLabel, localConstraints);
        localStatsPanel.add(multicastValueLabel);

        // The remote grid repeats the same pattern: stretch is set on its first value, weightx is
        // cleared for later rows, and weighty is set on the last row.
        remoteConstraints.gridy = 0;
        remoteConstraints.gridx = 0;
        remoteLayout.setConstraints(remotePacketTitleLabel, remoteConstraints);
        remoteStatsPanel.add(remotePacketTitleLabel);

        ++remoteConstraints.gridx;
        remoteConstraints.fill = GridBagConstraints.HORIZONTAL;
        remoteConstraints.weightx = 1;
        remoteLayout.setConstraints(remotePacketValueLabel, remoteConstraints);
        remoteStatsPanel.add(remotePacketValueLabel);

        remoteConstraints.weightx = 0;
        ++remoteConstraints.gridy;
        remoteConstraints.gridx = 0;
        remoteLayout.setConstraints(remoteLostTitleLabel, remoteConstraints);
        remoteStatsPanel.add(remoteLostTitleLabel);

        ++remoteConstraints.gridx;
        remoteLayout.setConstraints(remoteLostValueLabel, remoteConstraints);
        remoteStatsPanel.add(remoteLostValueLabel);

        remoteConstraints.weighty = 1;
        ++remoteConstraints.gridy;
        remoteConstraints.gridx = 0;
        remoteLayout.setConstraints(remoteLastReportTitleLabel, remoteConstraints);
        remoteStatsPanel.add(remoteLastReportTitleLabel);

        ++remoteConstraints.gridx;
        remoteLayout.setConstraints(remoteLastReportValueLabel, remoteConstraints);
        remoteStatsPanel.add(remoteLastReportValueLabel);

        // add(String, Component) places each section in the BorderLayout region with that name.
        add("North", helpTextArea);
        add("Center", localStatsPanel);
        add("South", remoteStatsPanel);

        // For a local panel these rows and the whole remote section are removed after being laid
        // out; the remaining rows keep their gridy values.
        if (local) {
            localStatsPanel.remove(packetTitleLabel);
            localStatsPanel.remove(packetValueLabel);
            localStatsPanel.remove(lostTitleLabel);
            localStatsPanel.remove(lostValueLabel);
            localStatsPanel.remove(jitterTitleLabel);
            localStatsPanel.remove(jitterValueLabel);
            localStatsPanel.remove(roundTripTitleLabel);
            localStatsPanel.remove(roundTripValueLabel);
            remove(helpTextArea);
            remove(remoteStatsPanel);
        }

        // A Shift+Alt click opens this panel's stats window. getStatType is called at click time,
        // so the subclass override, not unknown, decides which window opens.
        if (debugEnabled) {
            addMouseListener(new MouseAdapter() {
                @Override
                public void mouseClicked(MouseEvent event) {
                    if (event.isShiftDown() && event.isAltDown()) {
                        StatsPanel.showStatsWindow(getStatType(), true);
                    }
                }
            });
        }
    }

    /**
     * Subclasses return their media type; the value also keys the StatsWindow table and the
     * bandwidth manager lookup when the debug click opens a window.
     */
    public String getStatType() {
        return "unknown";
    }

    /**
     * One space is prepended, so getText on a value label returns the value with that space in
     * front; for example, "12" is stored as " 12".
     */
    public void setLabelValue(JLabel label, String value) {
        label.setText(" " + value);
    }

    /**
     * Maps an RTP payload number to a name through RtpConstants; subclasses leave the format row
     * alone when this returns null.
     */
    public String lookupStatName(int format) {
        return RtpConstants.getPayloadName(format);
    }

    /**
     * Makes sure a window exists when showing, then keeps its visibility and its registration with
     * the manager for name in step with show.
     */
    private static void updateStatsWindow(final String name, boolean show) {
        StatsWindow statsWindow = null;
        // The table is built on the first call, and that same call can still create a window
        // below.
        if (openWindows == null) {
            openWindows = new Hashtable();
        } else {
            statsWindow = (StatsWindow)openWindows.get(name);
        }
        // Hiding a name that never had a window creates nothing; only a show builds one.
        if (statsWindow == null && show) {
            statsWindow = new StatsWindow(name);
            // Closing through the window frame is routed back here with show false, so the window
            // is detached from its manager as well as hidden.
            statsWindow.addWindowListener(new WindowAdapter() {
                @Override
                public void windowClosing(WindowEvent event) {
                    showStatsWindow(name, false);
                }
            });
            openWindows.put(name, statsWindow);
        }
        // The manager lookup runs on every call, even when no window exists for name.
        MediaBandwidthManager manager = BandwidthManager2.getInstance().getOrCreateManager(name);
        // If either is null, nothing is shown or hidden, so a window created just above stays
        // stored but invisible.
        if (manager != null && statsWindow != null) {
            // The window is detached on every call and re-attached only when showing, so a hidden
            // window receives no manager updates.
            manager.removeListener(statsWindow);
            if (show) {
                // The window is reset only on the change from hidden to visible, not on every show.
                if (!statsWindow.isVisible()) {
                    statsWindow.reset();
                }
                manager.addListener(statsWindow);
            }
            statsWindow.setVisible(show);
        }
    }

    /**
     * Public entry point, used by the debug click and the close handler, that delegates to
     * updateStatsWindow.
     */
    public static void showStatsWindow(String name, boolean show) {
        updateStatsWindow(name, show);
    }
}
