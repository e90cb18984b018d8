package unnamed;

/**
 * Receives progress and status codes from a worker.
 */
public interface ProgressListener
{
	/**
	 * Handles a progress or status code.
	 *
	 * @return a state the caller uses to decide whether to continue; negative when cancelled
	 */
	int handleEvent(int code, int value);
}
