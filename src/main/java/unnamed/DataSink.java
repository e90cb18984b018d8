/*
 * Declares calls to deliver or remove an object, send a topic notification with a priority, and
 * send a sized byte buffer tied to an object.
 */
package unnamed;

public interface DataSink {
    
    public void deliverObject(Object data);
    
    public void removeObject(Object data);
    
    public void sendNotification(String topic, int priority);
    
    public void sendBytes(Object data, byte[] dataBuf, int size);
}
