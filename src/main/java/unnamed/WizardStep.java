package unnamed;

import java.awt.Component;

/**
 * Contract for a panel that can be placed in a wizard card stack.
 */
public interface WizardStep {

    /**
     * Returns the UI component that renders this step.
     *
     * @return the step component
     */
    Component getComponent();

    /**
     * Reports whether this step contains valid data.
     *
     * @return {@code true} if the step input is valid
     */
    boolean isComplete();

    /**
     * Sets whether this step is currently displayed.
     *
     * @param active {@code true} if the step is visible
     */
    void setActive(boolean active);

    /**
     * Sets whether this step is enabled.
     *
     * @param enabled {@code true} to enable the step
     */
    void setEnabled(boolean enabled);

    /**
     * Returns whether this step is enabled.
     *
     * @return {@code true} if the step is enabled
     */
    boolean isEnabled();

    /**
     * Registers a step-change listener.
     *
     * @param wizardListener listener to notify
     */
    void addListener(WizardListener wizardListener);

    /**
     * Removes a step-change listener.
     *
     * @param wizardListener listener to remove
     */
    void removeListener(WizardListener wizardListener);
}
