package unnamed;

import java.util.EventListener;

/**
 * An interface for receiving audio state change events of members.
 */

public interface AudioEventListener2 extends EventListener
{
  /**
   * AudioAgentWrapper acts only on the three onAudio callbacks; the other callbacks are empty
   * there.
   */
  public void onEventStarted(MemberEvent evt);

  public void onEventEnded(MemberEvent evt);

  public void onAudioStopped(MemberEvent evt);

  public void onAudioChanged(MemberEvent evt);

  public void onEventJoined(MemberEvent evt);

  public void onAudioStarted(MemberEvent evt);

  public void onEventLeft(MemberEvent evt);

  public void onEventMuted(MemberEvent evt);

  public void onEventUnmuted(MemberEvent evt);

  public void onEventFailed(MemberEvent evt);

  public void onEventClosed(MemberEvent evt);
}
