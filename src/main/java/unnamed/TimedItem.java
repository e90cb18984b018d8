/*
 * Pairs an Operation with a long timestamp.
 */
package unnamed;

public class TimedItem {

  public Operation item;
  public long timestamp;

  public TimedItem(Operation item, long timestamp) {
    this.item = item;
    this.timestamp = timestamp;
  }
}
