package unnamed;

import java.awt.AWTEventMulticaster;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.ResourceBundle;
import java.util.Vector;

import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JToolBar;
import javax.swing.KeyStroke;

import prineto.util.OS;

/**
 * Panel for selecting the active <code>Page</code>
 */
public class PageSelector extends JPanel implements ActionListener, ItemListener, PageUpdateListener {
	private static final String prevTooltip;
	private static final String prevAccelerator;
	private static final String nextTooltip;
	private static final String nextAccelerator;
	private static final String pageBoxTooltip;
	private static final String untitledTitle;
	private static Image leftArrowImage;
	private static Image rightArrowImage;
	static { /* load tooltips */
		// Loaded once per class. ResourceBundle.getString throws MissingResourceException for a
		// missing key, failing class initialisation.
		ResourceBundle bundle = Messages.getBundle();
		ResourceBundle accelBundle = Messages.getBundle();
		prevTooltip = bundle.getString("prevButtonTooltip");
		prevAccelerator = accelBundle.getString("pageUpAccelerator");
		nextTooltip = bundle.getString("nextButtonTooltip");
		nextAccelerator = accelBundle.getString("pageDownAccelerator");
		pageBoxTooltip = bundle.getString("pageBoxTooltip");
		untitledTitle = bundle.getString("untitledTitle");
		try {
			// If loading fails, the arrow images stay null and the buttons get null icons.
			leftArrowImage = ImageLoader.getResourceImage("prineto/img/arrow_left.jbm");
			rightArrowImage = ImageLoader.getResourceImage("prineto/img/arrow_right.jbm");
		} catch (Exception e) {
			System.err.println("PageSelector: error loading image "+e);
		}
	}
	/**
	 * Action listener to listen for action events from here, when someone
	 * presses the arrow buttons
	 */
	public ActionListener actionListener;
	/**
	 * Map for binding pages to page identifiers
	 */
	private BidirectionalMap pageMap;
	/**
	 * Dropdown box for selecting a page
	 */
	private JComboBox pageCombo;
	/**
	 * Previous page button
	 */
	private ImageToggleButton prevButton;
	/**
	 * Next page button
	 */
	private ImageToggleButton nextButton;
	/** Event model containing information about the current meeting. */
	private WhiteboardFrame pageModel;
	
	private Object lock = new Object();
	
	private JToolBar toolBar;

	/**
	 * Construct a new <code>PageSelector</code> with no selected page expects
	 * pages to be added to the window.
	 * 
	 * @param pageModel
	 *            live event model containing document information about this
	 *            event.
	 */
	public PageSelector(WhiteboardFrame pageModel) {
		setOpaque(false);

		/* initialize the toolbar */
		toolBar = UiStyles.createToolBar();
		toolBar.setFloatable(false);
		/* initialize the pageBox */
		pageCombo = UiStyles.createComboBox();
		if (OS.isBrushedMetal())
			pageCombo.setRenderer(new WhiteBackgroundRenderer(pageCombo.getRenderer()));
		this.pageModel = pageModel;
		/* add an item listener to the page box */
		pageCombo.addItemListener(this);
		/* initialize the map for associating pages with pagekeys */
		pageMap = new BidirectionalMap();
		/* put dummy value in pagebox */
		pageCombo.addItem(SortablePage.EMPTY);
		// The combo starts disabled with only the dummy entry. addPage enables it.
		pageCombo.setEnabled(false);
		if(OS.isMacintosh()) {
			/* set fixed size on the combobox */
			pageCombo.setPreferredSize(new Dimension(228, pageCombo.getPreferredSize().height));
		} else {
			/* set fixed size on the combobox */
			pageCombo.setPreferredSize(new Dimension(310, pageCombo.getPreferredSize().height));
		}
		// Maximum equal to preferred keeps the combo at its fixed width in the toolbar.
		pageCombo.setMaximumSize(pageCombo.getPreferredSize());
		/* initialize the buttons */
		if(OS.isMacintosh()) {
			prevButton = new MacButton(false);
			nextButton  = new MacButton(false);
		} else {
			prevButton = new XpButton(false);
			nextButton  = new XpButton(false);
		}
		prevButton.setIcon(leftArrowImage);
		nextButton.setIcon(rightArrowImage);
		prevButton.addActionListener(this);
		nextButton.addActionListener(this);
		/* disable by default */
		prevButton.setEnabled(false);
		nextButton.setEnabled(false);
		/* set the action tips for the buttons */
		KeyStroke ks = KeyStroke.getKeyStroke(NetUtil.controlToMeta(prevAccelerator));
		// The tooltip pairs the text with the accelerator, parsed after NetUtil.controlToMeta.
		prevButton.setToolTipText(prevTooltip + ", " + UiStyles.keyStrokeToText(ks));
		ks = KeyStroke.getKeyStroke(NetUtil.controlToMeta(nextAccelerator));
		nextButton.setToolTipText(nextTooltip + ", " + UiStyles.keyStrokeToText(ks));
		/* do not allow these components to grab focus */
		pageCombo.setFocusable(false);
		prevButton.setFocusable(false);
		nextButton.setFocusable(false);
		/* initialize the page selector panel */
		setLayout(new FlowLayout(FlowLayout.LEFT,0,0));
		add(pageCombo);
		toolBar.add(prevButton);
		toolBar.add(nextButton);
		add(toolBar);
	}
	
