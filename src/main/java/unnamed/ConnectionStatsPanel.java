/*
 * Shows RTP audio statistics for one participant, identified by its cname, in the labels
 * StatsPanel provides. The constructor fills the tool/SSRC/name label and the channel address
 * label once, and removes the frame rows. updateStats is meant to be called repeatedly: it looks
 * up the audio source lazily, then refreshes the locally measured values (format, loss, jitter,
 * round trip, last data and control times, bandwidth) and the values the peer reported back. Most
 * labels are written only when their text changes. Any exception during a refresh is printed and
 * the rest of that refresh is skipped.
 */
package unnamed;

import java.util.Date;
import java.util.ResourceBundle;

public class ConnectionStatsPanel extends StatsPanel {
   private static final String percentPattern;
   private static final String millisecondPattern;
   private static final String fpsPattern;
   private static final String zeroBpsLabel;
   private static final String bpsPattern;
   private static final String kbpsPattern;
   private static final String mbpsPattern;
   /**
    * Source record for the peer's audio stream; null until ChannelRegistry knows it, and looked up
    * again on each updateStats while null.
    */
   public String peerName;
   public RtpSource peerInfo;
   /**
    * These hold earlier label text for comparison; they start as a single space, which is also
    * what the report time shows when none is known.
    */
   public String firstSeenText = " ";
   public String lastSeenText = " ";
   public String rateText = " ";
   public String countText = " ";
   public String lastEventText = " ";

   public ConnectionStatsPanel(String cname) {
      // The superclass is told whether this panel describes the local participant, by comparing
      // the cname with the local name.
      super(cname.equals(ChannelRegistry.getLocalName()));
      this.peerInfo = ChannelRegistry.getSource(cname, RtpConstants.MEDIA_AUDIO);
      this.peerName = cname;
      if(this.peerInfo != null) {
         // Label reads tool/ssrc/cname, with the SSRC shown unsigned, so an ssrc of -1 appears as
         // 4294967295.
         this.setLabelValue(this.toolValueLabel, this.peerInfo.tool + "/" + ByteUtils.unsignedInt(this.peerInfo.ssrc) + "/" + cname);
      }

      String multicastAddress = ChannelRegistry.getChannelAddress(RtpConstants.MEDIA_AUDIO);
      // Address and port are joined as "address/port"; with no address registered the label keeps
      // its default.
      String multicastString = multicastAddress == null ? null : multicastAddress + "/" + ChannelRegistry.getChannelPort(RtpConstants.MEDIA_AUDIO);
      if(multicastString != null) {
         this.setLabelValue(this.multicastValueLabel, multicastString);
      }

      this.localStatsPanel.remove(this.framesTitleLabel);
      this.localStatsPanel.remove(this.framesValueLabel);
   }

   @Override
   public String getStatType() {
      return RtpConstants.MEDIA_AUDIO;
   }

