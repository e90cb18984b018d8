package unnamed;

import java.util.EventListener;

/**
 * An interface for receiving state change events of members. ChannelRegistry raises them from
 * the member reports of the network agents: joined ("new"), started (description "changed"),
 * left ("left", a BYE), ended ("dead", timed out), audio started ("awake"), audio stopped
 * ("starved"), audio changed ("sleeping") and failed ("duplicate" CNAME). The event's type is
 * the SSRC, its name the medium and its member the ParticipantTable of the SSRC.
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
