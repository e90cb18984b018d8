package unnamed;

import java.awt.AWTEventMulticaster;
import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.util.ResourceBundle;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

/**
 * Reusable button-driven wizard frame.
 *
 * <p>The frame hosts an ordered collection of {@link WizardStep}
 * components in a {@link CardLayout}. A shared button panel provides
 * navigation controls. Wizard actions are broadcast to registered
 * {@link ActionListener} instances; the frame itself only performs
 * generic card-navigation duties.
 */
public class WizardFrame extends IconFrame implements ActionListener, WizardListener, WindowListener {

	private static final boolean DEBUG = false;

	public static final String CUSTOM_TITLE = "Custom Wizard";

	public static final String FINISH_ACTION = "WizardFinish";
	public static final String CANCEL_ACTION = "WizardCancel";

	/**
	 * AWTEventMulticaster chain; null while no listener is registered.
	 */
	private ActionListener actionListeners;

	private ActionEvent backEvent;
	private ActionEvent nextEvent;
	private ActionEvent cancelEvent;
	private ActionEvent finishEvent;

	public JPanel buttonPanel;
	public JPanel cardPanel;
	public CardLayout cardLayout;
	public JButton backButton;
	public JButton nextButton;
	public JButton cancelButton;
	public JButton finishButton;

	/**
	 * Each element must be a WizardStep and, for updateNavButtons(), also a JPanel.
	 */
	public Vector steps;

	public int currentIndex = 0;

	public WizardFrame(Vector vector) {
		super(CUSTOM_TITLE);
		// With null the caller fills steps and calls buildLayout() itself. Otherwise the given
		// Vector is kept as is and laid out at once; Next then starts disabled whatever the first
		// step's state.
		if(vector == null) {
			steps = new Vector();
		} else {
			steps = vector;
			buildLayout();
			updateNavButtons(false);
			pack();
		}
		// ID 1001 is ActionEvent.ACTION_PERFORMED. The source is this frame, not the button, and
		// the commands match FINISH_ACTION and CANCEL_ACTION.
		backEvent = new ActionEvent(this, 1001, "WizardBack");
		nextEvent = new ActionEvent(this, 1001, "WizardNext");
		cancelEvent = new ActionEvent(this, 1001, "WizardCancel");
		finishEvent = new ActionEvent(this, 1001, "WizardFinish");
		addWindowListener(this);
	}

	/**
	 * Returns the index of the currently displayed step.
	 *
	 * @return the current step index
	 */
	public int getCurrentIndex() {
		return currentIndex;
	}

	/**
	 * Displays the step identified by {@code index} and updates navigation.
	 *
	 * @param index the zero-based position in {@link #steps} to show
	 * @return the index that was shown, or {@code -1} when the target step is
	 *         disabled and cannot be entered
	 * @throws ArrayIndexOutOfBoundsException when {@code index} is out of range
	 * @throws ClassCastException when the element at {@code index} does not
	 *         implement {@link WizardStep}
	 */
	public int showStep(int index) {
		WizardStep step = (WizardStep)steps.elementAt(index);
		if(step.isEnabled()) {
			// The old step is deactivated before the switch; with index equal to currentIndex the
			// same step is deactivated then reactivated.
			currentStep().setActive(false);
			currentIndex = index;
			CardLayout cardlayout = (CardLayout)cardPanel.getLayout();
			// Card names are step positions set in buildLayout(), so steps added afterwards have
			// no card.
			cardlayout.show(cardPanel, String.valueOf(currentIndex));
			// Next is enabled only when the target step reports complete.
			updateNavButtons(step.isComplete());
			step.setActive(true);
			return currentIndex;
		} else {
			return -1;
		}
	}

	/**
	 * Returns the step currently displayed in the card panel.
	 *
	 * @return the step at {@link #currentIndex}, cast to {@link WizardStep}
	 * @throws ArrayIndexOutOfBoundsException when the wizard contains no steps
	 * @throws ClassCastException when the element at {@link #currentIndex}
	 *         does not implement {@link WizardStep}
	 */
	public WizardStep currentStep() {
		return (WizardStep)steps.elementAt(currentIndex);
	}

