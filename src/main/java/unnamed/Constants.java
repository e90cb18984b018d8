/*
 * Shared configuration values: a default timeout, names of the display types, two session URLs and
 * a top-frame target, the file extensions treated as viewable, a check interval and the three
 * prompt modes.
 */
package unnamed;

public interface Constants {

    /**
     * 2*60*1000 = 120000 milliseconds, that is two minutes.
     */
    int DEFAULT_TIMEOUT_MS = 2*60*1000;

    String DISPLAY_TYPE = "display";
    String DISPLAY_SUBFRAME_TYPE = "display-subframe";
    String DISPLAY_FILEDIST_TYPE = "display-filedist";
    String DISPLAY_CHAT_TYPE = "display-chat";

    String SESSION_DIRECTORY_URL = "http://sessiondirectory/";
    String MWEB_URL = "http://mweb/";
    String TOP_FRAME_TARGET = "_top";

    final String VIEWABLE_EXTENSIONS[] = new String[] { "html", "htm",  "shtml",
                                                                "java", "ps", "au",
                                                                "txt", "pdf", "dvi", "doc" };

    int CHECK_INTERVAL = 90;

    final String PROMPT_NEVER = "never";
    final String PROMPT_ASK = "prompt";
    final String PROMPT_ALWAYS = "always";
}
