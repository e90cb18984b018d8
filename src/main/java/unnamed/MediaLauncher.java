/*
 * Joins one media stream from a MediaDescription on a background thread that the constructor
 * starts, and joinAndGetResult lets the caller wait for the outcome. run passes the description to
 * launchFromDescriptor, which parses ports, TTL and URL, applies direction attributes and reports
 * progress 5 and 10 around startPlayback. startPlayback sets per-media system properties and calls
 * agentJoin or agentRejoin. Any exception leaves success false, reports progress -1, and stops and
 * leaves the media engine.
 */
package unnamed;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;

import javax.swing.JOptionPane;

import prineto.gfx.PrinetoMainFrame;
import prineto.util.ErrorMessage;

public class MediaLauncher implements Runnable, LauncherStrings {

	public Thread thread;
	public AudioAgentControl mediaEngine;
	public MediaDescription mediaInfo;
	public CipherParameters securityInfo;
	public int mediaIndex;
	public String extraParams;
	public String mediaName;
	public String displayTitle;
	public boolean success;
	public ProgressListener progressListener = null;
	public boolean reuseSession = false;

	public MediaLauncher(AudioAgentControl mediaEngine, MediaDescription mediaInfo,
			CipherParameters securityInfo, int mediaIndex,
			String extraParams, ProgressListener pl, boolean reuse) {
		this.mediaEngine = mediaEngine;
		this.mediaInfo = mediaInfo;
		this.securityInfo = securityInfo;
		this.mediaIndex = mediaIndex;
		this.extraParams = extraParams;
		progressListener = pl;
		reuseSession = reuse;

		// The thread starts inside the constructor, so every field it reads must be assigned above
		// this line.
		thread = ThreadUtil.createThread(this,"mStar - LauncherThread");
		thread.start();
	}

	/**
	 * join makes the success value written by run visible here. If the wait is interrupted, the
	 * current value, which may still be false, is returned.
	 */
	public boolean joinAndGetResult() {
		if (thread != null)
			try {
				thread.join();
			} catch (InterruptedException e) {
				System.err.println("joinThread InterruptedException " + e);
				if (TimeBomb.checkEnabled)
					e.printStackTrace();
			}
		return success;
	}

	public String getMediaName() {
		return mediaName;
	}


	private void launchFromDescriptor(MediaDescription desc,
			CipherParameters security, String params)
			throws IOException {

		String ttlString = null;
		mediaName = desc.getProtocol();
		URL url = null;
		String urlString = desc.getUrl();
		String listenOn = desc.getAddress();
		String listenPortString = desc.getPortString();
		String sendPortString = desc.getSendPort();
		ttlString = desc.getTtlString();
		String formatName = desc.getFormatName();
		String protoVersion = null;
		String rtpPort = sendPortString;

		String[] args = { mediaName, listenOn, rtpPort };
		// displayTitle is built from the media name, address and send port string before any
		// parsing, so it is already set if a later step fails.
		displayTitle = Messages.format(failedConnectingMediaPattern, args);
		int port;
		try {
			// The listen port is required. If it does not parse, an error dialog is shown and the
			// method throws without starting playback.
			port = Integer.parseInt(listenPortString);
		} catch (Exception ex) {
			System.err.println("Error parsing port, " + ex);
			ErrorMessage.showErrorMessage(null,
					MediaLauncher.parsingErrorHeader,
					MediaLauncher.parsingErrorMessage, "");
			throw new IOException("Error parsing port", ex);
		}

		rtpPort = sendPortString;
		int sendPort = 0;
		try {
			sendPort = Integer.parseInt(sendPortString);
			// A send port of -1, or one that fails to parse, becomes 0.
			if (sendPort == -1) {
				sendPort = 0;
			}
		} catch (Exception ex) {
			sendPort = 0;
		}

		// A missing or unparsable TTL becomes 0.
		int ttl = 0;
		try {
			if (ttlString != null)
				ttl = Integer.parseInt(ttlString);
		} catch (NumberFormatException exp) {
			System.err.println("Error parsing ttl, " + exp);
			ttl = 0;
		}

		try {
			if (urlString != null)
				url = new URL(urlString);
		} catch (MalformedURLException ex) {
			System.err.println("Error parsing url, " + ex);
			ErrorMessage.showErrorMessage(null,
					MediaLauncher.parsingErrorHeader,
					MediaLauncher.parsingErrorMessage, "");
			throw new IOException("Error parsing url", ex);
		}

		// sendonly moves the parsed listen port to the send side, so listen port 5004 becomes
		// sendPort 5004 with port 0. recvonly clears the listen address and keeps both ports.
		if (desc.getAttribute("sendonly")!=null) {
			sendPort = port;
			port = 0;
		} else if (desc.getAttribute("recvonly")!=null) {
			listenOn = null;
		}

		boolean ccEnable = (desc.getAttribute("cc_enable") != null);
		String ccFloor = desc.getAttribute("cc_floor");
		
		if (progressListener != null){
			progressListener.handleEvent(desc.getPort(), 5);
		}
		
		startPlayback(mediaName, formatName, listenOn, port, sendPort, ttl,
				url, security, params, ccEnable, ccFloor, mediaIndex);		
		
		if (progressListener != null){
			progressListener.handleEvent(desc.getPort(), 10);
		}

	}

