package unnamed;

import java.util.ResourceBundle;

/**
 * Localized strings shared by several parts of the UI.
 */

public
interface LocalStrings
{
  /**
   * Interface fields are implicitly static and final, so both values are read once when the
   * interface is initialized.
   */
  public static ResourceBundle resources = Messages.getBundle();
  
  public static String netlessSessionName = resources.getString("netlessSessionName");

}
