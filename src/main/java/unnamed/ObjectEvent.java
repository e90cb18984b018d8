package unnamed;

/**
 * Progress of an object that is still arriving: the bytes received of its transfer, or for a page
 * without a transfer, whether the page has finished loading. Two events on the same object are
 * equal, so an event can be removed by object.
 */
public class ObjectEvent implements Task
{
	private GraphObject object;
	private Transfer transfer;

	public ObjectEvent(GraphObject object, Transfer transfer)
	{
		this.object = object;
		this.transfer = transfer;
	}

	public void start() { }

	public void stop() { }

	public void copyFrom(Task task)
	{
		if(task != this && task instanceof ObjectEvent && ((ObjectEvent) task).transfer != null)
			transfer = ((ObjectEvent) task).transfer;
	}

	/** A finished object is drawn again in full. */
	public void handle(WhiteboardFrame frame)
	{
		if(frame != null && object instanceof Page) frame.selectObject(object);
	}

	public String getName()
	{
		return object.toString();
	}

	public int getProgress()
	{
		if(transfer != null)
			return transfer.size > 0 ? (int) (100L * transfer.receivedBytes / transfer.size) : 0;
		if(object instanceof Page) return ((Page) object).getMode() == Page.MODE_EDITABLE ? 100 : 0;
		return 100;
	}

	public boolean equals(Object other)
	{
		return other instanceof ObjectEvent && ((ObjectEvent) other).object == object;
	}

	public int hashCode()
	{
		return System.identityHashCode(object);
	}
}
