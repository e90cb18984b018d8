/*
 * Stand-in for ICEbrowser's ice.storm.PilotInfo: describes a pilot and its content types.
 */
package ice.storm;

public class PilotInfo {

    private String author;
    private String className;
    private String description;
    private String name;
    private String version;
    private boolean enabled = true;
    private String[] types;

    public PilotInfo() {
    }

    public void setAuthor(String s) {
        author = s;
    }

    public void setClassName(String s) {
        className = s;
    }

    public void setDescription(String s) {
        description = s;
    }

    public void setName(String s) {
        name = s;
    }

    public void setVersion(String s) {
        version = s;
    }

    public void setEnabled(boolean b) {
        enabled = b;
    }

    public void setSupportedContentTypes(String[] t) {
        types = t;
    }

    public String[] getSupportedContentTypes() {
        return types;
    }

    boolean supports(String type) {
        for (int i = 0; enabled && types != null && i < types.length; i++) {
            if (types[i].equals(type)) {
                return true;
            }
        }
        return false;
    }
}
