package unnamed;

/**
 * Defines the methods needed for the three web-pages which
 * can go in a main frame (support, help and update).
 */
public interface HelpLinks {

    /** Opens up the support web page */
    public void openSupport();

    /** Opens up the update web page */
    public void openUpdates();

    /** Opens up the help web page */
    public void openHelp();
}
