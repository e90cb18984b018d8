package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;

/*
 * Shares a freshly arrived object among subscribers.
 * Usage: dispatcher.subscribe(), dispatcher.broadcast(sender, object)
 */
public class Dispatcher {

	public Hashtable subscribers;
	//Specifies whether broadcasts are also delivered back to the sender
	public boolean deliverToSelf = false;

	public Dispatcher(boolean deliverToSelf) {
		subscribers = new Hashtable();
		setDeliverToSelf(deliverToSelf);
	}

	public Subscriber subscribe() {
		Subscriber tmp = new Subscriber(this);
		subscribers.put(tmp, tmp);
		return tmp;
	}

	public void setDeliverToSelf(boolean value) {
		this.deliverToSelf = value;
	}

	public boolean isDeliverToSelf() {
		return this.deliverToSelf;
	}

	public void reset() {
		subscribers.clear();
		deliverToSelf = false;
	}

	public void unsubscribe(Subscriber s) {
		subscribers.remove(s);
	}

	public void broadcast(Subscriber sender, Object msg) {
		Enumeration enumeration = subscribers.elements();
		while (enumeration.hasMoreElements()) {
			Subscriber subscriber = (Subscriber) enumeration.nextElement();
			//Skips the sender unless deliverToSelf is set
			if (!deliverToSelf && sender.equals(subscriber) || subscriber == null) {
				continue;
			}
			subscriber.pushDirect(msg);
		}
	}
}