	/**
	 * Returns the preferred size of the page selector as its minimum size.
	 * @return the preferred size of the page selector.
	 */
	public Dimension getMinimumSize() {
	    // Reporting the preferred size as minimum stops layouts from shrinking the selector.
	    return getPreferredSize();
	}

	/**
	 * Remove all associations with a page from this page bar.
	 * 
	 * @param pageKey
	 *            identifier for the pageKey
	 */
	public void removePage(Key pageKey) {
		synchronized (lock) {
			// The item listener is detached while items are removed, so selection changes during
			// the edit fire no PageChanged event. It is re-attached before returning.
			pageCombo.removeItemListener(this);			
			if (pageKey != null) {
				SortablePage page = (SortablePage) pageMap.get(pageKey);
				if (page != null) {
					pageCombo.removeItem(page);
					pageMap.remove(pageKey);
					if (page.document != null)
						page.document.removeListener(this);
				}
				// Removing the last page restores the disabled dummy entry. setSelectedPage takes
				// the same lock again, which Java monitors allow.
				if (pageMap.isEmpty()) {
					setSelectedPage(null);
				}
			}
			pageCombo.addItemListener(this);
			updateNavigationButtons();
		}
	}
	
	/**
	 * Returns empty insets.
	 * @return the insets of this panel.
	 */
	public Insets getInsets() {
		return new Insets(0, 0, 0, 0);
	}

	/**
	 * Perform reordering on the page box
	 * 
	 * @param pageKey
	 *            identifier for the page
	 */
	public void updatePage(Key pageKey) {
		synchronized (lock) {
			// The listener is detached so the remove, insert and reselect steps fire no
			// PageChanged event.
			pageCombo.removeItemListener(this);
			// The selection is kept because removing and reinserting the item can move it. It is
			// restored further down.
			SortablePage selected = (SortablePage) pageCombo.getSelectedItem();
			if (pageKey != null) {
				SortablePage sp = (SortablePage) pageMap.get(pageKey);
				if (sp != null) {
					int count = pageCombo.getItemCount();
					// A single item is already in order.
					if (count > 1) {
						/* reordering routine */
						boolean added = false;
						pageCombo.removeItem(sp);
						// Reinserts the item before the first item that compares greater, keeping
						// the combo sorted. Equal items keep the moved one after them.
						count--; // item has been removed
						for (int i = 0; i < count; i++) {
							SortablePage item = (SortablePage) pageCombo.getItemAt(i);
							if (sp.compareTo(item) < 0) {
								pageCombo.insertItemAt(sp, i);
								added = true;
								break;
							}
						}
						if (!added)
							pageCombo.addItem(sp);
					}
					/* reset the tooltip text */
					if(selected != null) {
						pageCombo.setSelectedItem(selected);
						String name = selected.document.getTitle();
						Vector params = new Vector();
						params.add(name != null ? name : untitledTitle);
						ParticipantNames res = ParticipantNames.getInstance();
						params.add(res.getName(selected.document.board.major));
						name = Messages.format(pageBoxTooltip, params);
						pageCombo.setToolTipText(name);
					}
					/* paint the changes */
					repaint();
				}
			}
			pageCombo.addItemListener(this);
		}
	}

