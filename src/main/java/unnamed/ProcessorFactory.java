package unnamed;

/**
 * Creates a debug window for each SRM channel, showing the state of its packets.
 */
public class ProcessorFactory implements ChannelFactory
{
  public StatusChannel createChannel(String _name)
  {
    return new DefaultProcessor(_name, true);
  }
}
