package unnamed;

/**
 * Callbacks for rejoining a session. joinedSession may run before or after handleRejoin, so
 * neither may depend on the other having run.
 */
public interface RejoinListener {
  /**
   * Handle the join request. Throw SessionException if the handling
   * fails.
   *
   * @param sdp the session description.
   * @return returns true if the session should be rejoined, false if
   *	     the session join process should be aborted.
   * @exception SessionException	the session join should be aborted
   */
  public boolean handleRejoin(SessionDescription sdp) throws SessionException ;

  /**
   * This method is called after the <code>Session</code> rejoiner has
   * an valid <code>id</code>.
   * <b>This method is not guaranteed to be called in a time sequential
   * order with the handleRejoin</b>
   * @param joinMode the join mode the session was activated with.
   */
  public void joinedSession(int joinMode);
}
