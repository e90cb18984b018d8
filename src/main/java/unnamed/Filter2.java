/*
 * Lets a rule test a message against a channel and index.
 */
package unnamed;

public interface Filter2 {
	public boolean matches(Message msg, Combiner channel, int currentIndex);
}
