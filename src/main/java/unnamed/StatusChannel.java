package unnamed;

/**
 * A channel for reporting the state of an operation, created by a ChannelFactory.
 */
public interface StatusChannel
{
  /**
   * Reports a state change.
   *
   * @param _key names the item, e.g. "level:port"
   * @param _code is the state, an index into ColorDot.STATE_NAMES; 8 removes the item
   */
  void report(String _key, int _code);
}
