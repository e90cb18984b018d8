package unnamed;

import java.net.InetAddress;

/**
 * clone is shallow, so a copy shares vcrId, address and sender with the original.
 */
public class SessionConfig implements  Cloneable {

  /**
   * Tells if this config is ready, i.e. has paramaters set.
   */
  public boolean ready = false;

  /**
   * Should multicasted packets be send over multiple sub-nets
   * -1 = default (single subnet)
   */
  public int ttl = -1;

  /** 
   *  The name of the session
   */
  public String name = null;

  /**
   * The address of the session
   */
  public InetAddress address = null;

  /**
   * The number of channels that should recieve data
   */
  public int channels = 2;

  /**
   * The UDP port of the session
   */
  public int port = 0;

  /**
   * How long to wait for a session response.
   */
  public int timeout = -1;

  /**
   * Password, if needed
   */
  public String password = null;

  /**
   * True if we want to join and receive content.
   */
  public boolean connected;

  /**
   * The <code>VcrId</code> for this session
   */
  public VcrId vcrId;

  /**
   * The unique id for the session.
   */
  public String sessionId = null;

  /**
   * If this is a recording session bring up the Recorder!
   */
  public boolean recording = false;

  /**
   * If data (audio) should be transfered securely.
   */
  public boolean secure = false;
  
  /**
   * If data (audio) should be transfered encrypted.
   */
  public boolean encrypted = false;

  /**
   * If this session is paused at start
   */
  public boolean paused = false;

  /**
   * Some message
   */
  public String message = null;

  /**
   * How should data (audio) be signed.
   */
  public CipherParameters sender;

  /**
   * Tells that Known senders should be stored.
   */
  public boolean flagR = false;

  /**
   * Create an empty SessionConfig
   */
  public SessionConfig() {
    vcrId = new VcrId();
  }

  /**
   * A SessionConfig that will create a playback.
   */
  public SessionConfig(String protocol, int port, int ttl) {
    vcrId = new VcrId();
    this.name = protocol;
    this.port = port;
    // The ttl argument goes into vcrId.level. The ttl field stays -1.
    vcrId.level = ttl;
    vcrId.playing = true;
    connected = true;
    // ready stays false because the remaining parameters are still unset.
    ready = false;
  }

  /**
   * A SessionConfig that will create a recording session.
   */
  public SessionConfig(String protocol, int port, int ttl, boolean secure) {
    vcrId = new VcrId();
    this.name = protocol;
    this.port = port;
    vcrId.level = ttl;
    // The fourth argument sets recording. The secure field keeps false.
    recording = secure;
    vcrId.playing = false;
    connected = true;
    ready = false;
  }

  public Object clone() { 
    try {
      return super.clone();
    } catch (CloneNotSupportedException e) {
      // Cannot be reached while the class implements Cloneable.
      return null;
    }
  }

}