	private void startPlayback(String mediaName, String formatName,
			String listenOn, int listenPort, int sendPort, int ttl,
			URL url, CipherParameters security, String params,
			boolean ccEnable, String ccFloor,
            int mediaIndex) throws IOException {

		// With no media engine a dialog is shown and the method returns normally, so run still
		// sets success to true.
		if (mediaEngine == null) { // unsupported
			String title;
			String message;

			if ("application".equals(mediaName)) {
				message = Messages.format(applicationTypeUnsupportedMessage,
						mediaName + '/' + formatName);
				title = Messages.format(applicationTypeUnsupportedHeader,
						mediaName + '/' + formatName);
				JOptionPane.showOptionDialog(new IconFrame(), message, title,
						JOptionPane.DEFAULT_OPTION, JOptionPane.ERROR_MESSAGE,
						null, okButtons, okButtons[0]);

			} else {
				message = Messages.format(mediaTypeUnsupportedMessage,
						mediaName);
				title = Messages.format(mediaTypeUnsupportedHeader, mediaName);
				JOptionPane.showOptionDialog(new IconFrame(), message, title,
						JOptionPane.DEFAULT_OPTION, JOptionPane.ERROR_MESSAGE,
						null, okButtons, okButtons[0]);
			}
			return;
		}

		// handle sdp attribs
		if (ccEnable) {
			System.setProperty("mstar." + mediaName + ".cc_enable", "true");
			if (ccFloor!=null){
				System.setProperty("mstar." + mediaName + ".cc_floor", ccFloor);				
			} else {
				System.setProperty("mstar." + mediaName + ".cc_floor", String.valueOf(0.3));
			}
		} else {
			System.setProperty("mstar." + mediaName + ".cc_enable", "false");
		}

		PrinetoMainFrame.setSecurityInfo(security, mediaName);

		// reuseSession selects agentRejoin instead of agentJoin, with the same arguments.
		if (reuseSession){
			mediaEngine.agentRejoin(listenOn,listenPort,sendPort,ttl,url,
    				security,params,mediaName,formatName);	
		} else {
			mediaEngine.agentJoin(listenOn,listenPort,sendPort,ttl,url,
    				security,params,mediaName,formatName);	
		}		
	}

	public void run() {
		try {
			launchFromDescriptor(mediaInfo, securityInfo, extraParams);
			success = true;
		} catch (Exception e) {
			// Cleanup has its own catch, so a failure here only prints a trace.
			try {
				System.err.println("Error joining media " + mediaName + " port="
						+ mediaInfo.getPort() + " <" + e + ">");
				if (progressListener!=null){
					progressListener.handleEvent(mediaInfo.getPort(), -1);
				}
				if (mediaEngine != null) {
					mediaEngine.agentStop();
					mediaEngine.agentLeave();
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	}

}
