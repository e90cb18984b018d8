/*
 * Fills the shared statistics panel with figures for the RtpConstants.MEDIA_VIDEO source that
 * ChannelRegistry holds under one id. Unlike the other two subclasses shown, it keeps the format
 * and frames rows and shows a frame rate derived from mpsRate. The constructor writes the tool and
 * multicast rows once. Each updateStats call refreshes the source's rates and then rewrites the
 * rows. String caches let timestamp rows keep old text while a time reads zero, and let remote
 * rows skip unchanged values.
 */
package unnamed;

import java.util.Date;
import java.util.ResourceBundle;

public class StreamStatsPanel extends StatsPanel {

    private final static String percentPattern;

    private final static String millisecondPattern;

    private final static String fpsPattern;

    private final static String zeroBpsLabel;

    private final static String bpsPattern;

    private final static String kbpsPattern;

    private final static String mbpsPattern;

    static {
        ResourceBundle bundle = Messages.getBundle();
        // Any key missing from the bundle makes getString throw MissingResourceException and class
        // initialization fail.
        percentPattern = bundle.getString("procentPattern");
        millisecondPattern = bundle.getString("millisecondPattern");
        fpsPattern = bundle.getString("fpsPattern");
        zeroBpsLabel = bundle.getString("zeropBpsLabel");
        bpsPattern = bundle.getString("bpsPattern");
        kbpsPattern = bundle.getString("kbpsPattern");
        mbpsPattern = bundle.getString("mbpsPattern");
    }

    public String statId;

    /**
     * Stays null if the source is not registered when the panel is built; updateStats looks it up
     * again on each call until it is found.
     */
    public RtpSource stream;

    public String lastDataCache = " ";

    public String lastControlCache = " ";

    public String remoteBandwidthCache = " ";

    public String remoteLostCache = " ";

    public String remoteLastReportCache = " ";

    public StreamStatsPanel(String id) {
        // Passes true to StatsPanel exactly when id equals the registry's local name; a null id
        // throws NullPointerException.
        super(id.equals(ChannelRegistry.getLocalName()));
        stream = ChannelRegistry.getSource(id, RtpConstants.MEDIA_VIDEO);
        statId = id;
        if (stream != null) {
            setLabelValue(toolValueLabel, stream.tool + "/"
                + ByteUtils.unsignedInt(stream.ssrc) + "/" + id);
        }
        String address = ChannelRegistry.getChannelAddress(RtpConstants.MEDIA_VIDEO);
        if (address != null) {
            setLabelValue(multicastValueLabel, address + "/"
                + ChannelRegistry.getChannelPort(RtpConstants.MEDIA_VIDEO));
        }
    }

    @Override
    public String getStatType() {
        return RtpConstants.MEDIA_VIDEO;
    }

    public void updateStats() {
        String s;
        try {
            // While the source is still missing, the method returns right after this lookup and
            // leaves all labels untouched.
            if (stream == null) {
                stream = ChannelRegistry.getSource(statId, RtpConstants.MEDIA_VIDEO);
            }
            if (stream == null) {
                return;
            }
            String cname = stream.tool + "/"
                + ByteUtils.unsignedInt(stream.ssrc) + "/" + statId;
            if (!toolValueLabel.getText().equals(cname)) {
                setLabelValue(toolValueLabel, cname);
            }
            // Rates are refreshed before mpsRate is read on the next line and before bpsRate is
            // read further down.
            stream.updateRates();
            double mpsRate = stream.mpsRate.getValue();
            String format = lookupStatName(stream.lastRtpFormat);
            if (!formatValueLabel.getText().equals(format)
                && format != null) {
                setLabelValue(formatValueLabel, format);
            }
            // A zero time means none is recorded; the row then shows the cached text from before
            // the last overwrite.
            if (stream.lastHeardFromData == 0) {
                setLabelValue(lastDataValueLabel, lastDataCache);
            } else {
                s = Messages.formatDate(new Date(stream.lastHeardFromData), 3, 2);
                // The cache takes the label's current text before the new time replaces it.
                lastDataCache = lastDataValueLabel.getText();
                if (!lastDataCache.equals(s)) {
                    setLabelValue(lastDataValueLabel, s);
                }
            }
            if (stream.lastHeardFromControl == 0) {
                setLabelValue(lastControlValueLabel, lastControlCache);
            } else {
                s = Messages.formatDate(new Date(stream.lastHeardFromControl), 3, 2);
                lastControlCache = lastControlValueLabel.getText();
                if (!lastControlCache.equals(s)) {
                    setLabelValue(lastControlValueLabel, s);
                }
            }
            // The loss count is divided by 256, so a count of 128 becomes 0.5 for formatPercent.
            s = Messages.formatPercent((double)stream.calcFractionLost
                / 256);
            if (!packetValueLabel.getText().equals(s)) {
                setLabelValue(packetValueLabel, s);
            }
            s = String.valueOf(stream.calcCumPacketLost);
            if (!lostValueLabel.getText().equals(s)) {
                setLabelValue(lostValueLabel, s);
            }
            // Jitter is rounded to a whole value; roundTripTime below goes to the pattern without
            // rounding.
            s = Messages.format(millisecondPattern, Math.round(stream.jitter));
            if (!jitterValueLabel.getText().equals(s)) {
                setLabelValue(jitterValueLabel, s);
            }
            s = Messages.format(millisecondPattern, stream.roundTripTime);
            if (!roundTripValueLabel.getText().equals(s)) {
                setLabelValue(roundTripValueLabel, s);
            }
            // A rate under 0.1 shows as 0. Under 10 it keeps one decimal by truncation, so 7.38
            // becomes (int)73.8 = 73 and then 7.3. From 10 up it is rounded, so 12.6 shows as 13.
            double frames;
            if (mpsRate < 0.1) {
                frames = 0.0;
            } else if (mpsRate < 10) {
                frames = (int)(mpsRate * 10) / 10.0;
            } else {
                frames = Math.round(mpsRate);
            }
            setLabelValue(framesValueLabel, Messages.format(fpsPattern, frames));

            // The rate is truncated to int, then tiered: under 1 uses zeroBpsLabel, 999 stays in
            // bps, and 45600 shows as 45 kbps. 2345678 becomes 23 / 10.0 = 2.3 Mbps.
            int bps = (int)stream.bpsRate.getValue();
            String bandwidth;
            if (bps < 1) {
                bandwidth = zeroBpsLabel;
            } else if (bps < 1000) {
                bandwidth = Messages.format(bpsPattern, bps);
            } else if (bps < 1000000) {
                bandwidth = Messages.format(kbpsPattern, bps / 1000);
            } else {
                bandwidth = Messages.format(mbpsPattern, Messages.formatDecimal(bps
                    / 100000 / 10.0));
            }
            setLabelValue(bandwidthValueLabel, bandwidth);

            // The remote rows compare with their own cache fields and set a label only when the
            // text changed.
            s = Messages.formatPercent((double)stream.fractionLost/256);
            if (!remoteBandwidthCache.equals(s)) {
                remoteBandwidthCache = s;
                setLabelValue(remotePacketValueLabel, s);
            }
            s = stream.cumPacketLost + "";
            if (!remoteLostCache.equals(s)) {
                remoteLostCache = s;
                setLabelValue(remoteLostValueLabel, s);
            }
            if (stream.lastHeardFromReceiverReport == 0) {
                s = " ";
            } else {
                s = Messages.formatDate(new Date(stream.lastHeardFromReceiverReport), 3, 2);
            }
            if (!remoteLastReportCache.equals(s)) {
                remoteLastReportCache = s;
                setLabelValue(remoteLastReportValueLabel, s);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
