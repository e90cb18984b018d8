package unnamed;

import java.util.TimerTask;

/**
 * Shows a received chat message once its member's display delay has passed.
 */
public class DelayedChatTask extends TimerTask {

    private ChatManager manager;
    private String sender;
    private String content;
    private boolean prv;
    private String name;
    private String sourceHost;

    public DelayedChatTask(ChatManager manager, String sender, String content, boolean prv, String name, String sourceHost) {
        this.manager = manager;
        this.sender = sender;
        this.content = content;
        this.prv = prv;
        this.name = name;
        this.sourceHost = sourceHost;
    }

    public void run() {
        manager.sendMessage(sender, content, prv, name, sourceHost);
    }
}
