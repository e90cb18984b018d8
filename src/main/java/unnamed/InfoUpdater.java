package unnamed;

/* InfoUpdater.java
 * Updates the text in the MemberInfoFrame
 */

public class InfoUpdater
	implements Combiner {
	
	public Object registration;
	
	public InfoUpdater() {
		// Asks TimerService to call combine every 1000 under the name "Info". The handle is kept
		// so unregister can stop it.
		this.registration = TimerService.getInstance().schedule(this, "Info", 1000);
	}
	
	public void unregister() {
		TimerService.getInstance().cancel(this.registration);
	}

	/**
	 * Both states are ignored. Each tick just refreshes every open frame.
	 */
	public Object combine(Object oldState, Object newState) {
		// Refresh all open info frames
		MemberInfoFrame.refreshAll();
		return null;
	}

}
