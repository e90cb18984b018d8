package unnamed;

import java.io.IOException;
import java.net.URL;
import java.util.Properties;

/**
 * Provides interface for managing audio support inside a conference.
 */

public interface AudioAgentControl
{
	public static final boolean DISABLED_FLAG = false;
	
  // Agent modes: sending is allowed in modes 0, 2 and 3,
  // receiving in all modes but 4.
  
	public final static int MODE_DEFAULT = 0;
  
	public final static int MODE_ONE = 1;
  
	public final static int MODE_TWO = 2;
  
	public final static int MODE_THREE = 3;
  
	/**
	 * Besides blocking send and receive, mode 4 removes the audio preference panel when the agent
	 * starts.
	 */
	public final static int MODE_FOUR = 4;

  /**
	 * Starts the audio agent.
	 */

  public void agentStart();

  /**
	 * Stops the audio agent.
	 */
  
  public void agentStop();

  /**
	 * Disconnects the audio agent from the room.
	 */

	public void agentLeave();

  /**
   * Reset the transport.
   */

	public void agentReset(boolean onviewer);
  
	/**
	 * Joins the specified conference.
	 */
  
  public void
  agentJoin(String host, int port, int sendPort, int ttl, URL serverURL, CipherParameters cp,
            String chan, String name, String showName)
          throws IOException;
  
  /**
   * Rejoins the specified conference.
   */
  
	public void
  agentRejoin(String host, int port, int sendPort, int ttl, URL serverURL, CipherParameters cp,
              String chan, String name, String showName)
          throws IOException;

	/**
	 * Takes one of the MODE constants. Any other value matches none of the send modes.
	 */
	public void setAgentMode(int mode);
  
  /**
	 * Sets the restrictions to apply.
	 * @param props A properties object containing the restrictions.
	 */

	public void setAgentRestrictions(Properties props);

  /**
   * Applies the specified moderations in run-time.
   */
  
  public void applyModerations(int moderations);

  /**
   * May return null.
   *
   * @return The audio input device currently associated with this agent
   */

  public ValueProvider getInputDevice();
  
  /**
   * May return null.
   *
   * @return The audio output device currently associated with this agent
   */

  public ExtendedValueProvider getOutputDevice();

}
