/*
 * Records, for one peer SSRC, the last-use time of each of six media labels. getTime and setTime
 * pick the field by comparing the interned label against the RtpConstants values by reference.
 * Equality depends on the SSRC alone.
 */
package unnamed;

public class PeerStats {
	
	private int sourceId;
	private int ssrc;
	private long audioTime, controlTime, dataTime, videoTime,
			reportTime, webTime;

	public PeerStats(int sourceId, int ssrcId) {
		this.sourceId = sourceId;
		this.ssrc = ssrcId;
	}

	public int getSsrc() {
		return ssrc;
	}

	public long getTime(String mode) {
		// Interning lets == match the constants. An unknown label reads as 0 and is ignored on
		// write.
		mode = mode.intern();
		if (mode == RtpConstants.MEDIA_AUDIO)
			return audioTime;
		else if (mode == RtpConstants.MEDIA_MSTAR_CONTROL)
			return controlTime;
		else if (mode == RtpConstants.MEDIA_VIDEO)
			return videoTime;
		else if (mode == RtpConstants.MEDIA_WB_RELIABLE)
			return dataTime;
		else if (mode == RtpConstants.MEDIA_WB_BEST_EFFORT)
			return reportTime;
		else if (mode == RtpConstants.MEDIA_WEB)
			return webTime;
		else
			return 0;
	}

	public void setTime(String mode, long time) {
		mode = mode.intern();
		if (mode == RtpConstants.MEDIA_AUDIO)
			audioTime = time;
		else if (mode == RtpConstants.MEDIA_MSTAR_CONTROL)
			controlTime = time;
		else if (mode == RtpConstants.MEDIA_VIDEO)
			videoTime = time;
		else if (mode == RtpConstants.MEDIA_WB_RELIABLE)
			dataTime = time;
		else if (mode == RtpConstants.MEDIA_WB_BEST_EFFORT)
			reportTime = time;
		else if (mode == RtpConstants.MEDIA_WEB)
			webTime = time;
	}

	@Override
	public boolean equals(Object o) {
		// sourceId plays no part in equality.
		if (o instanceof PeerStats)
			return ssrc == ((PeerStats) o).ssrc;
		return false;
	}

}