	/**
	 * Add a page to the <code>PageSelector</code>.
	 * 
	 * @param page
	 *            the new page.
	 */
	public void addPage(Page page) {
		synchronized (lock) {
			if (page == null || page.board == null)
				return;

			/* remove item listener */
			pageCombo.removeItemListener(this);
			/* remove the dummy item if there are no pages */
			if (pageMap.isEmpty()) {
				// While the map is empty, the dummy is the only item, at index 0. It must go
				// before the first real page is inserted.
				pageCombo.removeItemAt(0);
			}
			/* add the page if is there are no pages registered for the key */
			if ((SortablePage) pageMap.get(page.board) == null) {
				/* 
				 * create the item but do not add it to the
				 * combobox
				 */
				SortablePage item = new SortablePage(page);
				/* add the item to the mapping */
				pageMap.put(page.board, item);
				/*
				 * iterate over the pages until the first one that
				 * is larger than the specified item is encountered
				 */
				boolean added = false;
				// Insertion sort: the new item goes before the first greater item, or at the end.
				// The combo stays ordered by SortablePage.compareTo.
				int count = pageCombo.getItemCount();
				for (int i = 0; i < count; i++) {
					SortablePage comp = (SortablePage) pageCombo.getItemAt(i);
					if (item.compareTo(comp) < 0) {
						pageCombo.insertItemAt(item, i);
						added = true;
						break;
					}
				}
				/* if not added, append it to the end */
				if (!added)
					pageCombo.addItem(item);
				/* add a callback listener, so we get notified */
				if (item.document != null)
					item.document.addListener(this);
			}
			/* enable the ui */
			pageCombo.setEnabled(true);
			/* add the listener again */
			pageCombo.addItemListener(this);
			/* finally, update the buttons */
			updateNavigationButtons();
		}
	}

	/**
	 * Sets the selected page in the page combo box
	 * identified by the specified <code>Key</code>.
	 * 
	 * @param pageKey the specified <code>Key</code> identifier
	 * for lookup in the mapping.
	 */
	public void setSelectedPage(Key pageKey) {
		// A null key leaves the selection as is. If the combo has no items, the dummy is restored
		// and the combo disabled. The tooltip is cleared either way.
		synchronized (lock) {
			if (pageKey == null) {
				/* handle the case when the last page is deleted */
				if (pageCombo.getItemCount() == 0) {
					/* clear the page map */
					pageMap.clear();
					/* add a dummy item */
					pageCombo.addItem(SortablePage.EMPTY);
					if (OS.isBrushedMetal()) {
						Rectangle rec = new Rectangle(pageCombo.getSize());
						pageCombo.paintImmediately(rec);
					}
					/* disable the page combo */
					pageCombo.setEnabled(false);
				}
				pageCombo.setToolTipText(null);
				return;
			}
			SortablePage item = (SortablePage) pageMap.get(pageKey);
			if (item != null) {
				pageCombo.setSelectedItem(item);
				/* generate the new tooltip text */
				String name = item.document.getTitle();
				Vector params = new Vector();
				params.add(name != null ? name : untitledTitle);
				ParticipantNames res = ParticipantNames.getInstance();
				params.add(res.getName(pageKey.major));
				name = Messages.format(pageBoxTooltip, params);
				/* if name is different, replace it in the text box */
				if (!name.equals(pageCombo.getToolTipText())) {
					pageCombo.setToolTipText(name);
					pageCombo.repaint();
				}
			} else {
				System.err.println("PageSelector.setSelectedPageKey: PageItem not found for key: " + pageKey);
			}
		}
	}

	/**
	 * Returns the <code>Key</code> identifying the selected page.
	 * 
	 * @return the selected pagekey if available, null otherwise.
	 */
	public Key getSelectedPage() {
		synchronized (lock) {
			if (pageCombo.getSelectedItem() == null)
				return null;
			// BidirectionalMap.get also looks up values, so passing the selected item returns its
			// page key. The dummy is never mapped and yields null.
			return (Key) pageMap.get(pageCombo.getSelectedItem());
		}
	}

	/**
	 * Select the previous page.
	 */
	public void selectPreviousPage() {
		synchronized (lock) {
			Key prevPageKey = null;
			int count = pageCombo.getItemCount();
			// Expects at least one combo item; while the map is empty the dummy entry is kept.
			// Stepping back wraps: with 5 items and index 0, (5 + 0 - 1) % 5 = 4, the last item.
			// With no selection (-1) it starts at 3.
			int first = (count + pageCombo.getSelectedIndex() - 1) % count;
			for(int i = 0; i < count; i++) {
				// Walks backwards from first and visits every item once. Adding count keeps the
				// index non-negative: first 4, i 4 gives (5 + 4 - 4) % 5 = 0. Pages that are not
				// loaded are skipped.
				int index = (count + first - i) % count;
				SortablePage prevPage = (SortablePage) pageCombo.getItemAt(index);
				if(prevPage.isLoaded()) {
					prevPageKey = prevPage.document.board;
					break;
				}
			}
			if(prevPageKey != null)
				setSelectedPage(prevPageKey);
		}
	}

