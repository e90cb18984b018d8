package unnamed;

/**
 * Callback for wizard step state changes.
 */
public interface WizardListener {

    /**
     * Called when the active step changes its validity or completion state.
     *
     * @param valueEvent event describing the change
     */
    void onStepChanged(ValueEvent valueEvent);
}
