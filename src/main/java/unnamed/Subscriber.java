/*
 * A Mailbox whose push broadcasts through its Dispatcher to other subscribers, while pushDirect
 * queues the item locally.
 */
package unnamed;

public class Subscriber extends Mailbox {

	public Dispatcher dispatcher;

	public Subscriber(Dispatcher dispatcher) {
		this.dispatcher = dispatcher;
	}

	public void unsubscribe() {
		dispatcher.unsubscribe(this);
	}

	@Override
	public void push(Object item) {
		dispatcher.broadcast(this, item);
	}

	public void pushDirect(Object item) {
		super.push(item);
	}
}
