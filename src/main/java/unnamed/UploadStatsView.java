/*
 * Shows statistics for one RTP source, found by address, on the RtpConstants.MEDIA_WB_BEST_EFFORT
 * channel, using the labels of StatsPanel. Construction does the first source and channel lookups
 * and drops the frames and format rows. Each refresh call re-reads the RtpSource fields and
 * rewrites only labels whose text changed. If the source is not registered yet, refresh repeats
 * the lookup and returns until one is found. Remote report values are compared with the last*
 * fields instead of with the labels.
 */
package unnamed;

import java.text.DateFormat;
import java.util.Date;
import java.util.ResourceBundle;

public class UploadStatsView extends StatsPanel
{
	public String address;
	/**
	 * Null until ChannelRegistry returns a source for this address and channel.
	 */
	public RtpSource stats;
	public DateFormat dateFormat;
	// initialize last values with blank, instead of null,
	// since empty labels will not be shown on the screen
	// and we'll get better visual results if labels 
	// contain blank instead of null
	public String lastFirstSeenText = " ";
	public String lastLastSeenText = " ";

	/**
	 * These hold the texts last written to the three remote-report labels, and refresh skips a
	 * write when the new text matches.
	 */
	public String lastRatioText = " ";
	public String lastCountText = " ";
	public String lastSeenText = " ";

	private static final String PERCENT_PATTERN; 
	private static final String MILLISECOND_PATTERN; 

	private static final String FPS_PATTERN; 
	private static final String ZERO_BPS_LABEL; 
	private static final String BPS_PATTERN; 
	private static final String KBPS_PATTERN; 
	private static final String MBPS_PATTERN;
	
	static {
		// Patterns are loaded once per class from the Messages bundle. getString throws
		// MissingResourceException for an absent key, which fails class loading.
		ResourceBundle bundle = Messages.getBundle();
		
		PERCENT_PATTERN = bundle.getString("procentPattern");
		MILLISECOND_PATTERN = bundle.getString("millisecondPattern");

		FPS_PATTERN = bundle.getString("fpsPattern");
		ZERO_BPS_LABEL = bundle.getString("zeropBpsLabel");
		BPS_PATTERN = bundle.getString("bpsPattern");
		KBPS_PATTERN = bundle.getString("kbpsPattern");
		MBPS_PATTERN = bundle.getString("mbpsPattern");
	}
	
	public UploadStatsView(String address)
	{
		super(address.equals(ChannelRegistry.getLocalName()));
		
		dateFormat = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.MEDIUM);
		
		stats = ChannelRegistry.getSource(address, RtpConstants.MEDIA_WB_BEST_EFFORT);
		this.address = address;
		
		// With no source yet, the tool label is left unset here, and refresh fills it in once a
		// source is found.
		if(stats != null)
		    setLabelValue(toolValueLabel, stats.tool + "/"+ ByteUtils.unsignedInt(stats.ssrc) + "/" + address);	
		
	    String media_wb_best_effort  =  ChannelRegistry.getChannelAddress(RtpConstants.MEDIA_WB_BEST_EFFORT);	
	    // The multicast label reads address/port and is set only when the registry has an address
	    // for this channel.
	    if(media_wb_best_effort != null)
	       setLabelValue(multicastValueLabel, media_wb_best_effort + "/" +  ChannelRegistry.getChannelPort(RtpConstants.MEDIA_WB_BEST_EFFORT));	
	 
