package unnamed;

public interface ChatWindowControl {

    void updatePresence(RtpPacket presence);
    void setCount(int count);
    void refresh();
    void reset();
    void setNonApplicableChat(boolean nonApplicableChat);
    void setShowSendButton(boolean showSendButton);
    void setShown(boolean show);
    void setResizable(boolean resizable);
    void setDialogResizable(boolean resizable);
}
