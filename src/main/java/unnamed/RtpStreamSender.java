/*
 * Sends periodic RTCP reports for one source through RtcpTimer. start registers this object with
 * an interval computed by control. Each timer call builds a report from info, parameters and
 * control's pending count, sends it through sink and returns the next interval, which control
 * computes from the sent packet's length. stop sends the packet from RtpComposer.createByePacket,
 * removes the timer and detaches the builder.
 */
package unnamed;

import java.net.DatagramPacket;
import java.util.Hashtable;

public class RtpStreamSender implements Combiner
{
    /**
     * A distinct String object. combine tests it with ==, so only this exact instance counts as
     * the timer call.
     */
    public static final String TIMER_NAME = new String("");
    public DatagramSession sink;
    public RtpSession control;
    public RtpComposer builder;
    public RtpSource info;
    public Hashtable parameters;
    public int sendFlags;

    public RtpStreamSender(DatagramSession sink, 
                           RtpComposer builder, 
                           RtpSource info,
                           RtpSession control,
                           Hashtable parameters, 
                           int sendFlags) 
    {
        this.sink = sink;
        this.info = info;
        this.control = control;
        this.parameters = parameters;
        this.sendFlags = sendFlags;

        attachSource(builder);
    }

    synchronized public void attachSource(RtpComposer builder) 
    {
        // Keeps the first builder and ignores later calls until stop sets the field back to null.
        if (this.builder == null) 
        {
            this.builder = builder;

            if (builder != null)
                builder.setListener(this);
        }
    }

    synchronized public void start() 
    {
        // Registers only once per object; calling start again while the timer exists does nothing.
        if (RtcpTimer.hasTimer(this, null) == false) 
        {
			int interval = control.calculateInterval(0, info);
            RtcpTimer.addTimer(this, TIMER_NAME, interval);

            // Records info under its ssrc in the shared parameters table.
            parameters.put(new Integer(info.ssrc), info);
            control.reportNewMember(info, false);
        }
    }

    synchronized public void stop() 
    {
        stop(null);
    }

    public Object combine(Object source, Object eventArgs) 
    {
        // Local copy, so a stop on another thread that nulls the field cannot cause a null
        // dereference partway through this call.
        RtpComposer builder = this.builder;
        if (eventArgs == RtpStreamSender.TIMER_NAME && builder != null) 
        {
            DatagramPacket pkt = builder.createRtcpPacket(info, parameters, control.getPendingCount(), sendFlags > 0);

            sendPacket(pkt);
            int interval =  control.calculateInterval(pkt.getLength(), info);
            // RtcpTimer uses this Integer as the delay until the next call.
            return new Integer(interval);
        }
        return null;		    
    }

    public void sendMessage(String message) 
    {
        sendPacket(RtpComposer.createByePacket(info.ssrc, message));
    }

    public void sendPacket(DatagramPacket pkt) 
    {
        sink.sendPacket(pkt, Integer.MIN_VALUE);
    }

    public void stop(String message) 
    {
        sendMessage(message);
        RtcpTimer.removeTimer(this, TIMER_NAME);
        builder = null;
    }
}
