package unnamed;

import java.util.EventObject;
import java.util.Vector;

/**
 * Status event class. It is used to signal a change in the status 
 * related to a specific task.
 */
public class StatusEvent extends EventObject {

    /* Name of the event */
    public String name;

    /* Status */
    public boolean flag;

    /* Information */
    public Vector items;

    /* Time */
    public long timestamp;
    
    /**
     * Constructor for the event
     * @param name Name of the event
     */ 
    public StatusEvent(Object object, String name) {
	// This constructor leaves flag false and items null. timestamp is the creation time in
	// milliseconds since the epoch.
	super(object);
	this.name = name;
	this.flag = false;
	this.timestamp = System.currentTimeMillis();
    }

    /**
     * Constructor for the event
     * @param name Name of the event
     * @param flag Status of the event 
     * @param items event related information
     */ 
    public StatusEvent(Object object, String name, boolean flag, Vector items) {
	super(object);
	this.name = name;
	this.flag = flag;
	this.items = items;
	this.timestamp = System.currentTimeMillis();
    }
    
}
