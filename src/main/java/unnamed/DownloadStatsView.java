/*
 * Shows statistics for one RTP source, found by address, on the RtpConstants.MEDIA_WB_RELIABLE
 * channel, using the labels of StatsPanel. The constructor looks up the source and the channel
 * address once and removes the frames and format rows. Each refresh call then re-reads the
 * RtpSource fields, formats them, and writes a label only when its text has changed. If the source
 * is not known at construction, refresh repeats the lookup until it succeeds.
 */
package unnamed;

import java.text.DateFormat;
import java.util.Date;
import java.util.ResourceBundle;

public class DownloadStatsView extends StatsPanel
{
	public String address;
	/**
	 * Null until ChannelRegistry returns a source for this address and channel, so refresh keeps
	 * retrying the lookup while it is null.
	 */
	public RtpSource stats;

	// initialize last values with blank, instead of null,
	// since empty labels will not be shown on the screen
	// and we'll get better visual results if labels 
	// contain blank instead of null
	public String lastFirstSeenText = " ";
	public String lastLastSeenText = " ";

	/**
	 * These hold the texts last written to the remote loss ratio, remote lost count and last
	 * receiver report labels. Refresh compares new text with these fields, not with the label
	 * text.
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
		// Every pattern is read once when the class loads. A missing key makes getString throw
		// MissingResourceException, which fails class initialisation.
		ResourceBundle bundle = Messages.getBundle();
		
		
		PERCENT_PATTERN = bundle.getString("procentPattern");
		MILLISECOND_PATTERN = bundle.getString("millisecondPattern");

		FPS_PATTERN = bundle.getString("fpsPattern");
		ZERO_BPS_LABEL = bundle.getString("zeropBpsLabel");
		BPS_PATTERN = bundle.getString("bpsPattern");
		KBPS_PATTERN = bundle.getString("kbpsPattern");
		MBPS_PATTERN = bundle.getString("mbpsPattern");
	}
	
	public DownloadStatsView(String address)
	{
		super(address.equals(ChannelRegistry.getLocalName()));
		stats = ChannelRegistry.getSource(address, RtpConstants.MEDIA_WB_RELIABLE);
		this.address = address;
		// The tool label reads tool/ssrc/address, with the ssrc passed through
		// ByteUtils.unsignedInt. Without a source it stays unset until a refresh finds one.
		if(stats != null)
		    setLabelValue(toolValueLabel, stats.tool + "/"+ ByteUtils.unsignedInt(stats.ssrc) + "/" + address);	
	    String media_wb_reliable =  ChannelRegistry.getChannelAddress(RtpConstants.MEDIA_WB_RELIABLE);	
	    if(media_wb_reliable != null)
	            setLabelValue(multicastValueLabel, media_wb_reliable + "/" +  ChannelRegistry.getChannelPort(RtpConstants.MEDIA_WB_RELIABLE));	
		// The frames and format rows are taken off the local panel, so only the other rows are
		// laid out.
		localStatsPanel.remove(framesTitleLabel);
		localStatsPanel.remove(framesValueLabel);
		localStatsPanel.remove(formatTitleLabel);
		localStatsPanel.remove(formatValueLabel);
	}
	
	@Override
	public String getStatType() {
		return RtpConstants.MEDIA_WB_RELIABLE;
	}
	
	public void refresh()
	{	  
		   try {
			   if (stats == null)
				stats = ChannelRegistry.getSource(address, RtpConstants.MEDIA_WB_RELIABLE);
			    if (stats == null)
					return;

			    
			    //update format
				String newValue = lookupStatName(stats.lastRtpFormat);
				// The format label is written only when the name lookup returns non-null and the
				// name differs from the label.
				if (!formatValueLabel.getText().equals(newValue))
				    if (newValue != null)
				    	setLabelValue(formatValueLabel, newValue);

				// Dividing by 256.0 turns the value into a fraction before formatPercent, e.g. 64
				// becomes 0.25.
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
				
				
				// On a zero timestamp the label is set to lastFirstSeenText. That field holds the
				// label text from before the most recent non-zero update, or a blank if none has
				// happened.
				if (stats.lastHeardFromData == 0)					
					setLabelValue(lastDataValueLabel,lastFirstSeenText);
				else {
					String tmpV = Messages.formatDate(new Date(stats.lastHeardFromData), DateFormat.SHORT, DateFormat.MEDIUM);
					lastFirstSeenText = lastDataValueLabel.getText();
					if (!lastFirstSeenText.equals(tmpV))
						setLabelValue(lastDataValueLabel, tmpV);
				}

				if (stats.lastHeardFromControl == 0)					
					setLabelValue(lastControlValueLabel,lastLastSeenText);
				else {
					lastLastSeenText = lastControlValueLabel.getText();
					String tmpV = Messages.formatDate(new Date(stats.lastHeardFromControl), DateFormat.SHORT, DateFormat.MEDIUM);					
					if (!lastLastSeenText.equals(tmpV))
						setLabelValue(lastControlValueLabel, tmpV);
				}

				stats.updateRates();
				int bps = (int)stats.bpsRate.getValue();

				String numString;
				// The unit is picked by range. Below 1 shows ZERO_BPS_LABEL, below 1000 plain bps,
				// and below 1000000 whole kbps (45678 gives 45). Anything higher is Mbps with one
				// decimal: 2345678 / 100000 = 23, then 23 / 10.0 = 2.3. The result is written on
				// every pass without comparison.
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

				if (stats.lastHeardFromReceiverReport == 0)
				    newValue = " ";
				else
				    newValue = Messages.formatDate(new Date(stats.lastHeardFromReceiverReport),DateFormat.SHORT, DateFormat.MEDIUM);
				if (!lastSeenText.equals(newValue)) {//update
				    lastSeenText = newValue;
				    setLabelValue(remoteLastReportValueLabel, lastSeenText);
				}
				
		   } catch (Exception ex) {
			 // Any exception is printed and swallowed, leaving the labels as far as this pass got.
			 ex.printStackTrace();   
		   }  
	}
	
}