	   localStatsPanel.remove(framesTitleLabel);
	   localStatsPanel.remove(framesValueLabel);
	   localStatsPanel.remove(formatTitleLabel);
	   localStatsPanel.remove(formatValueLabel);
	}

	@Override
	public String getStatType() {
		return RtpConstants.MEDIA_WB_BEST_EFFORT;
	}

	public void refresh()
	{
		try {
		 if (stats == null)
			stats = ChannelRegistry.getSource(address, RtpConstants.MEDIA_WB_BEST_EFFORT);
		 if (stats == null)
			return;
		 
		  String newValue = lookupStatName(stats.lastRtpFormat);
		  if (!formatValueLabel.getText().equals(newValue))
			if (newValue != null)
			   setLabelValue(formatValueLabel, newValue);
		 
		 // Dividing by 256.0 gives a fraction for formatPercent, so a value of 128 becomes 0.5.
		 newValue = Messages.formatPercent(stats.calcFractionLost / 256.0);
		 if (!packetValueLabel.getText().equals(newValue))
			setLabelValue(packetValueLabel, newValue);		 
		 newValue = String.valueOf(stats.calcCumPacketLost);
		 if (!lostValueLabel.getText().equals(newValue))
			setLabelValue(lostValueLabel, newValue);		 
		 newValue =  Messages.format(MILLISECOND_PATTERN, Math.round(stats.jitter));
		 if (!jitterValueLabel.getText().equals(newValue))
			setLabelValue(jitterValueLabel, newValue);		 
		 newValue = Messages.format(MILLISECOND_PATTERN, Math.round(stats.roundTripTime));
		 if (!roundTripValueLabel.getText().equals(newValue))
			setLabelValue(roundTripValueLabel, newValue);	
		
		 newValue = stats.tool + "/" + ByteUtils.unsignedInt(stats.ssrc) + "/" + address;
		 if (!toolValueLabel.getText().equals(newValue))
		    setLabelValue(toolValueLabel,newValue);
		 
	     // On a zero timestamp the data label is reset to lastFirstSeenText. That is the text the
	     // label held before the latest non-zero update, or a blank if none happened.
	     if (stats.lastHeardFromData == 0)
		   setLabelValue(lastDataValueLabel,lastFirstSeenText);
	     else {
		    String tmpV = Messages.formatDate(new Date(stats.lastHeardFromData),DateFormat.SHORT, DateFormat.MEDIUM);
		    lastFirstSeenText = lastDataValueLabel.getText();
		    if (!lastFirstSeenText.equals(tmpV))
		        setLabelValue(lastDataValueLabel,tmpV);
	     }

	     if (stats.lastHeardFromControl == 0)
		   setLabelValue(lastControlValueLabel,lastLastSeenText);
	     else {
	 		// The current label text is saved before the new control time is written, for reuse
	 		// when the timestamp is zero.
	 		lastLastSeenText = lastControlValueLabel.getText();
			String tmpV = Messages.formatDate(new Date(stats.lastHeardFromControl),DateFormat.SHORT, DateFormat.MEDIUM);
			if (!lastLastSeenText.equals(tmpV))
				setLabelValue(lastControlValueLabel, tmpV);
	     }

	     stats.updateRates();
	     int bps = (int)stats.bpsRate.getValue();// get bits rate
	     String numString;
	     // The unit is chosen by range. Under 1 gives ZERO_BPS_LABEL, under 1000 plain bps, and
	     // under 1000000 whole kbps (999999 gives 999). Higher rates give Mbps with one decimal,
	     // dividing as integers first: 1560000 / 100000 = 15, then 15 / 10.0 = 1.5.
	     if (bps < 1)
		     numString = ZERO_BPS_LABEL;
	     else if (bps < 1000)
		    numString = Messages.format(BPS_PATTERN, bps);
	     else if (bps < 1000000)
		    numString = Messages.format(KBPS_PATTERN, bps / 1000);
	     else
		    numString = 
			Messages.format(MBPS_PATTERN,
						   Messages.formatDecimal((bps / 100000) / 10.0));
	     setLabelValue(bandwidthValueLabel, numString);
	     
		 //update disagreement information
	     newValue = Messages.formatPercent(stats.fractionLost / 256.0);
	     if (!lastRatioText.equals(newValue)) {//update
	        lastRatioText = newValue;
		    setLabelValue(remotePacketValueLabel, lastRatioText);//update remote packet loss ratio
	    }

	     newValue = "" + stats.cumPacketLost;
	     if (!lastCountText.equals(newValue)) {//update
	        lastCountText = newValue;
		    setLabelValue(remoteLostValueLabel, lastCountText);//update remote packet loss
	     }

	     // With no receiver report heard, the text is a blank, which clears the label after a
	     // report has been shown.
	     if (stats.lastHeardFromReceiverReport == 0)
		     newValue = " ";
	     else
		     newValue = Messages.formatDate(new Date(stats.lastHeardFromReceiverReport),DateFormat.SHORT, DateFormat.MEDIUM);
	     if (!lastSeenText.equals(newValue)) {
		    lastSeenText = newValue;
		    setLabelValue(remoteLastReportValueLabel, lastSeenText);
	     }
	   
	    } catch (Exception ex) {
	      // Exceptions are printed and dropped, so one failed refresh does not propagate, and
	      // labels keep whatever was written before it.
	      ex.printStackTrace();
	    } 
	  
  
	}
	
}
