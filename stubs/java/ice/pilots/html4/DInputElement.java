/*
 * Stand-in for ICEbrowser's ice.pilots.html4.DInputElement: a form input.
 */
package ice.pilots.html4;

public class DInputElement extends DNode {

    private String type;

    DInputElement(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }
}
