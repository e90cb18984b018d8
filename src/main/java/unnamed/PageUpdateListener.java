package unnamed;

/**
 * Callback listener for page-related updates.
 *
 * @see Page#addListener
 */
public interface PageUpdateListener {
  /**
   * Called with the changed page. PageSelector registers for this in addPage and unregisters in
   * removePage.
   */
  void onPageUpdated(Page page);
}
