/*
 * Contract for a component that takes RTP packets, can be cleared, and sets agent mode and video
 * window options.
 */
package unnamed;

public interface ChatWindowControl {

    void receivePacket(RtpPacket packet);
    void setAgentMode(int mode);
    void clear();
    void setVideoFollowsAudio(boolean follows);
    void setLipsync(boolean lipsync);
    void setResizeVideoWindow(boolean resize);
    void setResizable(boolean resizable);
    void setFrameLimit(boolean limit);
}
