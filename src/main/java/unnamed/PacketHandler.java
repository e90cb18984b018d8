package unnamed;

import java.net.DatagramPacket;

/**
 * RtpSession2's receivers pass 0 for data and 1 for control.
 */
public interface PacketHandler {

     /**
      * Handle packet from socket of flag.
      */
    public Object handlePacket(int type, DatagramPacket packet);
    
    /**
     * Handle any exceptions.
     */
    public Object handleException(int type, Exception exception);
         
}