	/**
	 * Returns the number of pages hosted by the wizard.
	 *
	 * @return the total number of steps
	 */
	public int getStepCount() {
		return steps.size();
	}

	/**
	 * Registers a listener to receive wizard action events.
	 * <p>
	 * The listener list is maintained with {@link AWTEventMulticaster}.
	 * All forwarded actions are broadcast to every registered listener.
	 * @param listener the callback for forwarded action commands
	 */
	public void addActionListener(ActionListener listener) {
		actionListeners = AWTEventMulticaster.add(actionListeners, listener);
	}

	/**
	 * Removes a previously registered action callback.
	 *
	 * <p>The method delegates removal to {@link AWTEventMulticaster}, which
	 * manages the internal listener list. Removing an unregistered listener
	 * is safe and has no effect.
	 *
	 * @param listener the callback to unregister
	 */
	public void removeActionListener(ActionListener listener) {
		actionListeners = AWTEventMulticaster.remove(actionListeners, listener);
	}

	/**
	 * Dispatches an action event to all registered listeners.
	 *
	 * <p>No listeners are notified when the internal listener list is empty.
	 * Listener exceptions propagate to the caller.
	 *
	 * @param actionEvent the event to dispatch
	 */
	public void fireAction(ActionEvent actionEvent) {
		if(actionListeners != null)
			actionListeners.actionPerformed(actionEvent);
	}

	/**
	 * Handles button actions generated by the navigation controls.
	 *
	 * <p>Only events originating from {@code JButton} instances are processed.
	 * Each button forwards a wizard-specific event and, for Back and Next,
	 * calls {@link #back()} or {@link #next()}.
	 *
	 * @param actionEvent the triggered action event to process
	 */
	public void actionPerformed(ActionEvent actionEvent) {
		Object obj = actionEvent.getSource();
		if(obj instanceof JButton)
			try {
				// Listeners are notified before back() or next() run, so they still see the old
				// currentIndex. The checks are independent ifs, but a source matches only one
				// button.
				if(obj == backButton) {
					fireAction(backEvent);
					back();
				}
				if(obj == nextButton) {
					fireAction(nextEvent);
					next();
				}
				if(obj == finishButton) {
					// Finish and Cancel deactivate the step but do not close the frame; a listener
					// or subclass must do that.
					currentStep().setActive(false);
					fireAction(finishEvent);
				}
				if(obj == cancelButton) {
					currentStep().setActive(false);
					fireAction(cancelEvent);
				}
			}
			catch(Exception exception) {
				exception.printStackTrace();
			}
	}

	/**
	 * Advances to the next enabled page.
	 *
	 * <p>Scans forward from the current index for the next enabled step and
	 * switches to it. If no enabled step follows, remains on the current
	 * page.
	 *
	 * @return the index of the new current step, or {@code -1} if no change
	 *         occurred
	 * @throws ClassCastException when the step object does not
	 *         implement {@link WizardStep}
	 */
	public int next() {
		// Disabled steps are skipped: from step 1 with step 2 disabled and step 3 enabled, this
		// moves to 3. Returns -1 and changes nothing when none follows.
		int i = currentIndex + 1;
		for(; i <= steps.size() - 1; i++) {
			WizardStep step = (WizardStep)steps.elementAt(i);
			if(step.isEnabled()) {
				currentStep().setActive(false);
				currentIndex = i;
				CardLayout cardlayout = (CardLayout)cardPanel.getLayout();
				cardlayout.show(cardPanel, String.valueOf(currentIndex));
				updateNavButtons(step.isComplete());
				step.setActive(true);
				return currentIndex;
			}
		}

		return -1;
	}

