package unnamed;

/**
 * A tab of the chat tabs (ChatTabPanel): the public chat or a private chat.
 */
public interface TabItem {
}
