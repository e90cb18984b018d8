package unnamed;

import java.awt.Frame;
import java.util.ResourceBundle;

import javax.swing.JOptionPane;

/**
 * Asks what to do with a page whose name is already taken. The answer, from getType: 0 overwrite
 * this and all later clashes, 1 overwrite, 2 rename, 3 skip, anything else cancel. Overwrite all
 * and skip are offered only when several pages are being added.
 */
public class PageConflictDialog
{
	private static final String header;
	private static final String messagePattern;
	private static final String[] multiOptions;
	private static final String[] singleOptions;

	static
	{
		ResourceBundle bundle = Messages.getBundle();
		header = bundle.getString("pageConflictHeader");
		messagePattern = bundle.getString("pageConflictMessage");
		String cancel = DialogButtons.CANCEL_BUTTON_NAMES[0];
		multiOptions = new String[]{bundle.getString("overwriteAllButtonName"), bundle.getString("overwriteButtonName"),
			bundle.getString("renameButtonName"), bundle.getString("skipButtonName"), cancel};
		singleOptions = new String[]{multiOptions[1], multiOptions[2], cancel};
	}

	private int answer;

	/** Shows the question at once, modal on the owner. */
	public PageConflictDialog(Frame owner, Page existing, boolean multi)
	{
		String[] options = multi ? multiOptions : singleOptions;
		int choice = JOptionPane.showOptionDialog(owner, Messages.format(messagePattern, existing.getTitle()), header,
			JOptionPane.DEFAULT_OPTION, JOptionPane.QUESTION_MESSAGE, null, options, options[multi ? 1 : 0]);
		answer = multi ? choice : (choice == 0 || choice == 1 ? choice + 1 : -1);
	}

	public int getType()
	{
		return answer;
	}
}