   public void updateStats() {
      try {
         // Retried here because the source may appear after the panel is built; while there is
         // none, the refresh does nothing.
         if(this.peerInfo == null) {
            this.peerInfo = ChannelRegistry.getSource(this.peerName, RtpConstants.MEDIA_AUDIO);
         }

         if(this.peerInfo == null) {
            return;
         }

         // A null format name fails equals harmlessly and is then skipped by the second test,
         // leaving the label unchanged.
         String formatValue = lookupStatName(this.peerInfo.lastRtpFormat);
         if(!this.formatValueLabel.getText().equals(formatValue) && formatValue != null) {
            this.setLabelValue(this.formatValueLabel, formatValue);
         }

         // calcFractionLost is scaled with 256 as denominator, so a value of 64 becomes 0.25
         // before percent formatting.
         double fraction = (double)this.peerInfo.calcFractionLost / 256.0D;
         String updateNew = Messages.formatPercent(fraction);
         if(!this.packetValueLabel.getText().equals(updateNew)) {
            this.setLabelValue(this.packetValueLabel, updateNew);
         }

         updateNew = String.valueOf(this.peerInfo.calcCumPacketLost);
         if(!this.lostValueLabel.getText().equals(updateNew)) {
            this.setLabelValue(this.lostValueLabel, updateNew);
         }

         // Jitter is rounded to a whole number before formatting; the round trip time below is
         // formatted as stored.
         updateNew = Messages.format(millisecondPattern, Math.round(this.peerInfo.jitter));
         if(!this.jitterValueLabel.getText().equals(updateNew)) {
            this.setLabelValue(this.jitterValueLabel, updateNew);
         }

         updateNew = Messages.format(millisecondPattern, this.peerInfo.roundTripTime);
         if(!this.roundTripValueLabel.getText().equals(updateNew)) {
            this.setLabelValue(this.roundTripValueLabel, updateNew);
         }

         updateNew = this.peerInfo.tool + "/" + ByteUtils.unsignedInt(this.peerInfo.ssrc) + "/" + this.peerName;
         if(!this.toolValueLabel.getText().equals(updateNew)) {
            this.setLabelValue(this.toolValueLabel, updateNew);
         }

         String formattedDate;
         // A zero timestamp means no data has been heard, and the label then gets firstSeenText;
         // otherwise the label's current text is saved into firstSeenText before a changed date is
         // written.
         if(this.peerInfo.lastHeardFromData == 0L) {
            this.setLabelValue(this.lastDataValueLabel, this.firstSeenText);
         } else {
            formattedDate = Messages.formatDate(new Date(this.peerInfo.lastHeardFromData), 3, 2);
            this.firstSeenText = this.lastDataValueLabel.getText();
            if(!this.firstSeenText.equals(formattedDate)) {
               this.setLabelValue(this.lastDataValueLabel, formattedDate);
            }
         }

         // Same pattern for control packets, using lastSeenText as the saved text.
         if(this.peerInfo.lastHeardFromControl == 0L) {
            this.setLabelValue(this.lastControlValueLabel, this.lastSeenText);
         } else {
            this.lastSeenText = this.lastControlValueLabel.getText();
            formattedDate = Messages.formatDate(new Date(this.peerInfo.lastHeardFromControl), 3, 2);
            if(!this.lastSeenText.equals(formattedDate)) {
               this.setLabelValue(this.lastControlValueLabel, formattedDate);
            }
         }

         // Rates are recomputed before bpsRate is read.
         this.peerInfo.updateRates();
         int bw = (int)this.peerInfo.bpsRate.getValue();
         // Unit chosen by magnitude: below 1 uses the zero label, below 1000 plain bps, below one
         // million whole kbps (45678 gives 45), else Mbps with one decimal (2345678 / 100000 is 23
         // by integer division, / 10.0 gives 2.3).
         if(bw < 1) {
            updateNew = zeroBpsLabel;
         } else if(bw < 1000) {
            updateNew = Messages.format(bpsPattern, bw);
         } else if(bw < 1000000) {
            updateNew = Messages.format(kbpsPattern, bw / 1000);
         } else {
            updateNew = Messages.format(mbpsPattern, Messages.formatDecimal((double)(bw / 100000) / 10.0D));
         }

         // Unlike the other labels, bandwidth is written on every refresh.
         this.setLabelValue(this.bandwidthValueLabel, updateNew);
         // Loss reported by the peer, with the same 256 scaling, compared against the cached
         // rateText instead of the label text.
         double frac = (double)this.peerInfo.fractionLost / 256.0D;
         formattedDate = Messages.formatPercent(frac);
         if(!this.rateText.equals(formattedDate)) {
            this.rateText = formattedDate;
            this.setLabelValue(this.remotePacketValueLabel, formattedDate);
         }

         formattedDate = "" + this.peerInfo.cumPacketLost;
         if(!this.countText.equals(formattedDate)) {
            this.countText = formattedDate;
            this.setLabelValue(this.remoteLostValueLabel, formattedDate);
         }

         // Time of the last receiver report, or a single space when none has arrived.
         formattedDate = " ";
         if(this.peerInfo.lastHeardFromReceiverReport != 0L) {
            formattedDate = Messages.formatDate(new Date(this.peerInfo.lastHeardFromReceiverReport), 3, 2);
         }

         if(!this.lastEventText.equals(formattedDate)) {
            this.lastEventText = formattedDate;
            this.setLabelValue(this.remoteLastReportValueLabel, formattedDate);
         }
      } catch (Exception e) {
         e.printStackTrace();
      }

   }

   static {
      // Patterns are read once when the class loads; a missing key throws MissingResourceException
      // during class initialization.
      ResourceBundle bundle = Messages.getBundle();
      percentPattern = bundle.getString("procentPattern");
      millisecondPattern = bundle.getString("millisecondPattern");
      fpsPattern = bundle.getString("fpsPattern");
      zeroBpsLabel = bundle.getString("zeropBpsLabel");
      bpsPattern = bundle.getString("bpsPattern");
      kbpsPattern = bundle.getString("kbpsPattern");
      mbpsPattern = bundle.getString("mbpsPattern");
   }
}
