/*
 * Connects up to three agents so that, when frame grabbing is on, the MediaSync on each agent's
 * output device syncs against the input devices of the other enabled agents. The constructor
 * builds one MediaSync per non-null agent and subscribes to video preferences. updateEnabled()
 * rebuilds every stream list from scratch, and prefsChanged() starts or stops the syncs when the
 * lipsync preference changes.
 */
package unnamed;

public class SyncPair implements PrefsChangeListener {

    private VideoPreferences controller;

    /**
     * Each agent has one triplet of fields. The sync and video stay null when that agent was
     * passed as null.
     */
    private MediaSync firstSync;
    private ValueProvider firstVideo;
    private boolean firstEnabled;

    private MediaSync secondSync;
    private ValueProvider secondVideo;
    private boolean secondEnabled;

    private MediaSync thirdSync;
    private ValueProvider thirdVideo;
    private boolean thirdEnabled;

    public SyncPair(AudioAgentControl agent1, AudioAgentControl agent2, AudioAgentControl agent3) {
        ExtendedValueProvider output;
        if (agent1 != null) {
            output = agent1.getOutputDevice();
            firstSync = new MediaSync(output);
            firstVideo = agent1.getInputDevice();
        }
        if (agent2 != null) {
            output = agent2.getOutputDevice();
            secondSync = new MediaSync(output);
            secondVideo = agent2.getInputDevice();
        }
        if (agent3 != null) {
            output = agent3.getOutputDevice();
            thirdSync = new MediaSync(output);
            thirdVideo = agent3.getInputDevice();
        }

        controller = PreferencesDialog.getInstance().getVideoPreferences();
        // Without video preferences no listener is registered, and updateEnabled never adds
        // streams because each branch requires a non-null controller.
        if (controller != null) {
            controller.addVideoListener(this);
        } else {
            System.err.println("Video preferences not found!");
        }
    }

    public void updateEnabled(boolean agent1, boolean agent2, boolean agent3) {
        firstEnabled = agent1;
        secondEnabled = agent2;
        thirdEnabled = agent3;

        if (secondSync != null) {
            // clearAll() stops the sync and empties its list first, so each call starts from an
            // empty set. A sync stays stopped unless at least one other agent qualifies.
            secondSync.clearAll();
            // Sync against each of the other enabled agents.
            if (agent2 && agent1 && firstVideo != null && controller != null && controller.isFrameGrabbingEnabled()) {
                secondSync.addStream(firstVideo);
                // start() schedules its timer task only once, even when both branches here run.
                secondSync.start();
            }
            if (agent2 && agent3 && thirdVideo != null && controller != null && controller.isFrameGrabbingEnabled()) {
                secondSync.addStream(thirdVideo);
                secondSync.start();
            }
        }
        if (firstSync != null) {
            firstSync.clearAll();
            if (agent1 && agent2 && secondVideo != null && controller != null && controller.isFrameGrabbingEnabled()) {
                firstSync.addStream(secondVideo);
                firstSync.start();
            }
            if (agent1 && agent3 && thirdVideo != null && controller != null && controller.isFrameGrabbingEnabled()) {
                firstSync.addStream(thirdVideo);
                firstSync.start();
            }
        }
        if (thirdSync != null) {
            thirdSync.clearAll();
            if (agent3 && agent2 && secondVideo != null && controller != null && controller.isFrameGrabbingEnabled()) {
                thirdSync.addStream(secondVideo);
                thirdSync.start();
            }
            if (agent3 && agent1 && firstVideo != null && controller != null && controller.isFrameGrabbingEnabled()) {
                thirdSync.addStream(firstVideo);
                thirdSync.start();
            }
        }
    }

    public void prefsChanged(PrefsChangeEvent event) {
        if ("prineto.video.lipsync".equals(event.getKey())) {
            // Only syncs whose agents were last marked enabled are started. They reuse the stream
            // lists from the last updateEnabled() call, because stop() does not clear them, and
            // frame grabbing is not checked on this path.
            if (event.getNewBooleanValue()) {
                if (firstEnabled && firstSync != null)
                    firstSync.start();
                if (secondEnabled && secondSync != null)
                    secondSync.start();
                if (thirdEnabled && thirdSync != null)
                    thirdSync.start();
            } else {
                // Every existing sync stops regardless of the enabled flags, which also zeroes its
                // channel delays.
                if (firstSync != null)
                    firstSync.stop();
                if (secondSync != null)
                    secondSync.stop();
                if (thirdSync != null)
                    thirdSync.stop();
            }
        }
    }
}
