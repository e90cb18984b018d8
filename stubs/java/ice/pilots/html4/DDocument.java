/*
 * Stand-in for ICEbrowser's ice.pilots.html4.DDocument: the page's document, which holds the
 * DOM event listeners.
 */
package ice.pilots.html4;

public class DDocument extends DNode {
}
