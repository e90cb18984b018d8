/*
 * Outward view of the whiteboard: sending single, keyed or header-tagged operation batches,
 * flattening a graph object into operations, and querying connection, member count and member
 * activity.
 */
package unnamed;

import java.util.Vector;

public interface WhiteboardApi {

    // Whiteboard API ///////////////////////////////////////////////////////
    
    public void sendOperation(Operation op, int channel);
    
    public void sendOperationOnChannel(Operation op, int channel, int key);
    
    public void sendOperations(Operation[] ops, Key key, int type);
    
    public void collectPackageOps(GraphObject obj, Vector ops);
    
    public boolean isConnected();
    
    public int getMemberCount();
    
    public boolean isMemberBusy(int id);
}
