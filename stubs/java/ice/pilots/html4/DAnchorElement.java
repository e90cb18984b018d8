/*
 * Stand-in for ICEbrowser's ice.pilots.html4.DAnchorElement: a link.
 */
package ice.pilots.html4;

public class DAnchorElement extends DNode {
}