	/**
	 * Select the next page.
	 */
	public void selectNextPage() {
		synchronized (lock) {
			Key nextPageKey = null;
			int count = pageCombo.getItemCount();
			// Wraps forward: with 5 items and index 4, (4 + 1) % 5 = 0. With no selection (-1) it
			// starts at item 0.
			int first = (pageCombo.getSelectedIndex() + 1) % count;
			for(int i = 0; i < count; i++) {
				// Visits every item once and stops at the first loaded page. If none is loaded,
				// the selection is left unchanged.
				int index = (first + i) % count;
				SortablePage nextPage = (SortablePage) pageCombo.getItemAt(index);
				if(nextPage.isLoaded()) {
					nextPageKey = nextPage.document.board;
					break;
				}
			}
			if(nextPageKey != null)
				setSelectedPage(nextPageKey);
		}
	}

	/**
	 * Add an ActionListener to the PageSelector. An action event is fired
	 * when one of the buttons is pressed or the page changes; its action
	 * command tells what to do.
	 */
	public void addActionListener(ActionListener al) {
		// AWTEventMulticaster chains listeners. Removing the last one leaves null, hence the null
		// check when firing.
		actionListener = AWTEventMulticaster.add(actionListener, al);
	}

	public void removeActionListener(ActionListener al) {
		actionListener = AWTEventMulticaster.remove(actionListener, al);
	}

	public void fireActionEvent(ActionEvent e) {
		if (actionListener != null) {
			actionListener.actionPerformed(e);
		}
	}

	/**
	 * Implement the ActionListener interface to handle button actions.
	 */
	public void actionPerformed(ActionEvent e) {
		// The buttons do not change the page here. They only forward a command to registered
		// listeners.
		if (e.getSource() == prevButton) {
			fireActionEvent(new ActionEvent(this, ActionEvent.ACTION_FIRST, "PreviousPage"));
		} else if (e.getSource() == nextButton) {
			fireActionEvent(new ActionEvent(this, ActionEvent.ACTION_FIRST, "NextPage"));
		}
	}

	/**
	 * Listen for item state changes in the pageCombo box.
	 * 
	 * @see java.awt.event.ItemListener#itemStateChanged(java.awt.event.ItemEvent)
	 */
	public void itemStateChanged(ItemEvent event) {
		/*
		 * ignore de-select events. We are only interested in which item is
		 * selected.
		 */
		if (event.getStateChange() == ItemEvent.DESELECTED)
			return;
		Object item = pageCombo.getSelectedItem();
		if (item instanceof SortablePage) {
			/* fire the appropriate event only if the page is found */
			SortablePage page = (SortablePage) pageCombo.getSelectedItem();
			if (page == null) {
				if (page == SortablePage.EMPTY)
					; // move on
				else
					return;
			}
			// The dummy entry is never put in the map, so selecting it finds no key and fires no
			// event.
			Key pagekey = (Key) pageMap.get(page);
			if (pagekey != null) {
				ActionEvent e = new ActionEvent(this, ActionEvent.ACTION_FIRST, "PageChanged");
				/* fire only if the event was created */
				if (e != null)
					fireActionEvent(e);
			}
		} else if (item instanceof String) {
		}
	}
	
	/**
	 * Hides the page list popup.
	 */
	public void hidePageList() {
	    if (pageCombo != null)
	        pageCombo.hidePopup();
	}

	/**
	 * Event handling for pages-related actions.
	 *
	 * <p>This calls repaints for the page combo and updates
	 * buttons for navigating between pages.</p>
	 */
	public void onPageUpdated(Page page) {
		// Only mode 2 repaints the combo. The navigation buttons are re-evaluated for every
		// update.
		if (page.getMode() == 2) { 
			pageCombo.repaint();
		}
		updateNavigationButtons();
	}
	
	/**
	 * Updates the activity of the page navigation buttons
	 * (previous and next).
	 */
	private void updateNavigationButtons() {
		synchronized (lock) {		
			int count = pageCombo.getItemCount();
			int numLoadedPages = 0;
			for (int i = 0; i < count; i++)
				if (((SortablePage)pageCombo.getItemAt(i)).isLoaded())
					numLoadedPages += 1;
			// Both directions need at least two loaded pages. With one or none there is nowhere to
			// move.
			prevButton.setEnabled(numLoadedPages >= 2);
			nextButton.setEnabled(numLoadedPages >= 2);
		}
	}	

	/**
	 * Main function.
	 * 
	 * @param argv
	 *            command line arguments.
	 */
	public static void main(String argv[]) {
		JFrame frame = new JFrame("pageBar test");
		// The constructor only stores the model, so null is accepted here.
		frame.getContentPane().add(new PageSelector(null));
		frame.pack();
		frame.setVisible(true);
	}
}
