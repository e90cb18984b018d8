/*
 * Schedules one delayed sendRaw of id to address on a ControlBus. The delay is a random fraction
 * of a time derived from the connection's entry count and bandwidth. The TimerService calls
 * combine when the delay expires. combine sends unless close has run, and both methods cancel the
 * stored handle.
 */
package unnamed;

public class ProxyTask implements Combiner
{

    public static final int HEADER_SIZE = 70;

    public ControlBus target;

    public Object handle;

    public String id;

    public String address;

    public boolean closed = false;

    public ProxyTask(final ControlBus target, final String id,
                     final String address)
    {

        // If any argument is null, or no proxy connection is available, the constructor returns
        // without scheduling and handle stays null.
        if (target == null || id == null || address == null)
        {
            return;
        }

        this.target = target;
        this.address = address;
        this.id = id;

        DatagramSession connection = null;
        try
        {
            connection = ControlBusProxy.getInstance().getConnection();
        }
        catch (Exception e)
        {
        }

        if (connection == null)
        {
            System.err.println("ProxyConnection not initialized");
            return;
        }

        int count = connection.getEntryCount();

        // HEADER_SIZE is added to the lengths of id and address to give the size of one entry.
        int length = id.length() + address.length() + HEADER_SIZE;

        double bwb = BandwidthManager2.defaultBandwidthForBps(connection.timeToLive) * 0.5 / 8d;

        // bwb is half the default bandwidth divided by 8. For example, length 100, count 10 and
        // bwb 1000 give length*count/bwb = 1 second, so the delay is a random value up to 1000 ms.
        int delay = (int) (length * count / bwb * 1000.0 * Math.random()); // random scheduling

        handle = TimerService.getInstance().schedule(this, null, delay);
        return;
    }

    public void close()
    {
        closed = true;
        TimerService.getInstance().cancel(this.handle);
    }

    public Object combine(final Object left, final Object right)
    {
        if (closed == true)
        {
            return null;
        }
        target.sendRaw(address, id);
        TimerService.getInstance().cancel(this.handle);
        return null;
    }

}
