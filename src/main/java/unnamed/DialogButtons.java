/*
 * Holds localized label sets for dialog buttons, filled once from the Messages bundle in a static
 * initializer when the class first loads. Each array lists its labels in button order.
 */
package unnamed;

import java.util.ResourceBundle;

public class DialogButtons
{
	public final static String[] OK_BUTTON_NAMES = new String[1];

	public final static String[] CANCEL_BUTTON_NAMES = new String[1];

	public final static String[] CLOSE_BUTTON_NAMES = new String[1];

	public final static String[] YES_NO_BUTTON_NAMES = new String[2];

	public final static String[] YES_NO_CANCEL_BUTTON_NAMES = new String[3];

	public final static String[] RETRY_CANCEL_BUTTON_NAMES = new String[2];

	static
	{
		// If a key is missing, getString throws, which fails class initialization and leaves every
		// array unusable.
		ResourceBundle bundle = Messages.getBundle();

		OK_BUTTON_NAMES[0] = bundle.getString("okButtonName");
		CANCEL_BUTTON_NAMES[0] = bundle.getString("cancelButtonName");
		CLOSE_BUTTON_NAMES[0] = bundle.getString("closeButtonName");

		YES_NO_BUTTON_NAMES[0] = bundle.getString("yesButtonName");
		YES_NO_BUTTON_NAMES[1] = bundle.getString("noButtonName");

		// Copies the labels already read instead of looking them up again, so the yes/no and
		// yes/no/cancel sets show the same strings.
		YES_NO_CANCEL_BUTTON_NAMES[0] = YES_NO_BUTTON_NAMES[0];
		YES_NO_CANCEL_BUTTON_NAMES[1] = YES_NO_BUTTON_NAMES[1];
		YES_NO_CANCEL_BUTTON_NAMES[2] = bundle.getString("cancelButtonName");

		RETRY_CANCEL_BUTTON_NAMES[0] = bundle.getString("retryButtonName");
		RETRY_CANCEL_BUTTON_NAMES[1] = bundle.getString("cancelButtonName");
	}
}
