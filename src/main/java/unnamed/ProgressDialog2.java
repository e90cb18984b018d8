package unnamed;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JProgressBar;

/**
 * Progress events go through a queue to a monitor thread. That thread shows the dialog after the
 * delay or on request, and advances the bar.
 */
public class ProgressDialog2 implements ProgressListener,
					Runnable, ActionListener
{
    // Possible values returned by handleEvent.
    public static final int STATE_CANCELLED = -2;

    // Special integer values used as progress codes.
    public static final int SHOW_DIALOG_CODE = -1;
    public static final int PROGRESS_CODE = 0;
	
	// GUI components.
	private JDialog dialog;
	private JProgressBar progressBar;
	private JLabel messageLabel;
	private JButton cancelButton;

	// Keeps track of the cancel/continue state so handleEvent knows
	// whether to signal a cancelation or not.
	private int state = 0;
 
	// Time (in milliseconds) at which the dialog is shown.
	private long showAt;

	// Progress and maximum values for this dialog.
	private int progress;
	private int maxProgress;

	// queue for communicating between handleEvent and the dialog-updating thread created
	// in the constructor.
	private MessageQueue queue = null;

	private Thread worker = null;
	
	/*
	  parent: reference to the parent component.  used for computing a frame for the
	  underlying Dialog object.

	  message: an informative message to show in the dialog.

	  title: dialog title text.

	  maxProgress: maximum progress value; the dialog closes when it is reached.

	  showDelay: number of milliseconds to wait before displaying the dialog.
	*/
	public ProgressDialog2(Component parent, String message, String title, int maxProgress, int showDelay)
	{	    
		// A negative maximum becomes 0. Any advance then closes the dialog, since no progress
		// value can be below 0 and at least 0.
		this.maxProgress = (maxProgress >= 0 ? maxProgress : 0);

		// set the delay time before displaying the dialog.
		this.showAt = System.currentTimeMillis() + showDelay;

		// Ten slots, with events dropped when full. take waits at most 200 ms, so the loop checks
		// the show time and cancellation about that often.
		this.queue = new MessageQueue(10, 200);

		dialog = createDialog(parent, message, title);

		// the Runnable instance is this object.
		worker = ThreadUtil.createThread(this, "mStar - ProgressDialog");
		// The thread runs until worker is cleared by close.
		worker.start();
	}

	// Handle a progress or status code sent from a worker (or other
	// client).  Return value is used by the caller to decide
	// whether to continue the operation.
	public int handleEvent(int code, int value)
	{
		// After close the queue is null and events are ignored. Callers get STATE_CANCELLED (-2)
		// once cancelled, and 0 otherwise.
		MessageQueue q = queue;
		if (q != null)
			q.put(new int[] {code, value});
		
		return state;
	}

	// Explicitly hide the dialog if it's visible.  (The dialog may
	// reappear if worker/client threads submit an event.)
	public void hideDialog(boolean show)
	{
		if (dialog != null)
			dialog.setVisible(false);
	}
	
	// Clean up allocated resources and signal the threads to end.
	public void close()
	{
		// Set first so handleEvent callers see the cancellation. Clearing worker ends the run
		// loop.
		state = STATE_CANCELLED;
		worker = null;
		
		// The caller and the monitor thread both close; one disposes. A second dispose running
		// at once drops the first one's pending dispose event, and that caller then waits forever.
		JDialog closing;
		synchronized (this) {
			closing = dialog;
			dialog = null;
		}
		if (closing != null)
		{
			closing.setVisible(false);
			closing.dispose();
			progressBar = null;
		}

		MessageQueue q = queue;
		queue = null;
		if (q != null)
			q.clear();
	}

	// Return whether the operation has been cancelled, via the
	// dialog's Cancel button, window close or external shutdown.
	public boolean isCancelled()
	{
		return (state == STATE_CANCELLED);
	}

	public void setShowDelay(int showDelay)
	{
	    showAt = System.currentTimeMillis() + showDelay;
	}
	
	// Advances the progress bar by the given amount; closes the dialog
	// when the progress is out of range or unchanged.
	public void advance(int progress)
	{
		this.progress += progress;

		// Closes when progress reaches the maximum. With a maximum of 100, 95 plus 5 closes. It
		// also closes when the total goes negative or an increment of 0 leaves the bar unchanged.
		if (this.progress >= 0 && this.progress < maxProgress &&
		    progressBar != null && this.progress != progressBar.getValue())
			progressBar.setValue(this.progress);
		else
			close();
	}

	// Change the dialog's message text.
	public void setMessage(String message, boolean append)
	{
		// A null message clears the label. pack resizes the dialog to fit the new text.
		if (message == null) {
			messageLabel.setText("");
		}
		else if (append) {
			String s = messageLabel.getText();
			messageLabel.setText(s + message);
		} else {
			messageLabel.setText(message);
		}
		if (dialog != null)
		    dialog.pack(); 
	}
	
	// Interact with the dialog by handling Cancel and Close clicks
	public void actionPerformed(ActionEvent e)
	{
		if (e.getSource() == cancelButton)
			close();
	}
	
	// Monitor the queue so that the progress bar/message can be
	// updated, and determine if the dialog hasn't yet appeared,
	// and if not, if it's time to do so.
	public void run()
	{
		while (worker != null)
		{
			// A null result means the wait timed out with nothing queued.
			MessageQueue q = queue;
			if (q == null)
				break;
			int[] report =  (int[])q.take();
			if (report != null) {
				// Codes above 0 are progress, and the value is an increment. Code -1 asks to show
				// the dialog. Other codes are ignored.
				if (report[0] > PROGRESS_CODE)
					advance(report[1]);
				else if (report[0] == SHOW_DIALOG_CODE && dialog != null &&
					 !dialog.isVisible())
					dialog.setVisible(true);				
			}
		
			// Shows the dialog once the delay passes, even without a show request.
			if (System.currentTimeMillis() >= showAt && dialog != null &&
			    !dialog.isVisible())
				dialog.setVisible(true);
			if (state == STATE_CANCELLED)	{
				close();
				break;
			}
		}
	}
	
	// Create the dialog to show the progress bar and other
	// dialog components.  The dialog is parented by the given
	// Component but is not modal-- it can be buried by other
	// windows.
	private JDialog createDialog(Component parent, String message, String title)
	{
		Frame frame = JOptionPane.getFrameForComponent(parent);
		// Not modal, so the caller's window stays usable.
		JDialog dialog = new JDialog(frame, title, false);
		
		progressBar = new JProgressBar();
		progressBar.setMinimum(0);
		progressBar.setMaximum(maxProgress);
		progressBar.setValue(0);

		messageLabel = new JLabel(" ");
		
		String lbl = DialogButtons.CLOSE_BUTTON_NAMES[0];
		cancelButton = new JButton(lbl);
		cancelButton.addActionListener(this);
		
		Object[] options = { message, messageLabel, progressBar };
		Object[] buttons = { cancelButton };
		JOptionPane optionPane = new JOptionPane(options, JOptionPane.INFORMATION_MESSAGE,
							 JOptionPane.DEFAULT_OPTION,
							 null, buttons, buttons[0]);
		
		Container content = dialog.getContentPane();
		content.setLayout(new BorderLayout());
		content.add(optionPane, BorderLayout.CENTER);

		dialog.pack();
		dialog.setLocationRelativeTo(parent);
		
		// Closing the window counts as cancelling.
		dialog.addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosing(WindowEvent we) {
				close();
			}
			@Override
			public void windowActivated(WindowEvent we) {}
		});

		return dialog;
	}
}
