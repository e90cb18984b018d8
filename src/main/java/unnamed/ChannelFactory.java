package unnamed;

/**
 * An application of this interface can provide channels for reporting
 * status information.
 */
public interface ChannelFactory
{
  /**
   * Creates a state channel for reporting operation and status information.
   *
   * @param _name is the unique name for the operation
   * @return the channel capable of reporting events or null is not able
   */
  StatusChannel createChannel(String _name);
}