	/**
	 * Moves the wizard to the previous enabled step.
	 *
	 * <p>Walks backwards from the current index until it finds a step
	 * that is enabled, deactivates the current step, updates
	 * {@link #currentIndex}, and shows the new step in the card layout.
	 * Disabled steps are silently skipped.
	 *
	 * @return the new current step index or {@code -1} when the wizard
	 *         remains on the current step
	 * @throws ClassCastException when the step object does not
	 *         implement {@link WizardStep}
	 */
	public int back() {
		int i;
		for(i = currentIndex - 1; i >= 0; i--) {
			WizardStep step = (WizardStep)steps.elementAt(i);
			if(step.isEnabled()) {
				currentStep().setActive(false);
				currentIndex = i;
				CardLayout cardlayout = (CardLayout)cardPanel.getLayout();
				cardlayout.show(cardPanel, String.valueOf(currentIndex));
				step.setActive(true);
				// Unlike next(), the forward scan runs whether or not the target step is complete.
				updateNavButtons(true);
				setFinishEnabled(isLastStep());
				return currentIndex;
			}
		}

		return -1;
	}

	/**
	 * Tests whether the current step is the last one and complete.
	 *
	 * @return {@code true} when the current index points to the final
	 *         page and that step is completed.
	 * @throws ClassCastException when the step object does not
	 *         implement {@link WizardStep}.
	 */
	public boolean isLastStep() {
		// && binds tighter than ?:, so the whole conjunction is the condition. With no steps,
		// size() - 1 is -1 and currentStep() is never called.
		return currentIndex == steps.size() - 1
			&& currentStep().isComplete() ? true:false;
	}

	/**
	 * Enables or disables the finish button. Does nothing when the finish
	 * button has not been created.
	 *
	 * @param enabled {@code true} to allow finish actions, {@code false}
	 *     to block them
	 */
	public void setFinishEnabled(boolean enabled) {
		// Buttons are null until buildLayout() runs.
		if(finishButton == null)
			return;
		else
			finishButton.setEnabled(enabled);
		return;
	}

	private void showError(String message, String title) {
		JOptionPane.showOptionDialog(this, message, title, JOptionPane.DEFAULT_OPTION, JOptionPane.ERROR_MESSAGE, null, DialogButtons.OK_BUTTON_NAMES, DialogButtons.OK_BUTTON_NAMES[0]);
	}

	/**
	 * Updates the enabled state of the back and next navigation buttons.
	 *
	 * <p>The back button is enabled when an enabled step exists before,
	 * and the next button is enabled when an enabled step exists after,
	 * the current step. The forward check is skipped if {@code scanForward}
	 * is {@code false}. Does nothing when either button has not been
	 * created.
	 *
	 * @param scanForward when {@code true} the forward scan is performed,
	 *         when {@code false} the next button is set to disabled
	 */
	public void updateNavButtons(boolean scanForward) {
		if(backButton == null || nextButton == null)
			return;
		boolean canGoBack = false;
		boolean canGoNext = false;
		int i = currentIndex - 1;
		for(; i >= 0; i--)
			if(((JPanel)steps.elementAt(i)).isEnabled()) {
				canGoBack = true;
				break;
			}

		if(scanForward) {
			int j = currentIndex + 1;
			for(; j <= steps.size() - 1; j++)
				if(((JPanel)steps.elementAt(j)).isEnabled()) {
					canGoNext = true;
					break;
				}

		}
		backButton.setEnabled(canGoBack);
		nextButton.setEnabled(canGoNext);
	}

	/**
	 * Handles changes originating from wizard steps.
	 * <p>
	 * The finish button is enabled when the last step is completed, and the
	 * navigation buttons are updated; forward navigation is allowed only when
	 * the event is enabled and the active step is completed.
	 * @param valueEvent event describing the change within a wizard step
	 * @throws ClassCastException when the active wizard step does not
	 *         implement {@link WizardStep}.
	 */
	public void onStepChanged(ValueEvent valueEvent) {
		// finishButton is not null-checked, so this requires buildLayout() to have run.
		finishButton.setEnabled(isLastStep());
		// Next is enabled only when the event is enabled and the current step is complete, and an
		// enabled step follows.
		updateNavButtons(valueEvent.isEnabled() && currentStep().isComplete());
	}

