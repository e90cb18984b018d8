/*
 * An AWT action event that also carries a free-form payload string, stored by the constructor next
 * to the command.
 */
package unnamed;

import java.awt.event.ActionEvent;

public class ExtendedActionEvent extends ActionEvent
{
  private final static boolean debugThis = false;

  public String payload;

  public ExtendedActionEvent(Object source, int id, String command, String payload)
  {
    super(source, id, command);
    this.payload = payload;
  }

  private static void reportSource(Object source)
  {
  }
}
