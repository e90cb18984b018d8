/*
 * Serializable int call id whose equality and hash both come from the number, so equal ids match
 * as Hashtable keys.
 */
package unnamed;

import java.io.Serializable;

/**
 * <b>Call id</b><br>
 */

public class CallId implements Serializable {

    private int id;

    public CallId(int id) {
	this.id = id;
    }

    public int getId() {
	return  id;
    }
    
    public int hashCode() {
	return getId();
    }

    public boolean equals(Object o) {
	if(o instanceof CallId)
	    return hashCode() == ((CallId)o).hashCode();
	else
	    return false;
    }

    public String toString() {
	return String.valueOf(getId());
    }
}