	/**
	 * Builds the card layout and navigation button panel.
	 *
	 * <p>Creates a {@link JPanel} with a {@link CardLayout} holding the steps
	 * and a separate panel containing Back, Next, Finish, and Cancel buttons.
	 * The buttons are connected to the current instance via
	 * {@code addActionListener}. All component references are set to fields
	 * for later adjustment (e.g. enable/disable buttons).
	 */
	public void buildLayout()
	{
		ResourceBundle bundle = Messages.getBundle();
		cardPanel = new JPanel();
		cardPanel.setLayout(new CardLayout());
		buttonPanel = new JPanel();
		// An empty title still draws the etched border line.
		buttonPanel.setBorder(BorderFactory.createTitledBorder(""));
		backButton = new JButton(bundle.getString("backButtonName"));
		backButton.addActionListener(this);
		backButton.setRequestFocusEnabled(false);
		nextButton = new JButton(bundle.getString("nextButtonName"));
		nextButton.addActionListener(this);
		nextButton.setRequestFocusEnabled(false);
		finishButton = new JButton(bundle.getString("finishButtonName"));
		finishButton.addActionListener(this);
		finishButton.setRequestFocusEnabled(false);
		finishButton.setEnabled(false);
		cancelButton = new JButton(bundle.getString("cancelButtonName"));
		cancelButton.addActionListener(this);
		cancelButton.setRequestFocusEnabled(false);
		GridBagLayout gridbaglayout = new GridBagLayout();
		GridBagConstraints gridbagconstraints = new GridBagConstraints();
		buttonPanel.setLayout(gridbaglayout);
		gridbagconstraints.anchor = GridBagConstraints.EAST;
		// Back takes the extra width and is anchored east, pushing all four buttons to the right
		// edge.
		gridbagconstraints.weightx = 1.0D;
		gridbagconstraints.gridx = 0;
		gridbagconstraints.gridy = 0;
		gridbaglayout.setConstraints(backButton, gridbagconstraints);
		buttonPanel.add(backButton);
		gridbagconstraints.gridx = 1;
		gridbagconstraints.weightx = 0.0D;
		gridbaglayout.setConstraints(nextButton, gridbagconstraints);
		buttonPanel.add(nextButton);
		gridbagconstraints.gridx = 2;
		gridbaglayout.setConstraints(finishButton, gridbagconstraints);
		buttonPanel.add(finishButton);
		gridbagconstraints.gridx = 3;
		// 10-pixel gap separating Cancel from the navigation buttons.
		gridbagconstraints.insets = new Insets(0, 10, 0, 0);
		gridbaglayout.setConstraints(cancelButton, gridbagconstraints);
		buttonPanel.add(cancelButton);
		// Card name is the step's position, which showStep(), next() and back() use to show it.
		for(int i = 0; i < steps.size(); i++)
			cardPanel.add(((WizardStep)steps.elementAt(i)).getComponent(), String.valueOf(i));

		getContentPane().setLayout(new BorderLayout());
		getContentPane().add(cardPanel, "Center");
		getContentPane().add(buttonPanel, "South");
		CardLayout cardlayout = (CardLayout)cardPanel.getLayout();
		// The first card matches currentIndex only while it is still 0.
		cardlayout.first(cardPanel);
		finishButton.setEnabled(isLastStep());
		// currentStep() throws when steps is empty, so at least one step must be added first.
		updateNavButtons(currentStep().isComplete());
		currentStep().setActive(true);
	}

	/**
	 * Handles close requests from the wizard window.
	 *
	 * <p>If the event originates from this window the cancel event is
	 * dispatched to the registered listeners.
	 *
	 * @param windowEvent event generated by the window system
	 */
	public void windowClosing(WindowEvent windowEvent) {
		// Only close requests for this frame fire the cancel event.
		if(windowEvent.getWindow() == this) {
			fireAction(cancelEvent);
		}
	}

	public void windowOpened(WindowEvent windowevent) {}

	public void windowClosed(WindowEvent windowevent) {}

	public void windowIconified(WindowEvent windowevent) {}

	public void windowDeiconified(WindowEvent windowevent) {}

	public void windowActivated(WindowEvent windowevent) {}

	public void windowDeactivated(WindowEvent windowevent) {}

	private static final void ignore(Object obj) {
	}
}
