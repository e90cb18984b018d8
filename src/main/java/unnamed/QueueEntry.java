package unnamed;

/** Properties for datagram channel send queue element.
 **/

public class QueueEntry {


   // message to be sent

   public Message payload;

   // deadline time, -1 if unset

   public long deadline;


   // previous element (or null if head)

   public DatagramSession previous;


   // next element (or null if tail)

   public DatagramSession next;


   // queue entry index

   public int index;


   public QueueEntry() {
     // Index starts at -1 like deadline, marking it unset.
     index = -1;
     deadline = -1;
   }
}
