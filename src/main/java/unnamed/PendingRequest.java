package unnamed;

/**
 * One update request of this client, as the RequestManager keeps it. An INITIAL request asks the
 * session who can update us; the first updater to answer is asked for the page index, then for
 * the first page still to be loaded (the top level object). An UPDATE request asks for one
 * object; the first member to promise it is asked for the object's package. A TOP_LEVEL request
 * asks for the top object of an unknown object, and becomes an UPDATE of that object. The
 * request is sent again while no answer comes, up to RequestManager.MAX_RETRIES times.
 *
 * Request payload: type, session id (the addressed updater's for PAGE_INDEX and PAGE), request
 * id, priority, version (short).
 */
public class PendingRequest
{
	private static final int RETRY_DELAY = 1000;

	public byte requestId;
	public Key objectId;
	public byte type;
	public int version;
	public boolean cancelled;
	public Object timer;

	private RequestManager manager;
	private int sessionId;
	private int retries;

	public PendingRequest(byte requestId, Key objectId, int type, RequestManager manager, int sessionId)
	{
		this.requestId = requestId;
		this.objectId = objectId;
		this.type = (byte) type;
		this.manager = manager;
		this.sessionId = sessionId;
	}

	/** The session this request waits on: ours until an updater answers, then the updater's. */
	public int getSessionId()
	{
		return sessionId;
	}

	public void setVersion(int version)
	{
		this.version = version;
	}

	public void send()
	{
		byte[] payload = new byte[9];
		payload[0] = type;
		ByteUtils.writeInt(sessionId, payload, 1);
		payload[5] = requestId;
		payload[6] = 5;
		ByteUtils.writeShort((short) version, payload, 7);
		manager.sendOperation(new Operation((byte) 67, objectId, null, payload, true), 0, -1);
		retry();
	}

	/** Sends the request again after a while, unless an answer comes first. */
	public void retry()
	{
		manager.scheduleRetry(RETRY_DELAY, this);
	}

	/** The retry timer ran out: send again, or give up after the last try. */
	public void fire()
	{
		if(cancelled) return;
		if(++retries > RequestManager.MAX_RETRIES)
		{
			manager.canUpdate(this);
			finish();
			return;
		}
		send();
	}

	private void finish()
	{
		cancelled = true;
		manager.removeRequest(this);
	}

	public void handleResponse(Operation op)
	{
		if(cancelled || op.payload.length < 10) return;
		switch(type)
		{
		case RequestManager.REQ_INITIAL:
			// The first updater's promise: learn our own next sequence, then ask it for the page index
			int count = op.payload[9];
			int pos = 10;
			for(int i = 0; i < count && pos + 2 <= op.payload.length; i++)
			{
				int tag = op.payload[pos];
				int length = op.payload[pos + 1] & 0xff;
				if(tag == 0 && length == 4) manager.setSessionCounter(ByteUtils.readInt(op.payload, pos + 2));
				pos += 2 + length;
			}
			askUpdater(op.sequence, RequestManager.REQ_PAGE_INDEX);
			break;
		case RequestManager.REQ_UPDATE:
			askUpdater(op.sequence, RequestManager.REQ_PAGE);
			break;
		case RequestManager.REQ_TOP_LEVEL:
			if(op.firstKey != null) manager.moveRequest(objectId, op.firstKey, this);
			break;
		case RequestManager.REQ_PAGE_INDEX:
			// End of the page index: show the first page still to be loaded, and ask the same
			// updater for it
			Key top = manager.selectTopLevel(null);
			if(top == null) finish();
			else
			{
				objectId = top;
				askUpdater(sessionId, RequestManager.REQ_PAGE);
			}
			break;
		default:
			// End of the object's package
			finish();
		}
	}

	private void askUpdater(int updater, byte next)
	{
		sessionId = updater;
		type = next;
		retries = 0;
		send();
	}
}
