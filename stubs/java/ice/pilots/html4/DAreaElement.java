/*
 * Stand-in for ICEbrowser's ice.pilots.html4.DAreaElement: an image map area.
 */
package ice.pilots.html4;

public class DAreaElement extends DNode {
}
