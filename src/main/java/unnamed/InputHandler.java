package unnamed;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FileDialog;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.ClipboardOwner;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.geom.Area;
import java.awt.image.BufferedImage;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.UTFDataFormatException;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.ResourceBundle;
import java.util.Vector;

import javax.swing.BoundedRangeModel;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JOptionPane;
import javax.swing.MenuElement;
import javax.swing.Scrollable;
import javax.swing.filechooser.FileFilter;

import prineto.app.vnc.VNCServer;
import prineto.nativeinterface.WhiteboardNative;
import prineto.util.OS;

/**
 * Registered as the Swing action, key, mouse and mouse-motion listener, as a DataSink whose
 * sendBytes receives image data from other senders, and as the ClipboardOwner of the text
 * copyObjects puts on the system clipboard, so lostOwnership is called when another owner replaces
 * it.
 */
public class InputHandler
	implements ActionListener, KeyListener, MouseListener, MouseMotionListener, DataSink,
			   ClipboardOwner
{

	/**
	 * Takes the page model, the outgoing operation channel and the OpHandler; nothing here touches
	 * the frame, so setWhiteboardFrame must follow before events arrive. The native clipboard is
	 * optional: when WhiteboardNative cannot link, the UnsatisfiedLinkError leaves nativeClipboard
	 * null, and every native path below checks for null before use. The error is printed only on
	 * Windows.
	 */
	public InputHandler(ShapeTree paramShapeTree, Whiteboard paramWhiteboard, OpHandler paramOpHandler)
	{
		systemClipboard = null;
		nativeClipboard = null;
		collaborativeMode = false;
		documentModel = paramShapeTree;
		operationLog = paramWhiteboard;
		operationApplier = paramOpHandler;
		// Maps each sender seen by sendBytes to the key of the image object made for it, so later
		// data from the same sender reuses that key.
		remoteObjectPages = new Hashtable();
		systemClipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
		try
		{
			nativeClipboard = new WhiteboardNative();
		}
		catch(UnsatisfiedLinkError e)
		{
			if (OS.isWindows())
				System.err.println("Setting ClipboardHandler " + e);
		}
	}

	public void setUndoManager(OpCache undoManager)
	{
		this.undoManager = undoManager;
	}

	/**
	 * Hooks the shared Ticker to this frame and to the operation channel, makes it the OpHandler's
	 * page listener and starts it. Most handlers use whiteboardPanel without a null check, so this
	 * call has to come before input is delivered; commitPendingEdits later stops the same Ticker.
	 */
	public void setWhiteboardFrame(WhiteboardFrame whiteboardPanel)
	{
		this.whiteboardPanel = whiteboardPanel;
		remoteSync = Ticker.getInstance();
		remoteSync.setBoard(whiteboardPanel);
		remoteSync.setOpSink(operationLog);
		operationApplier.setPageListener(remoteSync);
		remoteSync.start();
	}

	/**
	 * Linear scan of the pages in getRoots order: the first page whose title equals pageName
	 * exactly, other than excludePage (compared by identity), is returned, else null. Renaming
	 * uses this so a page keeping its own title does not clash with itself.
	 */
	private Page findOtherPageByName(String pageName, Page excludePage)
	{
		Page pages[] = documentModel.getRoots();
		for(int i = 0; i < pages.length; i++)
			if(pages[i] != excludePage && pages[i].getTitle().equals(pageName))
				return pages[i];

		return null;
	}

	/**
	 * The same exact, case-sensitive title match without an exclusion; for example "Notes" and
	 * "notes" do not clash. Returns the first match or null.
	 */
	private Page findPageByName(String pageName)
	{
		Page pages[] = documentModel.getRoots();
		for(int i = 0; i < pages.length; i++)
			if(pages[i].getTitle().equals(pageName))
				return pages[i];

		return null;
	}

	/**
	 * Asks for a page name until the user gives one no other page uses, or cancels, which returns
	 * null. With excludePage set this is a rename, and the page itself is ignored in the clash
	 * check. Renaming a page whose key major part differs from AppSettings.localCnameHash first
	 * needs a Yes; the warning names the user found for that major part.
	 */
	private String promptPageName(String suggestedName, Page excludePage)
	{
		if(excludePage != null)
		{
			if(excludePage.board.major != AppSettings.localCnameHash)
			{
				String message = Messages.format(renamePageWarningMessage, ParticipantNames.getInstance().getName(excludePage.board.major));
				// Any answer other than the first button (0) cancels.
				if(JOptionPane.showOptionDialog(whiteboardPanel.getTopFrame(), message, renamePageWarningHeader, JOptionPane.YES_NO_OPTION, JOptionPane.INFORMATION_MESSAGE, null, DialogButtons.YES_NO_BUTTON_NAMES, DialogButtons.YES_NO_BUTTON_NAMES[0]) != 0)
					return null;
			}
			boolean nameConflict;
			do
			{
				// Each pass reopens the dialog seeded with the last entered name, so after a clash
				// the user edits the rejected name; a null result from the dialog leaves the
				// method at once.
				suggestedName = (new NameDialog(whiteboardPanel.getTopFrame(), renamePageHeader, suggestedName)).showDialog();
				if(suggestedName == null)
					return null;
				nameConflict = findOtherPageByName(suggestedName, excludePage) != null;
				if(nameConflict)
				{
					String message = Messages.format(nameExistsMessage, suggestedName);
					JOptionPane.showOptionDialog(whiteboardPanel.getTopFrame(), message, nameExistsHeader, JOptionPane.DEFAULT_OPTION, JOptionPane.ERROR_MESSAGE, null, DialogButtons.OK_BUTTON_NAMES, DialogButtons.OK_BUTTON_NAMES[0]);
				}
			} while(nameConflict);
		} else
		{
			boolean nameConflict;
			do
			{
				// New-name branch: any page with the same title clashes, since there is no page
				// being renamed to skip.
				suggestedName = (new NameDialog(whiteboardPanel.getTopFrame(), renamePageHeader, suggestedName)).showDialog();
				if(suggestedName == null)
					return null;
				nameConflict = findPageByName(suggestedName) != null;
				if(nameConflict)
				{
					String message = Messages.format(nameExistsMessage, suggestedName);
					JOptionPane.showOptionDialog(whiteboardPanel.getTopFrame(), message, nameExistsHeader, JOptionPane.DEFAULT_OPTION, JOptionPane.ERROR_MESSAGE, null, DialogButtons.OK_BUTTON_NAMES, DialogButtons.OK_BUTTON_NAMES[0]);
				}
			} while(nameConflict);
		}
		return suggestedName;
	}

	/**
	 * Builds a title no page has: defaultUntitledHeader formatted with the local participant name,
	 * or, if that is taken, defaultUntitledPattern with that name and a counter starting at 2. For
	 * example, if the header form and the pattern form with 2 are both in use, the loop tries 3
	 * and returns that.
	 */
	private String generatePageName()
	{
		String host = ParticipantNames.getInstance().getName(AppSettings.localCnameHash);
		String candidate = Messages.format(defaultUntitledHeader, host);
		if(findPageByName(candidate) != null)
		{
			String params[] = new String[2];
			params[0] = host;
			int n = 2;
			do
			{
				params[1] = Integer.toString(n);
				candidate = Messages.format(defaultUntitledPattern, params);
				// The counter is bumped after formatting, so the candidate tested by the while is
				// the one just built; the loop ends because only finitely many pages exist.
				n++;
			} while(findPageByName(candidate) != null);
		}
		return candidate;
	}

	/**
	 * Builds a page and its layers as four operations, each handled and then sent in turn: the
	 * page under a new local key with no parent, then layers of type 0, 1 and 255, each under its
	 * own new key with the page key as parent. The page operation goes first because the layer
	 * operations name its key as parent. A null pageName gets a generated title. Serialization
	 * errors are only logged, and the operation still goes out with whatever bytes were written.
	 */
	private Page createPage(String pageName)
	{
		// Keys pair AppSettings.localCnameHash with the next sequence number for it, so keys made
		// here do not repeat locally; the same pattern is used for every new object in this class.
		Key key = new Key(AppSettings.localCnameHash, AppSettings.nextUserSequence(AppSettings.localCnameHash));
		Page page = (Page)ObjectFactory.createObject(15);
		if(pageName == null)
			pageName = generatePageName();
		page.setTitle(pageName);
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try
		{
			page.writeTo(new DataOutputStream(bytes));
		}
		catch(Exception e)
		{
			System.err.println("Inputhandler.createPage " + e);
		}
		Operation createOp = new Operation((byte)50, key, null, bytes.toByteArray(), false);
		// The object handed back by the OpHandler replaces the local template and is what this
		// method returns.
		page = (Page)operationApplier.handleOperation(createOp);
		operationLog.sendOperation(createOp, 1);
		// One Layer instance is reused as a template: only its type changes between the three
		// serializations, each of which becomes a separate byte payload.
		Layer layer = (Layer)ObjectFactory.createObject(14);
		layer.type = 0;
		bytes = new ByteArrayOutputStream();
		try
		{
			layer.writeTo(new DataOutputStream(bytes));
		}
		catch(Exception e)
		{
			System.err.println("Inputhandler.createPage " + e);
		}
		Key bkey = new Key(AppSettings.localCnameHash, AppSettings.nextUserSequence(AppSettings.localCnameHash));
		Operation layerCreateOp = new Operation((byte)50, bkey, key, bytes.toByteArray(), false);
		operationApplier.handleOperation(layerCreateOp);
		operationLog.sendOperation(layerCreateOp, 1);
		layer.type = 1;
		bytes = new ByteArrayOutputStream();
		try
		{
			layer.writeTo(new DataOutputStream(bytes));
		}
		catch(Exception e)
		{
			System.err.println("Inputhandler.createPage " + e);
		}
		bkey = new Key(AppSettings.localCnameHash, AppSettings.nextUserSequence(AppSettings.localCnameHash));
		layerCreateOp = new Operation((byte)50, bkey, key, bytes.toByteArray(), false);
		operationApplier.handleOperation(layerCreateOp);
		operationLog.sendOperation(layerCreateOp, 1);
		// Type 255 is the layer that Document->ClearPage leaves out when it lists objects to
		// delete.
		layer.type = 255;
		bytes = new ByteArrayOutputStream();
		try
		{
			layer.writeTo(new DataOutputStream(bytes));
		}
		catch(Exception e)
		{
			System.err.println("Inputhandler.createPage " + e);
		}
		bkey = new Key(AppSettings.localCnameHash, AppSettings.nextUserSequence(AppSettings.localCnameHash));
		layerCreateOp = new Operation((byte)50, bkey, key, bytes.toByteArray(), false);
		operationApplier.handleOperation(layerCreateOp);
		operationLog.sendOperation(layerCreateOp, 1);
		return page;
	}

	/**
	 * Answers in a fixed order: edit restriction makes it false; on Macintosh it is true without
	 * looking at any clipboard; then native whiteboard operations or a native bitmap count unless
	 * a text editor is active; then non-empty text on the system clipboard; last, the internal
	 * copy in AppSettings.entries, again only when not editing text.
	 */
	public boolean canPaste()
	{
		if(whiteboardPanel != null && whiteboardPanel.isEditRestricted())
			return false;
		if(OS.isMacintosh())
			return true;
		boolean editingText = false;
		GraphObject focusedObj = documentModel.getFocus();
		// An active TextEditor under focus means a paste goes into its text, so only text sources
		// count while it is active.
		if(focusedObj instanceof TextEditor && focusedObj.active)
			editingText = true;
		if(!editingText && nativeClipboard != null && nativeClipboard.handlesClipboard() && (nativeClipboard.isClipboardWBOps() || nativeClipboard.isClipboardBitmap()))
			return true;
		Transferable contents;
		try
		{
			contents = systemClipboard.getContents(null);
		}
		catch(IllegalStateException e0)
		{
			// the clipboard may be busy, try once more
			try
			{
				contents = systemClipboard.getContents(null);
			}
			catch(IllegalStateException e1)
			{
				// A second IllegalStateException is treated as an empty clipboard rather than
				// thrown to the caller.
				contents = null;
			}
		}
		if(contents != null && contents.isDataFlavorSupported(DataFlavor.stringFlavor))
		{
			String clipboardText = null;
			try
			{
				clipboardText = (String)contents.getTransferData(DataFlavor.stringFlavor);
			}
			catch(UnsupportedFlavorException | IOException e) { }
			// Only a non-empty string counts; a failed flavour read leaves clipboardText null and
			// the check falls through to the internal entries.
			if(clipboardText != null && clipboardText.length() > 0)
				return true;
		}
		// A non-null entries array counts even when it is empty; lostOwnership resets it to null.
		if(!editingText && AppSettings.entries != null)
			return true;
		else
			return false;
	}

	/**
	 * True only for a metafile on the native clipboard and only while no text editor is active;
	 * without the native library the answer is false.
	 */
	public boolean canPasteMetafile()
	{
		boolean editingText = false;
		GraphObject focusedObj = documentModel.getFocus();
		if(focusedObj instanceof TextEditor && focusedObj.active)
			editingText = true;
		if(!editingText && nativeClipboard != null && nativeClipboard.handlesClipboard())
			return nativeClipboard.isClipboardMetafile();
		else
			return false;
	}

	/**
	 * True when objects are selected, when a TextEditor in tool mode 10 has a text selection, or
	 * when a VncImage in mode 18 has serverActionsEnabled; canCut returns exactly this.
	 */
	public boolean hasCopyableContent()
	{
		GraphObject selectedObjects[] = documentModel.getSelectedItems();
		if(selectedObjects.length > 0)
			return true;
		if(AppSettings.toolMode == 10)
		{
			GraphObject focusedObj = documentModel.getFocus();
			if(focusedObj != null && (focusedObj instanceof TextEditor) && ((TextEditor)focusedObj).hasSelection())
				return true;
		}
		if(AppSettings.toolMode == 18)
		{
			GraphObject focusedObj = documentModel.getFocus();
			if(focusedObj != null && (focusedObj instanceof VncImage) && ((VncImage)focusedObj).serverActionsEnabled)
				return true;
		}
		return false;
	}

	public boolean canCut()
	{
		return hasCopyableContent();
	}

	/**
	 * The same checks as hasCopyableContent without the mode 18 VncImage case.
	 */
	public boolean canCopy()
	{
		GraphObject selectedObjects[] = documentModel.getSelectedItems();
		if(selectedObjects.length > 0)
			return true;
		if(AppSettings.toolMode == 10)
		{
			GraphObject focusedObj = documentModel.getFocus();
			if(focusedObj != null && (focusedObj instanceof TextEditor) && ((TextEditor)focusedObj).hasSelection())
				return true;
		}
		return false;
	}

	/**
	 * Asks the model for items inside the active page's bounds; false under edit restriction or
	 * with no active page.
	 */
	public boolean hasObjectsInPage()
	{
		if(whiteboardPanel.isEditRestricted())
			return false;
		GraphObject page = documentModel.getRoot();
		if(page != null)
		{
			GraphObject items[] = documentModel.getItemsInArea(new Area(page.getBounds()));
			if(items != null && items.length > 0)
				return true;
		}
		return false;
	}

	/**
	 * canArrange, canSendToFront, canSendToBack, canClearPage, canDuplicate and canFormat all
	 * return isEditable, so they change together.
	 */
	public boolean canArrange()
	{
		return isEditable();
	}

	public boolean canSendToFront()
	{
		return isEditable();
	}

	public boolean canSendToBack()
	{
		return isEditable();
	}

	public boolean canClearPage()
	{
		return isEditable();
	}

	/**
	 * Keyed to the save restriction, not the edit restriction, plus the existence of an active
	 * page.
	 */
	public boolean isEditable()
	{
		return !whiteboardPanel.isSaveRestricted() && documentModel.getRoot() != null;
	}

	public boolean canDuplicate()
	{
		return isEditable();
	}

	public boolean canFormat()
	{
		return isEditable();
	}

	/**
	 * True when the OpCache holds entries for the active page's key; undo history is kept per
	 * page, so switching pages changes the answer.
	 */
	public boolean canUndoPage()
	{
		GraphObject page = documentModel.getRoot();
		return page != null && undoManager.hasEntries(page.board);
	}

	/**
	 * Checks only the top level of the array; groups nested inside selected groups are not looked
	 * at.
	 */
	private boolean containsGroup(GraphObject objects[])
	{
		for(int i = 0; i < objects.length; i++)
		{
			if(objects[i] instanceof Group)
				return true;
		}

		return false;
	}

	/**
	 * Makes sure there is a page to draw on and reports whether it can be edited. Under edit
	 * restriction no page is made and the answer is true only in tool mode 12. Otherwise a missing
	 * active page is created and activated, and the result is that page's isEditable.
	 */
	private boolean ensureActivePage()
	{
		if(whiteboardPanel.isEditRestricted())
			return AppSettings.getToolMode() == 12;
		GraphObject activePage = documentModel.getRoot();
		if(activePage == null)
		{
			activePage = createPage(null);
			if(activePage == null)
				return false;
			Operation activateOp = new Operation((byte)64, activePage.board, null, null, false);
			// Page activation pattern used throughout: when AppSettings.dirty is false the opcode
			// 64 operation is marked dirty and only handled, not sent; when it is true it is
			// handled and also sent.
			if(!AppSettings.dirty)
				activateOp.dirty = true;
			operationApplier.handleOperation(activateOp);
			if(AppSettings.dirty)
				operationLog.sendOperation(activateOp, 1);
			// The undo button is refreshed because the active page, and with it the undo history
			// consulted, has changed.
			whiteboardPanel.setUndoEnabled(canUndoPage());
		}
		return activePage.isEditable();
	}

	/**
	 * Files undo entries in the OpCache under the page that owns the change. It accepts one
	 * Operation or an Operation array; anything else, null, or a null undoManager stores nothing.
	 * The page is found from the secondKey of the first operation through findTopParent, so every
	 * operation in an array is filed under that one page.
	 */
	private void notifySelection(Object operations)
	{
		if(operations != null && undoManager != null)
		{
			Key pageReference = null;
			if(operations instanceof Operation[])
			{
				Operation operationList[] = (Operation[])operations;
				if(operationList.length == 1)
				{
					GraphObject page = documentModel.findTopParent(operationList[0].secondKey);
					if(page != null)
						pageReference = page.board;
					else
						System.err.println("WB Error: Page not found for '" + operationList[0].secondKey + "'");
					// A one-element array is stored as the bare Operation, so Edit->Undo later
					// takes its single-operation branch, including the TextEditor transformOp
					// step.
					operations = operationList[0];
				} else
				if(operationList.length > 1)
				{
					GraphObject page = documentModel.findTopParent(operationList[0].secondKey);
					if(page != null)
						pageReference = page.board;
					else
						System.err.println("WB Error: Page not found for '" + operationList[0].secondKey + "'");
				}
			} else
			if(operations instanceof Operation)
			{
				Operation operation = (Operation)operations;
				GraphObject page = documentModel.findTopParent(operation.secondKey);
				if(page != null)
					pageReference = page.board;
				else
					System.err.println("WB Error: Page not found for '" + operation.secondKey + "'");
			} else
			{
				return;
			}
			// An empty array, or a page that cannot be found, leaves pageReference null and
			// nothing is stored.
			if(pageReference != null)
			{
				undoManager.put(operations, pageReference);
				whiteboardPanel.setUndoEnabled(canUndoPage());
			}
		}
	}

	public void setCursor(Cursor cursor)
	{
		whiteboardPanel.setCursor(cursor);
	}

	/**
	 * Only when AppSettings.dirty is set: sends an opcode 64 operation for the frame's current
	 * document without handing it to the OpHandler, and shows leadingToPageText in the page
	 * overlay (a ProgressTracker with 2000) and in the status bar. Nothing happens with no current
	 * document or when that page is not in the model.
	 */
	public void refreshPageStatus()
	{
		if(!AppSettings.dirty)
			return;
		Key pageKey = whiteboardPanel.getCurrentDocument();
		if(pageKey == null)
			return;
		Operation statusOp = new Operation((byte)64, pageKey, null, null, false);
		Page page = documentModel.getRootById(pageKey);
		if(page != null)
		{
			page.getOverlay().addTask(new ProgressTracker(leadingToPageText, 2000, false));
			whiteboardPanel.showStatus(leadingToPageText);
			operationLog.sendOperation(statusOp, 1);
		}
	}

	/**
	 * Dispatch order: handleMenuCommand first; when it declines, the frame's handleDocumentAction
	 * gets the event and a true there ends the call. Otherwise the command is checked against
	 * PageChanged, ModeChanged<n>, ColorSelected, FontSelected, LineWidthSelected and the two
	 * VNCServer-> commands below.
	 */
	public void actionPerformed(ActionEvent event)
	{
		event.getSource();
		if(!handleMenuCommand(event))
			if(whiteboardPanel != null && whiteboardPanel.handleDocumentAction(event))
				return;
		String command = event.getActionCommand();
		// Before switching pages the current tool's transient state is closed: mode 0 drops the
		// whole selection, mode 10 deactivates the focused TextEditor and, if it is empty, removes
		// it with a handled and sent opcode 51 operation.
		if("PageChanged".equals(command))
		{
			if(AppSettings.toolMode == 0)
			{
				GraphObject selected[] = documentModel.getSelectedItems();
				for(int i = 0; i < selected.length; i++)
					documentModel.removeSelection(selected[i]);

				whiteboardPanel.selectObject((GraphObject)null);
			} else
			if(AppSettings.toolMode == 10)
			{
				GraphObject focusedObj = documentModel.getFocus();
				if(focusedObj != null && (focusedObj instanceof TextEditor))
				{
					focusedObj.setActive(false);
					if(((TextEditor)focusedObj).isEmpty())
					{
						Operation deselectOp = new Operation((byte)51, focusedObj.board, focusedObj.parent.board, null, false);
						operationApplier.handleOperation(deselectOp);
						operationLog.sendOperation(deselectOp, 1);
					}
					whiteboardPanel.selectObject(focusedObj);
					whiteboardPanel.setToolbarEditable(canPaste());
				}
			}
			// Activates the document the frame now shows, using the activation dirty pattern; the
			// progress overlay and status text appear only when the operation is actually sent.
			Key pageKey = whiteboardPanel.getCurrentDocument();
			Operation activateOp = new Operation((byte)64, pageKey, null, null, false);
			if(!AppSettings.dirty)
				activateOp.dirty = true;
			Page page = (Page)operationApplier.handleOperation(activateOp);
			if(AppSettings.dirty)
			{
				page.getOverlay().addTask(new ProgressTracker(leadingToPageText, 2000, false));
				whiteboardPanel.showStatus(leadingToPageText);
				operationLog.sendOperation(activateOp, 1);
			}
			whiteboardPanel.setUndoEnabled(canUndoPage());
		} else
		if(command != null && command.startsWith("ModeChanged"))
		{
			int newMode = Integer.parseInt(command.substring("ModeChanged".length()));
			int oldMode = AppSettings.getToolMode();
			AppSettings.setToolMode(newMode);
			whiteboardPanel.setCanvasCursor(ObjectFactory.createObject(newMode).getCursor());
			// Entering mode 16 saves the current colour and width index and applies
			// HighlighterTool.DEFAULT_COLOR with width index 6; leaving mode 16 restores the saved
			// pair.
			if(newMode == 16)
			{
				savedColor = AppSettings.getColor();
				savedLineWidth = AppSettings.getWidthIndex();
				whiteboardPanel.applyColor(HighlighterTool.DEFAULT_COLOR);
				whiteboardPanel.applyLineWidth((byte)6);
			} else
			if(oldMode == 16)
			{
				whiteboardPanel.applyColor(savedColor);
				whiteboardPanel.applyLineWidth(savedLineWidth);
			}
			// Cleanup is keyed on the old mode and mirrors the PageChanged branch, so a selection
			// or an empty text box does not outlive a tool change.
			if(oldMode == 0)
			{
				GraphObject selected[] = documentModel.getSelectedItems();
				for(int i = 0; i < selected.length; i++)
					documentModel.removeSelection(selected[i]);

				whiteboardPanel.selectObject((GraphObject)null);
			} else
			if(oldMode == 10)
			{
				GraphObject focusedObj = documentModel.getFocus();
				if(focusedObj != null && (focusedObj instanceof TextEditor))
				{
					focusedObj.setActive(false);
					if(((TextEditor)focusedObj).isEmpty())
					{
						Operation deselectOp = new Operation((byte)51, focusedObj.board, focusedObj.parent.board, null, false);
						operationApplier.handleOperation(deselectOp);
						operationLog.sendOperation(deselectOp, 1);
					}
					whiteboardPanel.selectObject(focusedObj);
					whiteboardPanel.setToolbarEditable(canPaste());
				}
			}
			// Focus is always cleared; only mode 18 sets it again, to the object
			// findById(activePage, 18) finds on the active page, and takes keyboard focus so keys
			// reach it.
			documentModel.setFocus((GraphObject)null);
			if(newMode == 18)
			{
				Page activePage = documentModel.getRoot();
				GraphObject vncImg = documentModel.findById(activePage, 18);
				if(vncImg != null)
				{
					documentModel.setFocus(vncImg);
					whiteboardPanel.requestFocus();
				} else
				{
					System.err.println("ModeChanged: Did not find any vnc object");
				}
			}
		} else
		if(command.equals("ColorSelected"))
		{
			// The payload is the colour as four bytes R, G, B, A; values above 127 become negative
			// bytes but keep their bits, e.g. 200 is stored as -56.
			Color selected = AppSettings.getColor();
			byte payload[] = {
				(byte)selected.getRed(), (byte)selected.getGreen(), (byte)selected.getBlue(), (byte)selected.getAlpha()
			};
			if(AppSettings.getToolMode() == 0)
			{
				Vector undoOperations = new Vector();
				GraphObject selectedObjects[] = documentModel.getSelectedItems();
				Operation setColour = null;
				Operation undoOp = null;
				for(int i = 0; i < selectedObjects.length; i++)
				{
					Key objectKey = selectedObjects[i].board;
					Key groupKey;
					if(selectedObjects[i].parent != null)
						groupKey = selectedObjects[i].parent.board;
					else
						groupKey = null;
					// reverseOperation is called before handleOperation, so it runs against each
					// object as it was before the change; the reverse operations are then filed as
					// one undo entry for the whole selection.
					setColour = new Operation((byte)72, objectKey, groupKey, payload, false);
					undoOp = selectedObjects[i].reverseOperation(setColour);
					if(undoOp != null)
						undoOperations.addElement(undoOp);
					operationApplier.handleOperation(setColour);
					operationLog.sendOperation(setColour, 1);
				}

				if(!undoOperations.isEmpty())
				{
					Operation opArray[] = new Operation[undoOperations.size()];
					undoOperations.copyInto(opArray);
					notifySelection(opArray);
				}
			} else
			if(AppSettings.getToolMode() == 10)
			{
				GraphObject focusedObj = documentModel.getFocus();
				if(focusedObj != null && (focusedObj instanceof TextEditor))
				{
					Key groupKey = null;
					if(focusedObj.parent != null)
						groupKey = focusedObj.parent.board;
					// Text branch: the reverse is filed only when it is not timed, and the change
					// is sent only if handleOperation left its dirty flag clear.
					Operation setColour = new Operation((byte)72, focusedObj.board, groupKey, payload, false);
					Operation undoOp = focusedObj.reverseOperation(setColour);
					if(undoOp != null && !undoOp.timed)
						notifySelection(undoOp);
					operationApplier.handleOperation(setColour);
					if(!setColour.dirty)
						operationLog.sendOperation(setColour, 1);
				}
			}
		} else
		if(command.equals("FontSelected"))
		{
			Font selected = AppSettings.getFont();
			String fontFamily = FontManager.getInstance().getFamilyName(selected);
			byte familyName[] = fontFamily.getBytes();
			// Payload layout: size as a short at 0, style as a short at 2, name length in byte 4,
			// then the family name bytes from 5. For a 12-point bold family whose name is five
			// bytes: 12, 1 (Font.BOLD), 5, then the five bytes, ten bytes in all. getBytes uses
			// the platform default charset.
			byte payload[] = new byte[5 + familyName.length];
			ByteUtils.writeShort((short)selected.getSize(), payload, 0);
			ByteUtils.writeShort((short)selected.getStyle(), payload, 2);
			payload[4] = (byte)familyName.length;
			System.arraycopy(familyName, 0, payload, 5, familyName.length);
			if(AppSettings.getToolMode() == 0)
			{
				Vector undoOperations = new Vector();
				GraphObject selectedObjects[] = documentModel.getSelectedItems();
				Operation setFont = null;
				Operation undoOp = null;
				for(int i = 0; i < selectedObjects.length; i++)
				{
					// Objects that are not TextEditors, or already use exactly this font, get no
					// operation and no undo entry.
					if(!(selectedObjects[i] instanceof TextEditor) || selected.equals(((TextEditor)selectedObjects[i]).getFont()))
						continue;
					Key objectKey = selectedObjects[i].board;
					Key groupKey;
					if(selectedObjects[i].parent != null)
						groupKey = selectedObjects[i].parent.board;
					else
						groupKey = null;
					setFont = new Operation((byte)73, objectKey, groupKey, payload, false);
					undoOp = selectedObjects[i].reverseOperation(setFont);
					if(undoOp != null)
						undoOperations.addElement(undoOp);
					operationApplier.handleOperation(setFont);
					operationLog.sendOperation(setFont, 1);
				}

				if(!undoOperations.isEmpty())
				{
					Operation opArray[] = new Operation[undoOperations.size()];
					undoOperations.copyInto(opArray);
					notifySelection(opArray);
				}
			} else
			if(AppSettings.getToolMode() == 10)
			{
				GraphObject focusedObj = documentModel.getFocus();
				if(focusedObj != null && (focusedObj instanceof TextEditor) && !selected.equals(((TextEditor)focusedObj).getFont()))
				{
					Key groupKey;
					if(focusedObj.parent != null)
						groupKey = focusedObj.parent.board;
					else
						groupKey = null;
					Operation setFont = new Operation((byte)73, focusedObj.board, groupKey, payload, false);
					Operation undoOp = focusedObj.reverseOperation(setFont);
					if(undoOp != null && !undoOp.timed)
						notifySelection(undoOp);
					operationApplier.handleOperation(setFont);
					if(!setFont.dirty)
						operationLog.sendOperation(setFont, 1);
				}
			}
		} else
		if(command.equals("LineWidthSelected"))
		{
			// One-byte payload holding the width index; unlike colour and font there is no mode 10
			// branch.
			byte payload[] = new byte[1];
			payload[0] = AppSettings.getWidthIndex();
			if(AppSettings.getToolMode() == 0)
			{
				Vector undoOperations = new Vector();
				GraphObject selectedObjects[] = documentModel.getSelectedItems();
				Operation setWidth = null;
				Operation undoOp = null;
				for(int i = 0; i < selectedObjects.length; i++)
				{
					Key objectKey = selectedObjects[i].board;
					Key groupKey;
					if(selectedObjects[i].parent != null)
						groupKey = selectedObjects[i].parent.board;
					else
						groupKey = null;
					setWidth = new Operation((byte)74, objectKey, groupKey, payload, false);
					undoOp = selectedObjects[i].reverseOperation(setWidth);
					if(undoOp != null)
						undoOperations.addElement(undoOp);
					operationApplier.handleOperation(setWidth);
					operationLog.sendOperation(setWidth, 1);
				}

				if(!undoOperations.isEmpty())
				{
					Operation opArray[] = new Operation[undoOperations.size()];
					undoOperations.copyInto(opArray);
					notifySelection(opArray);
				}
			}
		} else
		if("VNCServer->initiated".equals(command))
		{
			String hostName = ParticipantNames.getInstance().getName(AppSettings.localCnameHash);
			String vncDate = Messages.format(vncDefaultPageTitle, hostName);
			String name = (new NameDialog(whiteboardPanel.getTopFrame(), createVncPageHeader, vncDate)).showDialog();
			if(name == null)
			{
				vncSession.setCurrentSession(null);
				return;
			}
			Page pageConflict = findPageByName(name);
			if(pageConflict != null)
			{
				// Conflict loop: choice 1 deletes the existing page and keeps the title, choice 2
				// asks for another title, and a cancelled rename sets waiting false so the
				// conflict dialog shows again; any other choice clears the session and ends.
				// promptPageName already refuses titles in use, so a new title needs no recheck
				// here.
				boolean waiting;
				do
				{
					waiting = true;
					PageConflictDialog dialog = new PageConflictDialog(whiteboardPanel.getTopFrame(), pageConflict, false);
					switch(dialog.getType())
					{
					case 1:
						Operation deleteOp = new Operation((byte)51, pageConflict.board, null, null, false);
						operationApplier.handleOperation(deleteOp);
						operationLog.sendOperation(deleteOp, 1);
						break;

					case 2:
						String newName = promptPageName(name, null);
						if(newName == null)
						{
							waiting = false;
							break;
						}
						name = newName;
						break;

					default:
						vncSession.setCurrentSession(null);
						return;
					}
				} while(!waiting);
			}
			// The new page is created, activated with the dirty pattern and made the current
			// session, in that order, so the started command later finds it through
			// getCurrentSession.
			Page sessionPage = createPage(name);
			Operation activateSessionOp = new Operation((byte)64, sessionPage.board, null, null, false);
			if(!AppSettings.dirty)
				activateSessionOp.dirty = true;
			operationApplier.handleOperation(activateSessionOp);
			if(AppSettings.dirty)
				operationLog.sendOperation(activateSessionOp, 1);
			vncSession.setCurrentSession(sessionPage);
			whiteboardPanel.setUndoEnabled(canUndoPage());
		} else
		if("VNCServer->started".equals(command))
		{
			// Only one object of type 18 per session page; a second start is logged and ignored.
			Page activePage = vncSession.getCurrentSession();
			if(documentModel.findById(activePage, 18) != null)
			{
				System.err.println("InputHandler: Tried to create more than one VNCImage on one page");
				return;
			}
			VncSession vncScreen = vncSession.getScreen();
			VNCServer server = vncSession.getVncServer();
			// The image is created in the first layer of the session page with the server window's
			// origin and size. A VncUpdateListener is then registered to receive the server's messages.
			Key vncKey = new Key(AppSettings.localCnameHash, AppSettings.nextUserSequence(AppSettings.localCnameHash));
			Key parent = ShapeTree.getFirstLayer(activePage).board;
			ByteArrayOutputStream payloadStream = new ByteArrayOutputStream();
			try
			{
				VncImage serverImg = (VncImage)ObjectFactory.createObject(18);
				serverImg.setPixelFormat(vncScreen);
				Rectangle r = server.getWindowRect();
				serverImg.setOrigin(r.x, r.y);
				serverImg.applyBounds(0, 0, r.width, r.height);
				serverImg.writeTo(new DataOutputStream(payloadStream));
			}
			catch(IOException ioe)
			{
				System.err.println("Error writing creation data for VNC image. <" + ioe + ">");
				return;
			}
			// The image is created by operation like any other object; the object handed back by
			// the OpHandler, not the local template, is the one given to the VncUpdateListener.
			Operation vncCreateOp = new Operation((byte)50, vncKey, parent, payloadStream.toByteArray(), false);
			VncImage vncImg = (VncImage)operationApplier.handleOperation(vncCreateOp);
			operationLog.sendOperation(vncCreateOp, 1);
			VncUpdateListener vncClient = new VncUpdateListener(vncImg, server, operationApplier, operationLog);
			server.setMessageListener(vncClient);
		}
	}

	/**
	 * Decides whether a key event belongs to a top-level menu mnemonic. For KEY_TYPED events the
	 * character is upper-cased and compared with the mnemonic, which works because VK_A to VK_Z
	 * equal 'A' to 'Z': Alt+f types 'f', which becomes 'F' (70) and matches VK_F. Other events
	 * compare key codes directly.
	 */
	private boolean isMenuMnemonicKey(KeyEvent event)
	{
		int altMask = InputEvent.ALT_DOWN_MASK;
		// only the Alt modifier may be held down
		if((event.getModifiersEx() & (altMask | 0x3d80)) == altMask)
		{
			// The key handlers return without consuming a matching event, leaving it to the menu
			// bar.
			MenuElement topElements[] = whiteboardPanel.getTopFrame().getJMenuBar().getSubElements();
			for(int i = 0; i < topElements.length; i++)
				if(topElements[i] instanceof JMenu)
				{
					JMenu topMenu = (JMenu)topElements[i];
					int keyCode = topMenu.getMnemonic();
					if(event.getID() == KeyEvent.KEY_TYPED)
					{
						if(keyCode == (Character.toUpperCase(event.getKeyChar()) & 0xffff))
							return true;
					} else
					if(keyCode == event.getKeyCode())
						return true;
				}

		}
		return false;
	}

	/**
	 * Scrolls the canvas for navigation keys and returns true when the key was taken. An active
	 * TextEditor in mode 10 gets every key instead. For KEY_TYPED events getKeyCode is
	 * VK_UNDEFINED, so none of the cases match and typed characters always pass through.
	 */
	private boolean handleNavigationKey(KeyEvent event)
	{
		if(AppSettings.getToolMode() == 10)
		{
			GraphObject focusedObj = documentModel.getFocus();
			if(focusedObj instanceof TextEditor && focusedObj.active)
				return false;
		}
		boolean objectsSelected = documentModel.getSelectedItems().length > 0;
		int ctrlMask = InputEvent.CTRL_DOWN_MASK;
		int altGraphMask = 16128;
		// ctrlDown requires that, of CTRL_DOWN_MASK and the bits of 16128, only CTRL_DOWN_MASK is
		// set; shiftDown is the same test with SHIFT_DOWN_MASK.
		boolean ctrlDown = (event.getModifiersEx() & (ctrlMask | altGraphMask)) == ctrlMask;
		int shiftMask = InputEvent.SHIFT_DOWN_MASK;
		boolean shiftDown = (event.getModifiersEx() & (shiftMask | altGraphMask)) == shiftMask;
		Component scrollable = event.getComponent();
		boolean consumed = false;
		int dx = 0;
		int dy = 0;
		switch(event.getKeyCode())
		{
		// Page Up and Page Down scroll by a block only with Shift held; adding Ctrl moves the
		// horizontal bar instead of the vertical one. Without Shift these keys are not taken.
		case KeyEvent.VK_PAGE_UP:
			if(shiftDown)
			{
				if(ctrlDown)
					dx = -scrollAmount(scrollable, true, 0, -1);
				else
					dy = -scrollAmount(scrollable, true, 1, -1);
				consumed = true;
			}
			break;

		case KeyEvent.VK_PAGE_DOWN:
			if(shiftDown)
			{
				if(ctrlDown)
					dx = scrollAmount(scrollable, true, 0, 1);
				else
					dy = scrollAmount(scrollable, true, 1, 1);
				consumed = true;
			}
			break;

		// Home and End jump to the ends, horizontally with Ctrl: Integer.MIN_VALUE or MAX_VALUE is
		// added as a long and then clamped to the model range, so the sum cannot overflow. With
		// the value at 300, End gives 300 + MAX_VALUE, which clamps to the maximum.
		case KeyEvent.VK_END:
			if(ctrlDown)
				dx = Integer.MAX_VALUE;
			else
				dy = Integer.MAX_VALUE;
			consumed = true;
			break;

		case KeyEvent.VK_HOME:
			if(ctrlDown)
				dx = Integer.MIN_VALUE;
			else
				dy = Integer.MIN_VALUE;
			consumed = true;
			break;

		// Arrow keys scroll one unit only while nothing is selected; with a selection they are not
		// taken and reach the focused object.
		case KeyEvent.VK_LEFT:
			if(!objectsSelected)
			{
				dx = -scrollAmount(scrollable, false, 0, -1);
				consumed = true;
			}
			break;

		case KeyEvent.VK_UP:
			if(!objectsSelected)
			{
				dy = -scrollAmount(scrollable, false, 1, -1);
				consumed = true;
			}
			break;

		case KeyEvent.VK_RIGHT:
			if(!objectsSelected)
			{
				dx = scrollAmount(scrollable, false, 0, 1);
				consumed = true;
			}
			break;

		case KeyEvent.VK_DOWN:
			if(!objectsSelected)
			{
				dy = scrollAmount(scrollable, false, 1, 1);
				consumed = true;
			}
			break;
		}
		// The bars move only on KEY_PRESSED, yet consumed is also returned for the released events
		// of the same keys, so those too stop here instead of reaching the focused object.
		if(consumed && dy != 0 && event.getID() == KeyEvent.KEY_PRESSED)
		{
			BoundedRangeModel scrollModel = whiteboardPanel.getVerticalScroll().getModel();
			int scrollValue = scrollModel.getValue();
			scrollModel.setValue((int)Math.max(scrollModel.getMinimum(), Math.min(scrollModel.getMaximum(), (long)scrollValue + (long)dy)));
		}
		if(consumed && dx != 0 && event.getID() == KeyEvent.KEY_PRESSED)
		{
			BoundedRangeModel scrollModel = whiteboardPanel.getHorizontalScroll().getModel();
			int scrollValue = scrollModel.getValue();
			scrollModel.setValue((int)Math.max(scrollModel.getMinimum(), Math.min(scrollModel.getMaximum(), (long)scrollValue + (long)dx)));
		}
		return consumed;
	}

	/**
	 * Returns a positive distance for one unit or one block along axis 0 (horizontal) or 1
	 * (vertical). A Scrollable component is asked for its own increment over the visible area;
	 * otherwise the frame's scroll bar of that axis supplies it. Callers negate it for up and
	 * left.
	 */
	private int scrollAmount(Component target, boolean paging, int axis, int direction)
	{
		if(target instanceof Scrollable)
		{
			Scrollable scroller = (Scrollable)target;
			if(paging)
				return scroller.getScrollableBlockIncrement(whiteboardPanel.getVisibleArea(), axis, direction);
			else
				return scroller.getScrollableUnitIncrement(whiteboardPanel.getVisibleArea(), axis, direction);
		}
		if(axis == 0)
		{
			if(paging)
				return whiteboardPanel.getHorizontalScroll().getBlockIncrement();
			else
				return whiteboardPanel.getHorizontalScroll().getUnitIncrement();
		}
		if(paging)
			return whiteboardPanel.getVerticalScroll().getBlockIncrement();
		else
			return whiteboardPanel.getVerticalScroll().getUnitIncrement();
	}

	/**
	 * Tool mode 18 sends every key to a focused type 18 object and consumes the event even when
	 * there is none, so no other handling runs in that mode. Each resulting operation is handled
	 * and then sent alone with sendRangeReliable(newOps, i, 1, 1).
	 */
	public void keyPressed(KeyEvent event)
	{
		if(AppSettings.getToolMode() == 18)
		{
			GraphObject focusedObj = documentModel.getFocus();
			if(focusedObj != null && focusedObj.getType() == 18)
			{
				Operation newOps[] = focusedObj.translateKeyEvent(event);
				if(newOps != null)
				{
					for(int i = 0; i < newOps.length; i++)
					{
						operationApplier.handleOperation(newOps[i]);
						operationLog.sendRangeReliable(newOps, i, 1, 1);
					}

				}
			}
			event.consume();
			return;
		}
		// Normal modes: menu mnemonics pass through untouched, Tab (char 9) is consumed but still
		// processed, navigation keys scroll, and the rest go to the focused object.
		if(isMenuMnemonicKey(event))
			return;
		if(event.getKeyChar() == 9)
			event.consume();
		if(handleNavigationKey(event))
			return;
		GraphObject focusedObj = documentModel.getFocus();
		if(focusedObj != null)
		{
			Operation newOps[] = focusedObj.translateKeyEvent(event);
			if(newOps != null)
			{
				for(int i = 0; i < newOps.length; i++)
				{
					// For each operation the reverse is filed before handling, timed reverses are
					// not filed, and an operation left dirty by the handler is not sent.
					Operation undoOp = focusedObj.reverseOperation(newOps[i]);
					if(undoOp != null && !undoOp.timed)
						notifySelection(undoOp);
					operationApplier.handleOperation(newOps[i]);
					if(!newOps[i].dirty)
						operationLog.sendRangeReliable(newOps, i, 1, 1);
				}

			}
		}
	}

	/**
	 * The same routing as keyPressed without the Tab rule. Afterwards an active TextEditor updates
	 * the toolbar: setObjectActions(false, false, true) while it has a text selection,
	 * disableObjectActions otherwise.
	 */
	public void keyReleased(KeyEvent event)
	{
		if(AppSettings.getToolMode() == 18)
		{
			GraphObject focusedObj = documentModel.getFocus();
			if(focusedObj != null && focusedObj.getType() == 18)
			{
				Operation newOps[] = focusedObj.translateKeyEvent(event);
				if(newOps != null)
				{
					for(int i = 0; i < newOps.length; i++)
					{
						operationApplier.handleOperation(newOps[i]);
						operationLog.sendRangeReliable(newOps, i, 1, 1);
					}

				}
			}
			event.consume();
			return;
		}
		if(isMenuMnemonicKey(event))
			return;
		if(handleNavigationKey(event))
			return;
		GraphObject focusedObj = documentModel.getFocus();
		if(focusedObj != null)
		{
			Operation newOps[] = focusedObj.translateKeyEvent(event);
			if(newOps != null)
			{
				for(int i = 0; i < newOps.length; i++)
				{
					Operation undoOp = focusedObj.reverseOperation(newOps[i]);
					if(undoOp != null && !undoOp.timed)
						notifySelection(undoOp);
					operationApplier.handleOperation(newOps[i]);
					if(!newOps[i].dirty)
						operationLog.sendRangeReliable(newOps, i, 1, 1);
				}

			}
			if(focusedObj instanceof TextEditor && focusedObj.active)
				if(((TextEditor)focusedObj).hasSelection())
					whiteboardPanel.setObjectActions(false, false, true);
				else
					whiteboardPanel.disableObjectActions();
		}
	}

	/**
	 * The same routing as keyPressed without the Tab rule; in tool mode 18 typed characters go to
	 * the focused type 18 object and are always consumed.
	 */
	public void keyTyped(KeyEvent event)
	{
		if(AppSettings.getToolMode() == 18)
		{
			GraphObject focusedObj = documentModel.getFocus();
			if(focusedObj != null && focusedObj.getType() == 18)
			{
				Operation newOps[] = focusedObj.translateKeyEvent(event);
				if(newOps != null)
				{
					for(int i = 0; i < newOps.length; i++)
					{
						operationApplier.handleOperation(newOps[i]);
						operationLog.sendRangeReliable(newOps, i, 1, 1);
					}

				}
			}
			event.consume();
			return;
		}
		if(isMenuMnemonicKey(event))
			return;
		if(handleNavigationKey(event))
			return;
		GraphObject focusedObj = documentModel.getFocus();
		if(focusedObj != null)
		{
			Operation newOps[] = focusedObj.translateKeyEvent(event);
			if(newOps != null)
			{
				for(int i = 0; i < newOps.length; i++)
				{
					Operation undoOp = focusedObj.reverseOperation(newOps[i]);
					if(undoOp != null && !undoOp.timed)
						notifySelection(undoOp);
					operationApplier.handleOperation(newOps[i]);
					if(!newOps[i].dirty)
						operationLog.sendRangeReliable(newOps, i, 1, 1);
				}

			}
		}
	}

	/**
	 * Required by MouseListener; click handling happens in the press and release handlers.
	 */
	public void mouseClicked(MouseEvent mouseevent)
	{
	}

	public void mouseEntered(MouseEvent mouseevent)
	{
	}

	public void mouseExited(MouseEvent mouseevent)
	{
	}

	/**
	 * Mode numbers from AppSettings.getToolMode select the behaviour of a press. Mode 18 forwards
	 * the press to a focused VncImage under the pointer. Mode 0 selects, 17 picks the colour under
	 * the pointer, and 12 and 10 have their own paths. Any other mode creates a new object from
	 * ObjectFactory for that mode.
	 */
	public void mousePressed(MouseEvent event)
	{
		// Converts the event to unzoomed document coordinates before any hit test; every mouse
		// handler here does this first, so all coordinates below are in document space.
		adjustMouseEvent(event);
		if(AppSettings.getToolMode() == 18)
		{
			GraphObject focusedObj = documentModel.getFocus();
			// Only presses inside the focused type 18 object are forwarded; others are dropped,
			// and the method returns either way.
			if(focusedObj != null && focusedObj.getType() == 18 && focusedObj.containsPoint(event.getX(), event.getY()))
			{
				Operation newOps[] = focusedObj.translateKeyEvent(event);
				if(newOps != null)
				{
					for(int i = 0; i < newOps.length; i++)
					{
						operationApplier.handleOperation(newOps[i]);
						operationLog.sendRangeReliable(newOps, i, 1, 1);
					}

				}
			}
			return;
		}
		if(AvControl.isPressEvent(event))
			return;
		// only left button presses on the page view are handled
		if(!(event.getComponent() instanceof PageView) || (event.getModifiers() & InputEvent.BUTTON1_MASK) == 0)
			return;
		whiteboardPanel.requestFocus();
		// The press point becomes the model origin, which paste and import code later uses as the
		// drop position.
		documentModel.setOrigin(new Point(event.getX(), event.getY()));
		// May create and activate a page if none exists; a false result, from restriction or a
		// page that cannot be edited, ends handling.
		if(!ensureActivePage())
			return;
		Page activePage = documentModel.getRoot();
		int mode = AppSettings.getToolMode();
		if(mode == 0)
		{
			// Selection tool: a hit object whose parent or self cannot be edited is ignored.
			GraphObject target = activePage.hitTest(event.getX(), event.getY());
			boolean deselectedObject = false;
			if(target != null)
			{
				if(!target.parent.isEditable() || !target.isEditable())
					return;
				// With the multi-select modifier the hit object is toggled in the selection, and
				// focus is set only when exactly one object remains selected.
				if(isMultiSelectModifier(event))
				{
					documentModel.setFocus((GraphObject)null);
					if(target.isSelected())
					{
						documentModel.removeSelection(target);
						deselectedObject = true;
					} else
					{
						documentModel.addSelection(target);
					}
					whiteboardPanel.selectObject(target);
					GraphObject selectedObjects[] = documentModel.getSelectedItems();
					if(selectedObjects.length == 0)
					{
						whiteboardPanel.disableObjectActions();
					} else
					{
						if(selectedObjects.length == 1)
							documentModel.setFocus(selectedObjects[0]);
						if(selectedObjects.length > 0)
						{
							boolean hasGroup = false;
							boolean hasMultiple = false;
							if(containsGroup(selectedObjects))
								hasGroup = true;
							if(selectedObjects.length > 1)
								hasMultiple = true;
							whiteboardPanel.setObjectActions(hasMultiple, hasGroup, false);
						}
					}
				} else
				{
					// Plain click: the selection becomes just this object, it takes focus, and the
					// press is forwarded to it so a drag can follow; dragStarted makes the first
					// drag event file an undo entry.
					GraphObject oldSelection[] = documentModel.getSelectedItems();
					for(int i = 0; i < oldSelection.length; i++)
						documentModel.removeSelection(oldSelection[i]);

					documentModel.addSelection(target);
					documentModel.setFocus(target);
					GraphObject selectedObjects[] = documentModel.getSelectedItems();
					if(selectedObjects.length > 0)
					{
						boolean hasMultiple = false;
						boolean hasGroup = false;
						if(containsGroup(selectedObjects))
							hasGroup = true;
						if(selectedObjects.length > 1)
							hasMultiple = true;
						whiteboardPanel.setObjectActions(hasMultiple, hasGroup, false);
					}
					Operation newOps[] = target.translateKeyEvent(event);
					if(newOps != null)
					{
						for(int i = 0; i < newOps.length; i++)
						{
							operationApplier.handleOperation(newOps[i]);
							operationLog.sendRangeReliable(newOps, i, 1, 1);
						}

					}
					whiteboardPanel.selectObject((GraphObject)null);
					dragStarted = true;
				}
			} else
			{
				// A press on empty space starts a rubber-band selection: the selection is cleared
				// unless the modifier is held, and the controller in AppSettings is reused if one
				// exists, else a new object is made for mode 0.
				if(!isMultiSelectModifier(event))
				{
					GraphObject oldSelection[] = documentModel.getSelectedItems();
					for(int i = 0; i < oldSelection.length; i++)
						documentModel.removeSelection(oldSelection[i]);

					documentModel.setFocus((GraphObject)null);
					whiteboardPanel.selectObject((GraphObject)null);
					whiteboardPanel.disableObjectActions();
				}
				GraphObject selection = AppSettings.getController();
				GraphObject selRect;
				if(selection != null)
					selRect = selection;
				else
					selRect = ObjectFactory.createObject(mode);
				if(selRect != null)
				{
					Operation newOps[] = selRect.translateKeyEvent(event);
					if(newOps != null)
					{
						for(int i = 0; i < newOps.length; i++)
						{
							// Each operation is aimed at the top layer and keyed to the existing
							// controller (moved into the top layer if needed) or to a fresh key.
							// It is forced dirty and only handled, never sent, so the rectangle
							// stays local; the returned object becomes the controller.
							newOps[i].secondKey = activePage.getTopLayer().board;
							if(selection != null)
							{
								newOps[i].firstKey = selection.board;
								if(selection.parent != activePage.getTopLayer())
									documentModel.setParent(selection, activePage.getTopLayer());
							} else
							{
								newOps[i].firstKey = new Key(AppSettings.localCnameHash, AppSettings.nextUserSequence(AppSettings.localCnameHash));
							}
							newOps[i].dirty = true;
							GraphObject newSelection = operationApplier.handleOperation(newOps[i]);
							if(newSelection != null)
								try
								{
									// A returned object that is not a SelectionTool makes the cast
									// fail; the exception is logged and the controller is left as
									// it was.
									AppSettings.setController((SelectionTool)newSelection);
								}
								catch(Exception e)
								{
									System.err.println("Exc when setting selectionrect (go type=" + newSelection.getType() + ") <" + e + ">");
								}
						}

					}
				}
			}
			// When the press leaves one object selected, and did not just deselect one, the
			// toolbar takes its font if it is a TextEditor, its fill colour if resizable, and its
			// width index if copyable.
			GraphObject selectedObjects[] = documentModel.getSelectedItems();
			if(selectedObjects.length == 1 && !deselectedObject)
			{
				if(selectedObjects[0] instanceof TextEditor)
					whiteboardPanel.applyFont(((TextEditor)selectedObjects[0]).getFont());
				if(selectedObjects[0].isResizable())
				{
					Color c = selectedObjects[0].fillColor;
					// Alpha is forced to 255 so the toolbar shows an opaque colour, e.g. fill (10,
					// 20, 30, 128) gives (10, 20, 30, 255).
					Color targetColor = new Color(c.getRed(), c.getGreen(), c.getBlue(), 255);
					whiteboardPanel.applyColor(targetColor);
				}
				if(selectedObjects[0].isCopyable())
					whiteboardPanel.applyLineWidth(selectedObjects[0].widthIndex);
			}
		} else
		if(mode == 17)
		{
			// Mode 17 picks the colour under the pointer into the toolbar.
			Color col = whiteboardPanel.getColorAt(new Point(event.getX(), event.getY()));
			whiteboardPanel.applyColor(col);
		} else
		{
			try
			{
				// All remaining modes need an active layer that can be edited; otherwise the press
				// does nothing.
				GraphObject activeLayer = documentModel.getActiveLayer();
				if(activeLayer != null && activeLayer.isEditable())
				{
					// Mode 12 reuses the Element2 held by AppSettings.getModel, or makes one; its
					// operations go to the top layer under its existing key, or a fresh key the
					// first time. The first object created is stored with setModel and handed to
					// the Ticker through setSource.
					if(mode == 12)
					{
						Element2 tele = AppSettings.getModel();
						GraphObject newGo = tele;
						if(newGo == null)
							newGo = ObjectFactory.createObject(mode);
						if(newGo != null)
						{
							Operation newOps[] = newGo.translateKeyEvent(event);
							if(newOps != null)
							{
								for(int i = 0; i < newOps.length; i++)
								{
									newOps[i].secondKey = activePage.getTopLayer().board;
									if(tele != null)
									{
										newOps[i].firstKey = tele.board;
										if(tele.parent != activePage.getTopLayer())
											documentModel.setParent(tele, activePage.getTopLayer());
										if(documentModel.get(newGo.board) == null)
											documentModel.add(newGo);
									} else
									{
										newOps[i].firstKey = new Key(AppSettings.localCnameHash, AppSettings.nextUserSequence(AppSettings.localCnameHash));
									}
									newGo = operationApplier.handleOperation(newOps[i]);
									if(tele == null && newGo != null)
									{
										tele = (Element2)newGo;
										try
										{
											AppSettings.setModel(tele);
											remoteSync.setSource(tele);
										}
										catch(Exception e)
										{
											System.err.println("Exc when setting telepointer (go type=" + newGo.getType() + ") <" + e + ">");
										}
									}
								}

								if(tele != null)
								{
									// Move operations from createMoveOps are handled here and
									// appended, then the cleanup operations, after the creation
									// operations; the cleanup ones are only sent. The whole list
									// goes out in one sendBatch.
									Operation moveOps[] = tele.createMoveOps(!whiteboardPanel.isEditRestricted());
									if(moveOps != null)
									{
										Operation extraOps[] = tele.createCleanupOps();
										Operation tempOps[] = new Operation[newOps.length + moveOps.length + extraOps.length];
										int count = 0;
										for(int i = 0; i < newOps.length; i++)
											tempOps[count++] = newOps[i];

										for(int i = 0; i < moveOps.length; i++)
										{
											operationApplier.handleOperation(moveOps[i]);
											tempOps[count++] = moveOps[i];
										}

										for(int i = 0; i < extraOps.length; i++)
											tempOps[count++] = extraOps[i];

										newOps = tempOps;
									}
								}
								operationLog.sendBatch(newOps, 1);
							}
						}
						return;
					}
					if(mode == 10)
					{
						// Mode 10 decides which TextEditor gets the press: a hit editor, if
						// editable, becomes focused and loads its font and colour into the
						// toolbar, and a different active editor is deactivated and removed when
						// empty. A press elsewhere reuses an empty active editor, or deactivates a
						// non-empty one and starts the fresh editor.
						GraphObject newTextEditor = ObjectFactory.createObject(mode);
						GraphObject target = documentModel.hitTest(event.getX(), event.getY());
						GraphObject activeOverlay = documentModel.getFocus();
						TextEditor targetEditor = null;
						TextEditor activeEditor = null;
						if(target != null && (target instanceof TextEditor))
							targetEditor = (TextEditor)target;
						if(activeOverlay != null && (activeOverlay instanceof TextEditor))
							activeEditor = (TextEditor)activeOverlay;
						if(targetEditor != null)
						{
							if(!targetEditor.parent.isEditable() || !targetEditor.isEditable())
								return;
							if(activeEditor != null && activeEditor != targetEditor)
							{
								activeEditor.setActive(false);
								if(activeEditor.isEmpty())
								{
									Operation deselectOp = new Operation((byte)51, activeEditor.board, activeEditor.parent.board, null, false);
									operationApplier.handleOperation(deselectOp);
									operationLog.sendOperation(deselectOp, 1);
								}
							}
							documentModel.setFocus(targetEditor);
							whiteboardPanel.applyFont(targetEditor.getFont());
							whiteboardPanel.applyColor(targetEditor.fillColor);
							newTextEditor = targetEditor;
						} else
						if(activeEditor != null)
							if(activeEditor.isEmpty())
								newTextEditor = activeEditor;
							else
								activeEditor.setActive(false);
						if(newTextEditor != null)
						{
							Operation newOps[] = newTextEditor.translateKeyEvent(event);
							if(newOps != null && newOps.length > 0)
							{
								for(int i = 0; i < newOps.length; i++)
								{
									newOps[i].secondKey = activeLayer.board;
									// A new text object gets a fresh key and an opcode 51 undo
									// entry filed before it is handled; an existing editor keeps
									// its key.
									if(newOps[i].firstKey == null)
									{
										newOps[i].firstKey = new Key(AppSettings.localCnameHash, AppSettings.nextUserSequence(AppSettings.localCnameHash));
										notifySelection(new Operation((byte)51, newOps[i].firstKey, newOps[i].secondKey, null, false));
									}
									GraphObject newObject = operationApplier.handleOperation(newOps[i]);
									whiteboardPanel.selectObject((GraphObject)null);
									// Sent only if the handler left it clean; the object handed
									// back is made active so typing goes into it.
									if(!newOps[i].dirty)
										operationLog.sendRangeReliable(newOps, i, 1, 1);
									if(newObject != null)
										newObject.setActive(true);
								}

							}
						}
					} else
					{
						// Any other mode makes a new object from ObjectFactory for that mode:
						// every operation gets its own fresh key in the active layer, the result
						// is made active, and an opcode 51 undo entry is filed after handling.
						GraphObject newObject = ObjectFactory.createObject(mode);
						if(newObject != null)
						{
							Operation newOps[] = newObject.translateKeyEvent(event);
							if(newOps != null)
								for(int i = 0; i < newOps.length; i++)
								{
									newOps[i].firstKey = new Key(AppSettings.localCnameHash, AppSettings.nextUserSequence(AppSettings.localCnameHash));
									newOps[i].secondKey = activeLayer.board;
									GraphObject newObject2 = operationApplier.handleOperation(newOps[i]);
									if(!newOps[i].dirty)
										operationLog.sendRangeReliable(newOps, i, 1, 1);
									if(newObject2 != null)
										newObject2.setActive(true);
									notifySelection(new Operation((byte)51, newOps[i].firstKey, newOps[i].secondKey, null, false));
								}

						}
						return;
					}
				}
			}
			catch(Exception e)
			{
				System.err.println("InputHandler: Error in mode '" + mode + "'. <" + e + ">");
				e.printStackTrace();
			}
			finally
			{
				// Runs after every path of the try, including the returns for mode 12 and for the
				// other creating modes.
				whiteboardPanel.setToolbarEditable(canPaste());
			}
		}
	}

	/**
	 * Mode 18 behaves as in mousePressed. Otherwise a left-button release on the PageView goes to
	 * the focused object, and operations it returns are handled and sent unless dirty.
	 */
	public void mouseReleased(MouseEvent event)
	{
		adjustMouseEvent(event);
		if(AppSettings.getToolMode() == 18)
		{
			GraphObject focusedObj = documentModel.getFocus();
			if(focusedObj != null && focusedObj.getType() == 18 && focusedObj.containsPoint(event.getX(), event.getY()))
			{
				Operation newOps[] = focusedObj.translateKeyEvent(event);
				if(newOps != null)
				{
					for(int i = 0; i < newOps.length; i++)
					{
						operationApplier.handleOperation(newOps[i]);
						operationLog.sendRangeReliable(newOps, i, 1, 1);
					}

				}
			}
			return;
		}
		if(!(event.getComponent() instanceof PageView) || (event.getModifiers() & InputEvent.BUTTON1_MASK) == 0)
			return;
		GraphObject focusedObj = documentModel.getFocus();
		if(focusedObj != null)
		{
			Operation newOps[] = focusedObj.translateKeyEvent(event);
			if(newOps != null)
			{
				for(int i = 0; i < newOps.length; i++)
				{
					operationApplier.handleOperation(newOps[i]);
					if(!newOps[i].dirty)
						operationLog.sendRangeReliable(newOps, i, 1, 1);
				}

			}
			// After a rubber-band release the toolbar follows the new selection: group and
			// multiple flags for setObjectActions, and with exactly one object its font, opaque
			// colour and width, as in mousePressed.
			if(focusedObj instanceof SelectionTool)
			{
				GraphObject selectedObjects[] = documentModel.getSelectedItems();
				if(selectedObjects.length > 0)
				{
					boolean hasGroup = false;
					boolean hasMultiple = false;
					if(containsGroup(selectedObjects))
						hasGroup = true;
					if(selectedObjects.length > 1)
						hasMultiple = true;
					whiteboardPanel.setObjectActions(hasMultiple, hasGroup, false);
				} else
				if(selectedObjects.length < 1)
					whiteboardPanel.disableObjectActions();
				if(selectedObjects.length == 1)
				{
					if(selectedObjects[0] instanceof TextEditor)
						whiteboardPanel.applyFont(((TextEditor)selectedObjects[0]).getFont());
					if(selectedObjects[0].isResizable())
					{
						Color c = selectedObjects[0].fillColor;
						Color targetColor = new Color(c.getRed(), c.getGreen(), c.getBlue(), 255);
						whiteboardPanel.applyColor(targetColor);
					}
					if(selectedObjects[0].isCopyable())
						whiteboardPanel.applyLineWidth(selectedObjects[0].widthIndex);
				}
			} else
			if(focusedObj instanceof TextEditor && focusedObj.active)
				if(((TextEditor)focusedObj).hasSelection())
					whiteboardPanel.setObjectActions(false, false, true);
				else
					whiteboardPanel.disableObjectActions();
		} else
		if(AppSettings.getToolMode() == 17)
		{
			// With nothing focused, mode 17 picks the colour at the release point.
			Color col = whiteboardPanel.getColorAt(new Point(event.getX(), event.getY()));
			whiteboardPanel.applyColor(col);
		}
	}

	/**
	 * Drags go to the focused object. The first drag after a plain press on an object
	 * (dragStarted) files the reverse of an opcode 60 operation built for the object before any
	 * move, so the whole drag undoes as one entry.
	 */
	public void mouseDragged(MouseEvent event)
	{
		adjustMouseEvent(event);
		if(AppSettings.getToolMode() == 18)
		{
			GraphObject focusedObj = documentModel.getFocus();
			if(focusedObj != null && focusedObj.getType() == 18 && focusedObj.containsPoint(event.getX(), event.getY()))
			{
				Operation newOps[] = focusedObj.translateKeyEvent(event);
				if(newOps != null)
				{
					for(int i = 0; i < newOps.length; i++)
					{
						operationApplier.handleOperation(newOps[i]);
						operationLog.sendRangeReliable(newOps, i, 1, 1);
					}

				}
			}
			return;
		}
		if((event.getComponent() instanceof PageView) && (event.getModifiers() & InputEvent.BUTTON1_MASK) != 0)
		{
			GraphObject focusedObj = documentModel.getFocus();
			if(focusedObj != null)
			{
				if(dragStarted)
				{
					Key groupKey;
					if(focusedObj.parent != null)
						groupKey = focusedObj.parent.board;
					else
						groupKey = null;
					Operation backupOp = new Operation((byte)60, focusedObj.board, groupKey, null, false);
					Operation undoOp = focusedObj.reverseOperation(backupOp);
					if(undoOp != null && !undoOp.timed)
						notifySelection(undoOp);
				}
				Operation newOps[] = focusedObj.translateKeyEvent(event);
				if(newOps != null)
				{
					for(int i = 0; i < newOps.length; i++)
					{
						operationApplier.handleOperation(newOps[i]);
						if(!newOps[i].dirty)
						{
							// Drag operations are marked timed and sent with a last argument of 0
							// rather than the 1 used by the other sends here.
							newOps[i].timed = true;
							operationLog.sendRangeReliable(newOps, i, 1, 0);
						}
					}

				}
			} else
			if(AppSettings.getToolMode() == 17)
			{
				Color col = whiteboardPanel.getColorAt(new Point(event.getX(), event.getY()));
				whiteboardPanel.applyColor(col);
			}
		}
		// Reset on every drag event, including ones off the PageView or without the left button,
		// so only the first drag after a press can file the undo entry; mode 18 returns before
		// this line.
		dragStarted = false;
	}

	/**
	 * Shows the status of the object under the pointer, falling back to a hit test on the active
	 * page's bottom layer, and keeps the canvas cursor in step with the focused object.
	 */
	public void mouseMoved(MouseEvent event)
	{
		adjustMouseEvent(event);
		if(AppSettings.getToolMode() == 18)
		{
			GraphObject focusedObj = documentModel.getFocus();
			if(focusedObj != null && focusedObj.getType() == 18 && focusedObj.containsPoint(event.getX(), event.getY()))
			{
				Operation newOps[] = focusedObj.translateKeyEvent(event);
				if(newOps != null)
				{
					for(int i = 0; i < newOps.length; i++)
					{
						operationApplier.handleOperation(newOps[i]);
						operationLog.sendRangeReliable(newOps, i, 1, 1);
					}

				}
			}
			return;
		}
		if(!(event.getComponent() instanceof PageView))
			return;
		GraphObject hit = documentModel.hitTest(event.getX(), event.getY());
		if(hit == null)
		{
			Page page = documentModel.getRoot();
			if(page != null)
			{
				Layer layer = page.getBottomLayer();
				if(layer != null)
					hit = layer.hitTest(event.getX(), event.getY());
			}
		}
		whiteboardPanel.showObjectStatus(hit);
		GraphObject focusedObj = documentModel.getFocus();
		if(focusedObj != null)
		{
			Cursor meCursor = whiteboardPanel.getCanvasCursor();
			// The default is the cursor type of a fresh object for the current tool; if the
			// pointer is on the focused object, a first returned operation with opcode 81 and at
			// least four payload bytes overrides it. The returned operations are only read here,
			// not handled or sent.
			int ourCursorType = ObjectFactory.createObject(AppSettings.getToolMode()).getCursor().getType();
			if(focusedObj.containsPoint(event.getX(), event.getY()))
			{
				Operation newOps[] = focusedObj.translateKeyEvent(event);
				// opcode 81 carries the cursor type to show
				if(newOps != null && newOps.length >= 1 && newOps[0].opcode == 81 && newOps[0].payload != null && newOps[0].payload.length >= 4)
					ourCursorType = ByteUtils.readInt(newOps[0].payload, 0);
			}
			// The cursor is replaced only when the type differs; a type Cursor.getPredefinedCursor
			// rejects throws IllegalArgumentException, which is ignored.
			if(ourCursorType != meCursor.getType())
				try
				{
					whiteboardPanel.setCanvasCursor(Cursor.getPredefinedCursor(ourCursorType));
				}
				catch(Exception e) { }
		}
	}

	/**
	 * Meta (Command) on Macintosh, Ctrl elsewhere.
	 */
	private boolean isMultiSelectModifier(MouseEvent event)
	{
		if(OS.isMacintosh())
			return event.isMetaDown();
		else
			return event.isControlDown();
	}

	/**
	 * Emits creation operations for one pasted object under parent and files undo entries in
	 * undoOperations. A group is written as a member count (short) and each member's new key as
	 * two ints; its members are created first, by recursion with remap true, so the group
	 * operation names only keys already handled. Other objects become one opcode 50 operation with
	 * their serialized state and get an undo entry only when remap is false, so members inside a
	 * group get none, while the group branch files its entry whatever remap is.
	 */
	private void serializeObject(GraphObject obj, GraphObject parent, boolean remap, Vector undoOperations)
	{
		if(obj instanceof Group)
		{
			Group groupObj = (Group)obj;
			GraphObject members[] = ((Group)obj).getMembers();
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bytes);
			try
			{
				out.writeShort(members.length);
				// dx, dy is how far the group's bounds have moved from its stored offset; members
				// are shifted by that and the offset is reset to the bounds. For example, offset
				// (100, 100) with bounds at (150, 130) moves every member by (50, 30).
				int dx = obj.bounds.x - groupObj.getOffset().x;
				int dy = obj.bounds.y - groupObj.getOffset().y;
				groupObj.getOffset().setLocation(obj.bounds.getLocation());
				for(int i = 0; i < members.length; i++)
				{
					GraphObject member = members[i];
					// Each member gets a fresh key before it is written, and its parent becomes
					// the target layer, not the group.
					member.board = new Key(AppSettings.localCnameHash, AppSettings.nextUserSequence(AppSettings.localCnameHash));
					out.writeInt(member.board.major);
					out.writeInt(member.board.minor);
					member.parent = parent;
					member.translate(dx, dy);
					serializeObject(member, parent, true, undoOperations);
				}

			}
			catch(Exception e)
			{
				System.err.println("InputHandler: Error when serializing group " + e);
			}
			Operation createOp = new Operation((byte)55, obj.board, parent.board, bytes.toByteArray(), false);
			undoOperations.addElement(new Operation((byte)51, createOp.firstKey, createOp.secondKey, null, false));
			operationApplier.handleOperation(createOp);
			operationLog.sendOperation(createOp, 1);
		} else
		{
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			try
			{
				obj.writeTo(new DataOutputStream(bytes));
			}
			catch(Exception e)
			{
				System.err.println("Inputhandler.writeCreationData " + e);
			}
			Operation createOp = new Operation((byte)50, obj.board, parent.board, bytes.toByteArray(), false);
			if(!remap)
				undoOperations.addElement(new Operation((byte)51, createOp.firstKey, createOp.secondKey, null, false));
			operationApplier.handleOperation(createOp);
			operationLog.sendOperation(createOp, 1);
		}
	}

	/**
	 * Builds, in replay order, the undo list for deleting a group: first an opcode 50 operation
	 * that recreates the group from its serialized state under its current parent, then the
	 * reversed deletions of its members (recursing into member groups of type 13 first), then the
	 * reversed deletion of the group itself, then an opcode 59 operation holding its position.
	 * Edit->Undo applies an array in this order.
	 */
	private void serializeGroupDeletion(Group obj, Vector undoOrder)
	{
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try
		{
			obj.writeTo(new DataOutputStream(bytes));
		}
		catch(IOException e)
		{
			System.err.println("reverseGroupDeletion " + e);
		}
		undoOrder.addElement(new Operation((byte)50, obj.board, obj.parent.board, bytes.toByteArray(), false));
		GraphObject members[] = obj.getMembers();
		for(int i = 0; i < members.length; i++)
		{
			GraphObject member = members[i];
			if(member.getType() == 13)
				serializeGroupDeletion((Group)member, undoOrder);
			Operation deleteOp = new Operation((byte)51, member.board, member.parent.board, null, false);
			deleteOp = member.reverseOperation(deleteOp);
			if(deleteOp != null)
				undoOrder.addElement(deleteOp);
		}

		Operation deleteOp = new Operation((byte)51, obj.board, obj.parent.board, null, false);
		deleteOp = obj.reverseOperation(deleteOp);
		if(deleteOp != null)
			undoOrder.addElement(deleteOp);
		// The position is stored as two shorts, so coordinates outside -32768..32767 wrap; x =
		// 40000 would be stored as -25536.
		byte payload[] = new byte[4];
		ByteUtils.writeShort((short)obj.bounds.x, payload, 0);
		ByteUtils.writeShort((short)obj.bounds.y, payload, 2);
		undoOrder.addElement(new Operation((byte)59, obj.board, obj.parent.board, payload, false));
	}

	/**
	 * Drops every carriage return, not only those before a line feed: "a\r\nb" becomes "a\nb" and
	 * "a\rb" becomes "ab".
	 */
	private String stripCarriageReturns(String text)
	{
		StringBuffer temp = new StringBuffer();
		for(int i = 0; i < text.length(); i++)
		{
			if(text.charAt(i) == '\r')
				continue;
			temp.append(text.charAt(i));
		}

		return temp.toString();
	}

	/**
	 * Pastes from the first source available: native whiteboard operations, then a native bitmap,
	 * then system clipboard text. While a TextEditor is active the native sources are skipped and
	 * only the text path runs. Returns true when something was pasted or handed on.
	 */
	private boolean pasteFromClipboard()
	{
		GraphObject focusedObj = documentModel.getFocus();
		boolean editingText = false;
		if(focusedObj instanceof TextEditor && focusedObj.active)
			editingText = true;
		if(!editingText && nativeClipboard != null && nativeClipboard.handlesClipboard())
		{
			if(nativeClipboard.isClipboardWBOps())
			{
				byte operationList[] = nativeClipboard.getClipboardWBOps();
				DataInputStream in = new DataInputStream(new ByteArrayInputStream(operationList));
				Operation pageList[] = null;
				try
				{
					// Clipboard operations are decoded with the same reader used for files,
					// without progress reporting.
					pageList = readDocumentOps(in, null, 0.0D, 0.0D);
				}
				catch(IOException ioe)
				{
					System.err.println("Error loading WB ops from clipboard. <" + ioe + ">");
					ioe.printStackTrace();
				}
				// ensureActivePage runs only after a non-empty read, so a failed read does not
				// create a page.
				if(pageList == null || pageList.length <= 0 || !ensureActivePage())
					return false;
				GraphObject activeLayer = documentModel.getActiveLayer();
				Hashtable usedGroupKeys = new Hashtable();
				// The parent of the first operation is pinned to the active layer before
				// remapping; every other key gets a fresh local key, so the pasted objects do not
				// clash with the originals.
				usedGroupKeys.put(pageList[0].secondKey, activeLayer.board);
				remapObjectKeys(pageList, usedGroupKeys);
				Vector objectKeys = new Vector();
				// Every opcode 50 operation in the pasted list gets an opcode 51 undo entry, filed
				// as one array after the objects are in place.
				for(int i = 0; i < pageList.length; i++)
					if(pageList[i].opcode == 50)
						objectKeys.addElement(new Operation((byte)51, pageList[i].firstKey, pageList[i].secondKey, null, false));

				try
				{
					// positionPastedObjects hands each operation to applyOperation and moves the
					// set to the drop point, rewriting payloads; the whole adjusted list is then
					// sent once.
					positionPastedObjects(pageList);
					operationApplier.clearSelection();
					operationLog.sendRangeReliable(pageList, 0, pageList.length, 1);
					if(!objectKeys.isEmpty())
					{
						Operation keyList[] = new Operation[objectKeys.size()];
						objectKeys.copyInto(keyList);
						notifySelection(keyList);
					}
					return true;
				}
				catch(IOException ioe)
				{
					System.err.println("Error pasting WB ops from clipboard. <" + ioe + ">");
					ioe.printStackTrace();
				}
				return false;
			}
			if(nativeClipboard.isClipboardBitmap())
			{
				// The bitmap is fetched as JPEG (argument 75) and placed as one image object at
				// the drop point; true is returned even if no data came back.
				byte imgData[] = nativeClipboard.getClipboardBitmapAsJPEG(75);
				if(imgData != null)
				{
					Vector undoOperations = new Vector();
					addImageObjects(imgData, 0, undoOperations, false, true);
					if(!undoOperations.isEmpty())
					{
						Operation groupData[] = new Operation[undoOperations.size()];
						undoOperations.copyInto(groupData);
						notifySelection(groupData);
					}
				}
				return true;
			}
		}
		// Text path: the text needs a usable page, otherwise false is returned.
		Transferable content = systemClipboard.getContents(this);
		if(content != null && content.isDataFlavorSupported(DataFlavor.stringFlavor))
		{
			String clipContents = null;
			try
			{
				clipContents = (String)content.getTransferData(DataFlavor.stringFlavor);
			}
			catch(UnsupportedFlavorException | IOException e) { }
			if(clipContents != null && clipContents.length() > 0 && ensureActivePage())
			{
				// A focused VncImage in mode 18 with server actions enabled receives the text as
				// paste messages, handled and sent in one batch; if it produces none, the text
				// falls through to the normal path.
				if(AppSettings.toolMode == 18 && (focusedObj instanceof VncImage))
				{
					VncImage vncImage = (VncImage)focusedObj;
					if(vncImage.serverActionsEnabled)
					{
						Operation pasteOps[] = vncImage.createPasteMessages(clipContents);
						if(pasteOps != null && pasteOps.length > 0)
						{
							for(int i = 0; i < pasteOps.length; i++)
								operationApplier.handleOperation(pasteOps[i]);

							operationLog.sendBatch(pasteOps, 1);
							return true;
						}
					}
				}
				clipContents = stripCarriageReturns(clipContents);
				Operation createOp = null;
				if(AppSettings.toolMode == 10 && focusedObj != null && (focusedObj instanceof TextEditor))
				{
					createOp = ((TextEditor)focusedObj).paste();
					Operation inverseOp = focusedObj.reverseOperation(createOp);
					if(inverseOp != null)
						notifySelection(inverseOp);
				} else
				{
					GraphObject textToPaste = ObjectFactory.createObject(10);
					((TextEditor)textToPaste).loadText(clipContents);
					// Drop point rule used by every paste and import: the last press point if it
					// lies in the visible area converted to document coordinates, else 10 pixels
					// in from that area's top-left. With zoom 2, a visible area (200, 100, 800,
					// 600) becomes (100, 50, 400, 300); an origin of (600, 400) is outside, so the
					// text goes to (110, 60).
					Point toPoint = documentModel.getOrigin();
					Rectangle visibleArea = whiteboardPanel.getVisibleArea();
					scaleRectangle(visibleArea);
					if(!visibleArea.contains(toPoint))
						toPoint = new Point(visibleArea.x + 10, visibleArea.y + 10);
					textToPaste.translate(toPoint.x, toPoint.y);
					Key objectKey = new Key(AppSettings.localCnameHash, AppSettings.nextUserSequence(AppSettings.localCnameHash));
					Key layerKey = documentModel.getActiveLayer().board;
					ByteArrayOutputStream serializedText = new ByteArrayOutputStream();
					try
					{
						textToPaste.writeTo(new DataOutputStream(serializedText));
					}
					catch(Exception e)
					{
						System.err.println("Inputhandler.writeCreationData " + e);
					}
					((TextEditor)textToPaste).loadText((String)null);
					// The template's text was cleared once its serialized form held it; the undo
					// entry is filed before the creation is handled.
					createOp = new Operation((byte)50, objectKey, layerKey, serializedText.toByteArray(), false);
					notifySelection(new Operation((byte)51, createOp.firstKey, createOp.secondKey, null, false));
				}
				if(createOp != null)
				{
					operationApplier.handleOperation(createOp);
					operationLog.sendOperation(createOp, 1);
				}
				return true;
			} else
			{
				return false;
			}
		} else
		{
			return false;
		}
	}

	/**
	 * Consumes one top-level item of a pasted operation list starting at index i and returns the
	 * index of its last operation; the caller adds one. Every operation is passed to
	 * applyOperation with false. containingArea collects the union of top-level bounds, with width
	 * 0 meaning nothing added yet.
	 */
	private int collectPasteObjects(Operation ops[], int i, int nestingLevel, Rectangle containingArea, Vector messages, Vector operations, Vector objects)
		throws IOException
	{
		// a group creation is followed by its members and ends with its move operation
		if(ops[i].opcode == 50 && ops[i].payload[0] == 13)
		{
			// Inside a group, operations are passed on until the first opcode 59, which ends the
			// group; nested groups recurse one level deeper. Only the opcode 59 of a top-level
			// group is kept in messages, for repositioning.
			GraphObject newGroup = (Group)operationApplier.applyOperation(ops[i], false);
			i++;
			while(i < ops.length)
			{
				if(ops[i].opcode == 50 && ops[i].payload[0] == 13)
				{
					i = collectPasteObjects(ops, i, nestingLevel + 1, containingArea, messages, operations, objects);
					i++;
					continue;
				}
				if(ops[i].opcode != 59)
				{
					operationApplier.applyOperation(ops[i], false);
					i++;
					continue;
				}
				if(nestingLevel == 1)
					messages.add(ops[i]);
				operationApplier.applyOperation(ops[i], false);
				break;
			}

			if(nestingLevel == 1)
				if(containingArea.width == 0)
					containingArea.setBounds(newGroup.getBounds());
				else
					containingArea.add(newGroup.getBounds());
			return i;
		} else
		{
			// A top-level non-group operation: only opcode 50 ones are kept with their objects for
			// moving and counted in the area.
			GraphObject newObject = operationApplier.applyOperation(ops[i], false);
			if(ops[i].opcode == 50)
			{
				operations.add(ops[i]);
				objects.add(newObject);
				if(containingArea.width == 0)
					containingArea.setBounds(newObject.getBounds());
				else
					containingArea.add(newObject.getBounds());
			}
			return i;
		}
	}

	/**
	 * Moves a pasted set so the top-left of its combined bounds lands on the drop point. For a
	 * group's position operation the new x is toPoint.x + old x - area.x: an area at x 200, a
	 * group at 250 and a drop point of 60 give 110.
	 */
	private void positionPastedObjects(Operation ops[])
		throws IOException
	{
		Rectangle containingArea = new Rectangle();
		Vector messages = new Vector();
		Vector operations = new Vector();
		Vector objects = new Vector();
		for(int i = 0; i < ops.length;)
		{
			i = collectPasteObjects(ops, i, 1, containingArea, messages, operations, objects);
			i++;
		}

		Point toPoint = documentModel.getOrigin();
		Rectangle visibleArea = whiteboardPanel.getVisibleArea();
		scaleRectangle(visibleArea);
		if(!visibleArea.contains(toPoint))
			toPoint = new Point(visibleArea.x + 10, visibleArea.y + 10);
		for(int j = 0; j < messages.size(); j++)
		{
			Operation message = (Operation)messages.get(j);
			short oldX = ByteUtils.readShort(message.payload, 0);
			short oldY = ByteUtils.readShort(message.payload, 2);
			int newX = (toPoint.x + oldX) - containingArea.x;
			int newY = (toPoint.y + oldY) - containingArea.y;
			ByteUtils.writeShort((short)newX, message.payload, 0);
			ByteUtils.writeShort((short)newY, message.payload, 2);
			operationApplier.applyOperation(message, false);
		}

		for(int j = 0; j < operations.size(); j++)
		{
			GraphObject object = (GraphObject)objects.get(j);
			// Plain objects are translated by the same offset and reserialized over their
			// operation's existing payload, copying payload.length bytes; the operations passed in
			// are changed in place, so what the caller sends carries the new positions.
			object.translate(toPoint.x - containingArea.x, toPoint.y - containingArea.y);
			Operation operation = (Operation)operations.get(j);
			ByteArrayOutputStream serializedObject = new ByteArrayOutputStream();
			object.writeTo(new DataOutputStream(serializedObject));
			System.arraycopy(serializedObject.toByteArray(), 0, operation.payload, 0, operation.payload.length);
		}

	}

	/**
	 * Pastes a native metafile as a JPEG image object (argument 75) with an undo entry. Returns
	 * false without a native metafile, true otherwise even if conversion gave no data.
	 */
	private boolean pasteMetafile()
	{
		if(nativeClipboard != null && nativeClipboard.handlesClipboard() && nativeClipboard.isClipboardMetafile())
		{
			byte imgData[] = nativeClipboard.getClipboardMetafileAsJPEG(75);
			if(imgData != null)
			{
				Vector undoOperations = new Vector();
				addImageObjects(imgData, 0, undoOperations, false, true);
				if(!undoOperations.isEmpty())
				{
					Operation groupData[] = new Operation[undoOperations.size()];
					undoOperations.copyInto(groupData);
					notifySelection(groupData);
				}
			}
			return true;
		} else
		{
			return false;
		}
	}

	/**
	 * Copies the selection into AppSettings.entries as clones with selection turned off and
	 * publishes it to the clipboards. Callers pass a non-empty array; frame, the union of bounds,
	 * would stay null otherwise.
	 */
	private void copyObjects(GraphObject selectedObjects[])
	{
		StringBuffer clipContents = new StringBuffer();
		AppSettings.entries = selectedObjects.clone();
		Rectangle frame = null;
		boolean containsText = false;
		for(int i = 0; i < selectedObjects.length; i++)
		{
			AppSettings.entries[i] = (GraphObject)selectedObjects[i].clone();
			AppSettings.entries[i].setSelected(false);
			if(frame == null)
				frame = new Rectangle(AppSettings.entries[i].getBounds());
			else
				frame.add(AppSettings.entries[i].getBounds());
			// Texts of TextEditors are joined with line feeds, in selection order.
			if(AppSettings.entries[i] instanceof TextEditor)
			{
				String clipElement = ((TextEditor)AppSettings.entries[i]).getText();
				if(clipElement != null)
				{
					if(clipContents.length() > 0)
						clipContents.append('\n');
					clipContents.append(clipElement);
					containsText = true;
				}
			}
		}

		// The system clipboard gets the text when there is any text or no native clipboard; with
		// this object as owner, lostOwnership clears the entries when another owner takes the
		// clipboard.
		if(containsText || nativeClipboard == null || !nativeClipboard.handlesClipboard())
		{
			StringSelection contents = new StringSelection(clipContents.toString());
			systemClipboard.setContents(contents, this);
		}
		if(nativeClipboard != null && nativeClipboard.handlesClipboard())
		{
			// Type 2 is BufferedImage.TYPE_INT_ARGB; the selection is painted on white with the
			// frame's top-left at (0, 0), and the pixels are passed as ints row by row.
			BufferedImage render = new BufferedImage(frame.width, frame.height, 2);
			Graphics2D clipCanvas = render.createGraphics();
			clipCanvas.setColor(Color.white);
			clipCanvas.fillRect(0, 0, frame.width, frame.height);
			clipCanvas.translate(-frame.x, -frame.y);
			for(int i = 0; i < AppSettings.entries.length; i++)
				AppSettings.entries[i].paint(clipCanvas);

			int clipImage[] = new int[frame.width * frame.height];
			render.getRGB(0, 0, frame.width, frame.height, clipImage, 0, frame.width);
			clipCanvas.dispose();
			render.flush();
			// The last argument is true when the selection holds no text.
			nativeClipboard.setClipboardBitmap(clipImage, frame.width, frame.height, !containsText);
			Vector operations = new Vector();
			// The same objects are also stored as an encoded operation stream, built by
			// collectPackageOps and OperationCodec, which pasteFromClipboard reads back with
			// readDocumentOps.
			for(int i = 0; i < AppSettings.entries.length; i++)
				operationLog.collectPackageOps(AppSettings.entries[i], operations);

			try
			{
				ByteArrayOutputStream packageBytes = new ByteArrayOutputStream();
				DataOutputStream clipStream = new DataOutputStream(packageBytes);
				for(int i = 0; i < operations.size(); i++)
					OperationCodec.writeOperation(clipStream, (Operation)operations.elementAt(i));

				clipStream.flush();
				clipStream.close();
				byte clipOperations[] = packageBytes.toByteArray();
				nativeClipboard.setClipboardWBOps(clipOperations, clipOperations.length, false);
			}
			catch(Exception e)
			{
				System.err.println("Error generating clipboard WB data. <" + e + ">");
			}
		}
	}

	/**
	 * deliverObject and removeObject are part of DataSink and take no action here.
	 */
	public void deliverObject(Object newObject) { }

	public void removeObject(Object oldObject) { }

	/**
	 * Bit value 2 of flags switches collaborative mode, which decides where sendBytes puts new
	 * images: flags 3 turns it on, flags 1 turns it off.
	 */
	public synchronized void sendNotification(String sender, int flags)
	{
		collaborativeMode = (flags & 2) > 0;
	}

	/**
	 * Shows image data from a sender as an image object, one per sender: the first call makes an
	 * object under a fresh key recorded in remoteObjectPages, and later calls send a new opcode 50
	 * operation under that key with the new data. If the recorded object is no longer in the
	 * model, a new one is made.
	 */
	public void sendBytes(Object sender, byte data[], int messageFlags)
	{
		Key objectKey = (Key)remoteObjectPages.get(sender);
		boolean newObject = false;
		Key layerKey;
		GraphObject localObject;
		if(objectKey != null && documentModel.get(objectKey) != null)
		{
			localObject = documentModel.get(objectKey);
			// An object inside a type 13 parent stays there; otherwise it is moved to the active
			// layer in collaborative mode, or to the bottom layer of the active page.
			if(localObject.parent != null && localObject.parent.getType() == 13)
				layerKey = localObject.parent.board;
			else
			{
				if(!ensureActivePage())
					return;
				if(collaborativeMode)
					documentModel.setParent(localObject, documentModel.getActiveLayer());
				else
					documentModel.setParent(localObject, documentModel.getRoot().getBottomLayer());
				layerKey = localObject.parent.board;
			}
		} else
		{
			if(!ensureActivePage())
				return;
			objectKey = new Key(AppSettings.localCnameHash, AppSettings.nextUserSequence(AppSettings.localCnameHash));
			localObject = ObjectFactory.createObject(11);
			newObject = true;
			remoteObjectPages.put(sender, objectKey);
			// New objects in collaborative mode go to the active layer at the drop point;
			// otherwise to the bottom layer with their bounds moved to (0, 0).
			if(collaborativeMode)
			{
				layerKey = documentModel.getActiveLayer().board;
				Rectangle oldBounds = localObject.getBounds();
				Point toPoint = documentModel.getOrigin();
				Rectangle visibleArea = whiteboardPanel.getVisibleArea();
				scaleRectangle(visibleArea);
				if(!visibleArea.contains(toPoint))
					toPoint = new Point(visibleArea.x + 10, visibleArea.y + 10);
				localObject.translate(toPoint.x - oldBounds.x, toPoint.y - oldBounds.y);
			} else
			{
				layerKey = documentModel.getRoot().getBottomLayer().board;
				Rectangle oldBounds = localObject.getBounds();
				localObject.translate(-oldBounds.x, -oldBounds.y);
			}
			notifySelection(new Operation((byte)51, objectKey, layerKey, null, false));
		}
		((ImagePage)localObject).setData(data, true);
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		try
		{
			localObject.writeTo(out);
		}
		catch(Exception e)
		{
			System.err.println("Inputhandler.writeCreationData " + e);
		}
		// A new object's data is cleared after serialization; an object found in the model keeps
		// what it was given.
		if(newObject)
			((ImagePage)localObject).setData(null, false);
		// Any non-zero messageFlags sets the operation's final constructor flag.
		Operation createOp = new Operation((byte)50, objectKey, layerKey, bytes.toByteArray(), messageFlags != 0);
		operationApplier.handleOperation(createOp);
		operationLog.sendOperation(createOp, 1);
	}

	public JLabel getStatusLabel()
	{
		return whiteboardPanel.createStatusLabel();
	}

	/**
	 * Returns, in menu bar order, what copyMenu gives for each of the frame's top menus.
	 */
	public JMenu[] getMenus()
	{
		JMenuBar topBar;
		JMenu menus[];
		topBar = whiteboardPanel.getJMenuBar();
		menus = new JMenu[topBar.getMenuCount()];
		for(int i = 0; i < menus.length; i++)
			menus[i] = whiteboardPanel.copyMenu(topBar.getMenu(i));

		return menus;
	}

	/**
	 * Handles menu action commands and returns true when one was taken. The command is interned
	 * and compared with equals. Commands blocked by a restriction fall through and end in false,
	 * so actionPerformed then offers them to the frame.
	 */
	public boolean handleMenuCommand(ActionEvent event)
	{
		String command;
		command = event.getActionCommand().intern();
		// Print picks WhiteboardPrinter with its dialog when notJava13 is set, else ScreenPrinter
		// on its own thread; true is returned even with no active page.
		if("File->Print".equals(command) && !whiteboardPanel.isSaveRestricted())
		{
			Page page = documentModel.getRoot();
			if(page != null)
				if(notJava13)
				{
					WhiteboardPrinter wbp = new WhiteboardPrinter(whiteboardPanel.getTopFrame(), page);
					wbp.printWithDialog();
				} else
				{
					ScreenPrinter sp = new ScreenPrinter(whiteboardPanel.getTopFrame(), page);
					sp.startPrintThread();
				}
			return true;
		}
		if("File->PageSetup".equals(command))
		{
			if(notJava13)
				WhiteboardPrinter.showPageSetupDefault();
			return true;
		}
		// Undo pops the newest entry for the active page and refreshes the button before
		// replaying. An array is replayed in order through applyOperation(op, false), sending
		// those not dirty, and the selection is cleared; a single operation on a type 10 object
		// first goes through transformOp, and a null result drops it.
		if("Edit->Undo".equals(command) && !whiteboardPanel.isEditRestricted())
		{
			if(undoManager == null)
				return true;
			GraphObject activePage = documentModel.getRoot();
			if(activePage == null)
				return true;
			Object undoEntry = undoManager.pop(activePage.board);
			whiteboardPanel.setUndoEnabled(canUndoPage());
			if(undoEntry == null)
				return true;
			if(undoEntry instanceof Operation[])
			{
				Operation operationList[] = (Operation[])undoEntry;
				for(int i = 0; i < operationList.length; i++)
				{
					operationApplier.applyOperation(operationList[i], false);
					if(!operationList[i].dirty)
						operationLog.sendRangeReliable(operationList, i, 1, 1);
				}

				operationApplier.clearSelection();
			} else
			{
				Operation selectedOp = (Operation)undoEntry;
				GraphObject object = documentModel.get(selectedOp.firstKey);
				if(object != null && object.getType() == 10)
				{
					selectedOp = ((TextEditor)object).transformOp(selectedOp);
					if(selectedOp == null)
						return true;
				}
				operationApplier.handleOperation(selectedOp);
				if(!selectedOp.dirty)
					operationLog.sendOperation(selectedOp, 1);
			}
			return true;
		}
		if("Edit->Cut".equals(command) && !whiteboardPanel.isEditRestricted())
		{
			// Cut in mode 0 copies the selection first, then deletes each object. Group deletions
			// file the full serializeGroupDeletion list and other objects their reversed deletion,
			// so one undo entry restores the whole cut.
			if(AppSettings.toolMode == 0)
			{
				GraphObject selectedObjects[] = documentModel.getSelectedItems();
				if(selectedObjects.length > 0)
				{
					copyObjects(selectedObjects);
					Vector undoOperations = new Vector();
					for(int i = 0; i < selectedObjects.length; i++)
					{
						Operation deleteOp = new Operation((byte)51, selectedObjects[i].board, selectedObjects[i].parent.board, null, false);
						if(selectedObjects[i].getType() == 13)
						{
							serializeGroupDeletion((Group)selectedObjects[i], undoOperations);
						} else
						{
							Operation undoOp = selectedObjects[i].reverseOperation(deleteOp);
							if(undoOp != null)
								undoOperations.addElement(undoOp);
						}
						operationApplier.handleOperation(deleteOp);
						operationLog.sendOperation(deleteOp, 1);
					}

					if(!undoOperations.isEmpty())
					{
						Operation operationList[] = new Operation[undoOperations.size()];
						undoOperations.copyInto(operationList);
						notifySelection(operationList);
					}
				}
			} else
			if(AppSettings.toolMode == 10)
			{
				// Mode 10 cuts selected text through the editor; the reverse of the cut is filed
				// before handling.
				GraphObject focusedObj = documentModel.getFocus();
				if(focusedObj != null && (focusedObj instanceof TextEditor))
				{
					Operation cutOp = ((TextEditor)focusedObj).cut();
					if(cutOp != null)
					{
						Operation deleteOp = focusedObj.reverseOperation(cutOp);
						if(deleteOp != null)
							notifySelection(deleteOp);
						operationApplier.handleOperation(cutOp);
						operationLog.sendOperation(cutOp, 1);
					}
				}
			} else
			if(AppSettings.toolMode == 18)
			{
				// Mode 18 sends the messages from createBeginEditMessages as one batch and returns
				// before the toolbar update below.
				GraphObject focusedObj = documentModel.getFocus();
				if(focusedObj != null && (focusedObj instanceof VncImage))
				{
					VncImage vncImage = (VncImage)focusedObj;
					if(vncImage.serverActionsEnabled)
					{
						Operation cutOps[] = vncImage.createBeginEditMessages();
						if(cutOps != null && cutOps.length > 0)
						{
							for(int i = 0; i < cutOps.length; i++)
								operationApplier.handleOperation(cutOps[i]);

							operationLog.sendBatch(cutOps, 1);
							return true;
						}
					}
				}
			}
			whiteboardPanel.disableObjectActions();
			whiteboardPanel.setToolbarEditable(true);
			return true;
		}
		if("Edit->Copy".equals(command) && !whiteboardPanel.isEditRestricted())
		{
			// Copy in mode 0 uses copyObjects; mode 10 calls the editor's copy and sends nothing;
			// mode 18 sends the createEndEditMessages results as one batch.
			if(AppSettings.toolMode == 0)
			{
				GraphObject selectedObjects[] = documentModel.getSelectedItems();
				if(selectedObjects.length > 0)
					copyObjects(selectedObjects);
			} else
			if(AppSettings.toolMode == 10)
			{
				GraphObject focusedObj = documentModel.getFocus();
				if(focusedObj != null && (focusedObj instanceof TextEditor))
					((TextEditor)focusedObj).copy();
			} else
			if(AppSettings.toolMode == 18)
			{
				GraphObject focusedObj = documentModel.getFocus();
				if(focusedObj != null && (focusedObj instanceof VncImage))
				{
					VncImage vncImage = (VncImage)focusedObj;
					if(vncImage.serverActionsEnabled)
					{
						Operation copyOps[] = vncImage.createEndEditMessages();
						if(copyOps != null && copyOps.length > 0)
						{
							for(int i = 0; i < copyOps.length; i++)
								operationApplier.handleOperation(copyOps[i]);

							operationLog.sendBatch(copyOps, 1);
							return true;
						}
					}
				}
			}
			whiteboardPanel.setToolbarEditable(true);
			return true;
		}
		// Paste: with a native clipboard everything goes through pasteFromClipboard. Without one,
		// an empty internal copy falls back to system clipboard text, and otherwise the internal
		// entries are pasted.
		if("Edit->Paste".equals(command) && !whiteboardPanel.isEditRestricted())
		{
			if(!canPaste())
				return true;
			if(nativeClipboard != null && nativeClipboard.handlesClipboard())
			{
				pasteFromClipboard();
			} else
			{
				if(AppSettings.entries == null || AppSettings.entries.length == 0)
				{
					Transferable content = systemClipboard.getContents(null);
					if(content != null && content.isDataFlavorSupported(DataFlavor.stringFlavor))
					{
						try
						{
							String clipContents = (String)content.getTransferData(DataFlavor.stringFlavor);
							if(clipContents != null && clipContents.length() > 0)
								pasteFromClipboard();
						}
						catch(UnsupportedFlavorException | IOException e) { }
					}
					return true;
				}
				Layer layer = documentModel.getActiveLayer();
				Vector undoOperations = new Vector();
				Point toPoint = documentModel.getOrigin();
				Rectangle visibleArea = whiteboardPanel.getVisibleArea();
				scaleRectangle(visibleArea);
				if(!visibleArea.contains(toPoint))
					toPoint = new Point(visibleArea.x + 10, visibleArea.y + 10);
				// Entries are moved as a set so the top-left of their combined bounds lands on the
				// drop point, each under a fresh key. They are moved in place and the bounds are
				// recomputed each time, so pasting twice at one point puts both copies in the same
				// place with different keys.
				Rectangle oldBounds = new Rectangle(AppSettings.entries[0].getBounds());
				for(int i = 1; i < AppSettings.entries.length; i++)
					oldBounds.add(AppSettings.entries[i].getBounds());

				for(int i = 0; i < AppSettings.entries.length; i++)
				{
					AppSettings.entries[i].board = new Key(AppSettings.localCnameHash, AppSettings.nextUserSequence(AppSettings.localCnameHash));
					AppSettings.entries[i].translate(toPoint.x - oldBounds.x, toPoint.y - oldBounds.y);
					// remap false gives each top-level entry its own undo entry; all are filed
					// together afterwards.
					serializeObject(AppSettings.entries[i], layer, false, undoOperations);
				}

				if(!undoOperations.isEmpty())
				{
					Operation operationList[] = new Operation[undoOperations.size()];
					undoOperations.copyInto(operationList);
					notifySelection(operationList);
				}
				whiteboardPanel.selectObject((GraphObject)null);
			}
			return true;
		}
		if("Edit->PasteSpecial".equals(command) && !whiteboardPanel.isEditRestricted())
		{
			pasteMetafile();
			return true;
		}
		// Delete mirrors Cut without copying; outside mode 0 only a mode 10 text selection is
		// deleted.
		if("Edit->Delete".equals(command) && !whiteboardPanel.isEditRestricted())
		{
			if(AppSettings.toolMode == 0)
			{
				Vector undoOperations = new Vector();
				GraphObject selectedObjects[] = documentModel.getSelectedItems();
				for(int i = 0; i < selectedObjects.length; i++)
				{
					Operation deleteOp = new Operation((byte)51, selectedObjects[i].board, selectedObjects[i].parent.board, null, false);
					if(selectedObjects[i].getType() == 13)
					{
						serializeGroupDeletion((Group)selectedObjects[i], undoOperations);
					} else
					{
						Operation undoOp = selectedObjects[i].reverseOperation(deleteOp);
						if(undoOp != null)
							undoOperations.addElement(undoOp);
					}
					operationApplier.handleOperation(deleteOp);
					operationLog.sendOperation(deleteOp, 1);
				}

				if(!undoOperations.isEmpty())
				{
					Operation operationList[] = new Operation[undoOperations.size()];
					undoOperations.copyInto(operationList);
					notifySelection(operationList);
				}
			} else
			{
				GraphObject focusedObj = documentModel.getFocus();
				if(AppSettings.toolMode == 10 && focusedObj != null && (focusedObj instanceof TextEditor))
				{
					Operation deleteOp = ((TextEditor)focusedObj).deleteSelection();
					if(deleteOp != null)
					{
						Operation inverseOp = focusedObj.reverseOperation(deleteOp);
						if(inverseOp != null)
							notifySelection(inverseOp);
						operationApplier.handleOperation(deleteOp);
						operationLog.sendOperation(deleteOp, 1);
					}
				}
			}
			whiteboardPanel.disableObjectActions();
			return true;
		}
		// Group needs at least two selected objects. Payload: count as a short, then each key's
		// major and minor as ints. The opcode 56 undo entry is filed before the group is handled,
		// and the new group becomes the only selection.
		if("Object->Group".equals(command) && !whiteboardPanel.isEditRestricted())
		{
			GraphObject selectedObjects[] = documentModel.getSelectedItems();
			if(selectedObjects.length > 1)
			{
				try
				{
					ByteArrayOutputStream bytes = new ByteArrayOutputStream(selectedObjects.length * 8);
					DataOutputStream out = new DataOutputStream(bytes);
					out.writeShort(selectedObjects.length);
					for(int i = 0; i < selectedObjects.length; i++)
					{
						out.writeInt(selectedObjects[i].board.major);
						out.writeInt(selectedObjects[i].board.minor);
					}

					Key groupKey = new Key(AppSettings.localCnameHash, AppSettings.nextUserSequence(AppSettings.localCnameHash));
					Key layerKey = documentModel.getActiveLayer().board;
					Operation groupOp = new Operation((byte)55, groupKey, layerKey, bytes.toByteArray(), false);
					notifySelection(new Operation((byte)56, groupOp.firstKey, groupOp.secondKey, null, false));
					GraphObject newGroup = operationApplier.handleOperation(groupOp);
					operationLog.sendOperation(groupOp, 1);
					if(newGroup != null)
					{
						documentModel.clearSelection();
						documentModel.addSelection(newGroup);
					}
				}
				catch(IOException ioe)
				{
					System.err.println("InputHandler: Error when generating Group data <" + ioe + ">");
				}
				whiteboardPanel.selectObject((GraphObject)null);
				whiteboardPanel.setObjectActions(false, true, false);
			}
			return true;
		}
		// Ungroup handles each selected Group: the opcode 56 operation is handled and sent, an
		// opcode 55 undo entry lists the members' keys for rebuilding it, and the members join the
		// selection. A group with no members gets no undo entry.
		if("Object->Ungroup".equals(command) && !whiteboardPanel.isEditRestricted())
		{
			Vector undoOperations = new Vector();
			GraphObject selectedObjects[] = documentModel.getSelectedItems();
			for(int i = 0; i < selectedObjects.length; i++)
			{
				if(!(selectedObjects[i] instanceof Group))
					continue;
				Operation groupOp = new Operation((byte)56, selectedObjects[i].board, selectedObjects[i].parent.board, null, false);
				GraphObject members[] = ((Group)selectedObjects[i]).getMembers();
				if(members.length > 0)
				{
					try
					{
						ByteArrayOutputStream bytes = new ByteArrayOutputStream(members.length * 8);
						DataOutputStream out = new DataOutputStream(bytes);
						out.writeShort(members.length);
						for(int j = 0; j < members.length; j++)
						{
							GraphObject member = members[j];
							out.writeInt(member.board.major);
							out.writeInt(member.board.minor);
						}

						undoOperations.addElement(new Operation((byte)55, groupOp.firstKey, groupOp.secondKey, bytes.toByteArray(), false));
					}
					catch(IOException ioe)
					{
						System.err.println("OpHandler: Error when generating Group data <" + ioe + ">");
					}
				}
				operationApplier.handleOperation(groupOp);
				operationLog.sendOperation(groupOp, 1);
				for(int j = 0; j < members.length; j++)
					documentModel.addSelection(members[j]);

				whiteboardPanel.setObjectActions(true, false, false);
			}

			if(!undoOperations.isEmpty())
			{
				Operation operationList[] = new Operation[undoOperations.size()];
				undoOperations.copyInto(operationList);
				notifySelection(operationList);
			}
			whiteboardPanel.selectObject((GraphObject)null);
			documentModel.setFocus((GraphObject)null);
			return true;
		}
		// Selects every object in the active layer through the model and updates the action flags
		// from the result.
		if("Object->SelectAll".equals(command) && !whiteboardPanel.isEditRestricted())
		{
			whiteboardPanel.refreshToolbar();
			documentModel.selectAllInLayer();
			whiteboardPanel.selectObject((GraphObject)null);
			GraphObject selectedObjects[] = documentModel.getSelectedItems();
			if(selectedObjects.length > 0)
			{
				boolean hasGroup = false;
				boolean hasMultiple = false;
				if(containsGroup(selectedObjects))
					hasGroup = true;
				if(selectedObjects.length > 1)
					hasMultiple = true;
				whiteboardPanel.setObjectActions(hasMultiple, hasGroup, false);
			}
			return true;
		}
		// Each selected object's index within its parent is saved as an int in an opcode 62 undo
		// entry before the opcode 63 operation; objects without a parent are skipped. The parent
		// is cast to Group.
		if("Object->ToBack".equals(command) && !whiteboardPanel.isEditRestricted())
		{
			Vector undoOperations = new Vector();
			GraphObject selectedObjects[] = documentModel.getSelectedItems();
			for(int i = 0; i < selectedObjects.length; i++)
			{
				Group groupObj = (Group)selectedObjects[i].parent;
				if(groupObj != null)
				{
					Operation sendBackOp = new Operation((byte)63, selectedObjects[i].board, selectedObjects[i].parent.board, null, false);
					if(groupObj.members != null)
					{
						int objectIndex = groupObj.members.indexOf(selectedObjects[i]);
						if(objectIndex != -1)
						{
							byte payload[] = new byte[4];
							ByteUtils.writeInt(objectIndex, payload, 0);
							undoOperations.addElement(new Operation((byte)62, sendBackOp.firstKey, sendBackOp.secondKey, payload, false));
						}
					}
					operationApplier.handleOperation(sendBackOp);
					operationLog.sendOperation(sendBackOp, 1);
				}
			}

			if(!undoOperations.isEmpty())
			{
				Operation operationList[] = new Operation[undoOperations.size()];
				undoOperations.copyInto(operationList);
				notifySelection(operationList);
			}
			return true;
		}
		// The same as ToBack with opcode 64; the undo entry again holds the old index under opcode
		// 62.
		if("Object->ToFront".equals(command) && !whiteboardPanel.isEditRestricted())
		{
			Vector undoOperations = new Vector();
			GraphObject selectedObjects[] = documentModel.getSelectedItems();
			for(int i = 0; i < selectedObjects.length; i++)
			{
				Group groupObj = (Group)selectedObjects[i].parent;
				if(groupObj != null)
				{
					Operation bringFrontOp = new Operation((byte)64, selectedObjects[i].board, selectedObjects[i].parent.board, null, false);
					if(groupObj.members != null)
					{
						int objectIndex = groupObj.members.indexOf(selectedObjects[i]);
						if(objectIndex != -1)
						{
							byte payload[] = new byte[4];
							ByteUtils.writeInt(objectIndex, payload, 0);
							undoOperations.addElement(new Operation((byte)62, bringFrontOp.firstKey, bringFrontOp.secondKey, payload, false));
						}
					}
					operationApplier.handleOperation(bringFrontOp);
					operationLog.sendOperation(bringFrontOp, 1);
				}
			}

			if(!undoOperations.isEmpty())
			{
				Operation operationList[] = new Operation[undoOperations.size()];
				undoOperations.copyInto(operationList);
				notifySelection(operationList);
			}
			return true;
		}
		// New page: suggests generatePageName, then settles a clash as in the VNC session branch,
		// where choice 1 deletes the old page and any choice other than 1 or 2 cancels.
		if("Document->CreateNewPage".equals(command) && !whiteboardPanel.isEditRestricted())
		{
			String proposedName = generatePageName();
			String pageName = (new NameDialog(whiteboardPanel.getTopFrame(), createPageHeader, proposedName)).showDialog();
			if(pageName == null)
				return true;
			Page pageConflict = findPageByName(pageName);
			if(pageConflict != null)
			{
				boolean waiting;
				do
				{
					waiting = true;
					PageConflictDialog dialog = new PageConflictDialog(whiteboardPanel.getTopFrame(), pageConflict, false);
					switch(dialog.getType())
					{
					case 1:
						Operation deleteOp = new Operation((byte)51, pageConflict.board, null, null, false);
						operationApplier.handleOperation(deleteOp);
						operationLog.sendOperation(deleteOp, 1);
						break;

					case 2:
						String newName = promptPageName(pageName, null);
						if(newName == null)
						{
							waiting = false;
							break;
						}
						pageName = newName;
						break;

					default:
						return true;
					}
				} while(!waiting);
			}
			// The page is created, activated with the dirty pattern, and the undo button refreshed
			// for it.
			Page page = createPage(pageName);
			Operation activateOp = new Operation((byte)64, page.board, null, null, false);
			if(!AppSettings.dirty)
				activateOp.dirty = true;
			operationApplier.handleOperation(activateOp);
			if(AppSettings.dirty)
				operationLog.sendOperation(activateOp, 1);
			whiteboardPanel.setUndoEnabled(canUndoPage());
			return true;
		}
		if("Document->RenamePage".equals(command) && !whiteboardPanel.isEditRestricted())
		{
			Page page = documentModel.getRoot();
			if(page != null)
			{
				// promptPageName handles the warning for another participant's page and the clash
				// check; null means cancelled.
				String newName = promptPageName(page.getTitle(), page);
				if(newName != null)
				{
					// The payload is one length byte followed by the UTF-8 name, cut to 255 bytes.
					byte encodedName[] = Utf8Util.toUtf8Bytes(newName);
					// For example "Plan" becomes [4, 'P', 'l', 'a', 'n']; names over 255 bytes
					// keep only their first 255.
					int n = Math.min(encodedName.length, 255);
					ByteArrayOutputStream bytes = new ByteArrayOutputStream(n + 1);
					bytes.write(n);
					bytes.write(encodedName, 0, n);
					Operation renameOp = new Operation((byte)75, page.board, null, bytes.toByteArray(), false);
					operationApplier.handleOperation(renameOp);
					operationLog.sendOperation(renameOp, 1);
				}
				return true;
			}
		} else
		if("Document->ClearPage".equals(command) && !whiteboardPanel.isEditRestricted())
		{
			// Clear asks first, with a warning naming the owner when the page key's major part is
			// not the local one. The delete operations are listed before clearOp is handled, while
			// the objects are still present, and every layer except type 255 contributes. Only
			// clearOp is handled; the list is sent after it as one batch.
			Page page = documentModel.getRoot();
			if(page != null)
			{
				if(page.board.major != AppSettings.localCnameHash)
				{
					Vector params = new Vector();
					params.add(page.getTitle());
					params.add(ParticipantNames.getInstance().getName(page.board.major));
					String message = Messages.format(clearPageWarningMessage, params);
					if(JOptionPane.showOptionDialog(whiteboardPanel.getTopFrame(), message, clearPageWarningHeader, JOptionPane.YES_NO_OPTION, JOptionPane.INFORMATION_MESSAGE, null, DialogButtons.YES_NO_BUTTON_NAMES, DialogButtons.YES_NO_BUTTON_NAMES[0]) != 0)
						return true;
				} else
				{
					String message = Messages.format(clearPageMessage, page.getTitle());
					if(JOptionPane.showOptionDialog(whiteboardPanel.getTopFrame(), message, clearPageWarningHeader, JOptionPane.YES_NO_OPTION, JOptionPane.INFORMATION_MESSAGE, null, DialogButtons.YES_NO_BUTTON_NAMES, DialogButtons.YES_NO_BUTTON_NAMES[0]) != 0)
						return true;
				}
				Operation clearOp = new Operation((byte)57, page.board, null, null, false);
				Vector deletionOps = new Vector();
				for(int i = 0; i < ((Group)page).members.size(); i++)
				{
					Layer layer = (Layer)((Group)page).members.elementAt(i);
					if(layer.type == 255)
						continue;
					for(int j = 0; j < ((Group)layer).members.size(); j++)
					{
						GraphObject member = (GraphObject)((Group)layer).members.elementAt(j);
						deletionOps.addElement(new Operation((byte)51, member.board, layer.board, null, false));
					}

				}

				Operation deleteOperations[] = new Operation[deletionOps.size()];
				deletionOps.copyInto(deleteOperations);
				operationApplier.handleOperation(clearOp);
				operationLog.sendOperation(clearOp, 1);
				operationLog.sendBatch(deleteOperations, 1);
			}
			whiteboardPanel.setUndoEnabled(canUndoPage());
			return true;
		}
		if("Document->DeletePage".equals(command) && !whiteboardPanel.isEditRestricted())
		{
			// Delete page confirms like Clear, then deletes and activates whatever page the model
			// reports as active afterwards, if any.
			Page page = documentModel.getRoot();
			if(page != null)
			{
				if(page.board.major != AppSettings.localCnameHash)
				{
					Vector params = new Vector();
					params.add(page.getTitle());
					params.add(ParticipantNames.getInstance().getName(page.board.major));
					String message = Messages.format(deletePageWarningMessage, params);
					if(JOptionPane.showOptionDialog(whiteboardPanel.getTopFrame(), message, deletePageWarningHeader, JOptionPane.YES_NO_OPTION, JOptionPane.INFORMATION_MESSAGE, null, DialogButtons.YES_NO_BUTTON_NAMES, DialogButtons.YES_NO_BUTTON_NAMES[0]) != 0)
						return true;
				} else
				{
					String message = Messages.format(deletePageMessage, page.getTitle());
					if(JOptionPane.showOptionDialog(whiteboardPanel.getTopFrame(), message, deletePageWarningHeader, JOptionPane.YES_NO_OPTION, JOptionPane.INFORMATION_MESSAGE, null, DialogButtons.YES_NO_BUTTON_NAMES, DialogButtons.YES_NO_BUTTON_NAMES[0]) != 0)
						return true;
				}
				Operation deleteOp = new Operation((byte)51, page.board, null, null, false);
				operationApplier.handleOperation(deleteOp);
				operationLog.sendOperation(deleteOp, 1);
				page = documentModel.getRoot();
				if(page != null)
				{
					Operation activateOp = new Operation((byte)64, page.board, null, null, false);
					if(!AppSettings.dirty)
						activateOp.dirty = true;
					operationApplier.handleOperation(activateOp);
					if(AppSettings.dirty)
						operationLog.sendOperation(activateOp, 1);
				}
			}
			whiteboardPanel.setUndoEnabled(canUndoPage());
			return true;
		}
		if("Document->DeletePages".equals(command) && !whiteboardPanel.isEditRestricted())
		{
			// The dialog gets all pages and the active one; null means cancelled. Each chosen page
			// is deleted, then the resulting active page is activated.
			Page pages[] = documentModel.getRoots();
			Page excludePage = documentModel.getRoot();
			Page selectedPages[] = (new DeletePagesDialog(whiteboardPanel.getTopFrame(), pages, excludePage)).showAndWait();
			if(selectedPages == null)
				return true;
			for(int i = 0; i < selectedPages.length; i++)
			{
				Operation deleteOp = new Operation((byte)51, selectedPages[i].board, null, null, false);
				operationApplier.handleOperation(deleteOp);
				operationLog.sendOperation(deleteOp, 1);
			}

			GraphObject page = documentModel.getRoot();
			if(page != null)
			{
				Operation activateOp = new Operation((byte)64, page.board, null, null, false);
				if(!AppSettings.dirty)
					activateOp.dirty = true;
				operationApplier.handleOperation(activateOp);
				if(AppSettings.dirty)
					operationLog.sendOperation(activateOp, 1);
			}
			whiteboardPanel.setUndoEnabled(canUndoPage());
			return true;
		}
		// File commands map to document types 0 (whiteboard), 1 (text), 2 (image) and 3, 4, 5
		// (importWordFiles, importPowerPointFiles, importPdfFiles), matching the TYPE_ constants;
		// Open variants pass openAsPage true, Import variants false. When restricted, these fall
		// through to return false.
		if("File->OpenWBDocument".equals(command))
		{
			if(!whiteboardPanel.isOpenRestricted() && !whiteboardPanel.isEditRestricted())
			{
				openOrImportDocument(0, true);
				return true;
			}
		} else
		if("File->OpenTextDocument".equals(command))
		{
			if(!whiteboardPanel.isOpenRestricted() && !whiteboardPanel.isEditRestricted())
			{
				openOrImportDocument(1, true);
				return true;
			}
		} else
		if("File->OpenImage".equals(command))
		{
			if(!whiteboardPanel.isOpenRestricted() && !whiteboardPanel.isEditRestricted())
			{
				openOrImportDocument(2, true);
				return true;
			}
		} else
		if("File->OpenMSWord".equals(command))
		{
			if(!whiteboardPanel.isMsOfficeRestricted() && !whiteboardPanel.isEditRestricted())
			{
				openOrImportDocument(3, true);
				return true;
			}
		} else
		if("File->OpenMSPPT".equals(command))
		{
			if(!whiteboardPanel.isMsOfficeRestricted() && !whiteboardPanel.isEditRestricted())
			{
				openOrImportDocument(4, true);
				return true;
			}
		} else
		if("File->OpenPDF".equals(command))
		{
			if(!whiteboardPanel.isOpenRestricted() && !whiteboardPanel.isEditRestricted())
			{
				openOrImportDocument(5, true);
				return true;
			}
		} else
		if("File->Save".equals(command))
		{
			if(!whiteboardPanel.isSaveRestricted())
			{
				saveDocument(false);
				return true;
			}
		} else
		if("File->SaveAs".equals(command))
		{
			if(!whiteboardPanel.isSaveRestricted())
			{
				saveDocument(true);
				return true;
			}
		} else
		if("File->SavePage".equals(command))
		{
			if(!whiteboardPanel.isSaveRestricted())
			{
				savePage(false);
				return true;
			}
		} else
		if("File->SavePageAs".equals(command))
		{
			if(!whiteboardPanel.isSaveRestricted())
			{
				savePage(true);
				return true;
			}
		} else
		if("File->ExportAllPages".equals(command))
		{
			if(!whiteboardPanel.isSaveRestricted())
			{
				exportAllPages();
				return true;
			}
		} else
		if("File->ExportImage".equals(command))
		{
			if(!whiteboardPanel.isSaveRestricted())
			{
				exportImage();
				return true;
			}
		} else
		if("File->ImportText".equals(command))
		{
			if(!whiteboardPanel.isOpenRestricted() && !whiteboardPanel.isEditRestricted())
			{
				openOrImportDocument(1, false);
				return true;
			}
		} else
		if("File->ImportImage".equals(command))
		{
			if(!whiteboardPanel.isOpenRestricted() && !whiteboardPanel.isEditRestricted())
			{
				openOrImportDocument(2, false);
				return true;
			}
		} else
		if("File->ImportSnapshot".equals(command) && !whiteboardPanel.isOpenRestricted() && !whiteboardPanel.isEditRestricted())
		{
			// Snapshot: grabs a JPEG from the VideoDeviceHandler (arguments 352, 288, 90) only
			// while it is transmitting and adds it as an image with an undo entry; otherwise an
			// error dialog. Any exception is reported in the status bar.
			showWaitCursor();
			try
			{
				VideoDeviceHandler grabber = VideoDeviceHandler.getInstance();
				if(grabber != null && grabber.transmitting)
				{
					byte jpegData[] = grabber.grabJpeg(352, 288, 90);
					Vector undoOperations = new Vector();
					addImageObjects(jpegData, 1, undoOperations, false, true);
					if(!undoOperations.isEmpty())
					{
						Operation operationList[] = new Operation[undoOperations.size()];
						undoOperations.copyInto(operationList);
						notifySelection(operationList);
					}
				} else
				{
					JOptionPane.showOptionDialog(whiteboardPanel.getTopFrame(), noVideoMessage, noVideoHeader, JOptionPane.DEFAULT_OPTION, JOptionPane.ERROR_MESSAGE, null, DialogButtons.OK_BUTTON_NAMES, DialogButtons.OK_BUTTON_NAMES[0]);
				}
			}
			catch(Exception e)
			{
				String message = Messages.format(failedLoadImageLabel, e.getMessage());
				whiteboardPanel.showStatus(message);
				System.err.println("InputHandler: Could not load image <" + e + ">");
				e.printStackTrace();
			}
			showDefaultCursor();
			return true;
		}
		return false;
	}

	/**
	 * Adds one image object from encoded bytes, doing nothing on null content or without a usable
	 * page. index shifts the drop point by 10 * index in both axes, so index 2 lands 20 pixels
	 * right and down. preferSelectedLayer true puts it on the active page's bottom layer instead
	 * of the active layer. serializeRemotely is passed to applyOperation.
	 */
	private void addImageObjects(byte content[], int index, Vector undoOperations, boolean preferSelectedLayer, boolean serializeRemotely)
	{
		if(content == null)
			return;
		if(!ensureActivePage())
			return;
		Key objectKey = new Key(AppSettings.localCnameHash, AppSettings.nextUserSequence(AppSettings.localCnameHash));
		Key layerKey = documentModel.getActiveLayer().board;
		if(preferSelectedLayer)
			layerKey = documentModel.getRoot().getBottomLayer().board;
		GraphObject imagePage = ObjectFactory.createObject(11);
		Rectangle oldBounds = imagePage.getBounds();
		Point toPoint = documentModel.getOrigin();
		Rectangle visibleArea = whiteboardPanel.getVisibleArea();
		scaleRectangle(visibleArea);
		if(!visibleArea.contains(toPoint))
			toPoint = new Point(visibleArea.x + 10, visibleArea.y + 10);
		imagePage.translate((toPoint.x + 10 * index) - oldBounds.x, (toPoint.y + 10 * index) - oldBounds.y);
		((ImagePage)imagePage).setData(content, true);
		// Image data is attached only for serialization and cleared afterwards, so the template
		// does not keep it.
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		try
		{
			imagePage.writeTo(out);
		}
		catch(Exception e)
		{
			System.err.println("Inputhandler.writeCreationData " + e);
		}
		((ImagePage)imagePage).setData(null, false);
		Operation createOp = new Operation((byte)50, objectKey, layerKey, bytes.toByteArray(), false);
		// A null list means no undo entry, as the page imports use.
		if(undoOperations != null)
			undoOperations.addElement(new Operation((byte)51, objectKey, layerKey, null, false));
		operationApplier.applyOperation(createOp, serializeRemotely);
		operationLog.sendOperation(createOp, 1);
	}

	/**
	 * Picks the title and filter for the type and opens a file dialog; types 3 to 5 allow one
	 * file. All chosen files must be regular files, else an error names the first missing one and
	 * nothing loads. Loading then runs on a new thread through loadFilesAsync, and this method
	 * returns at once.
	 */
	private void openOrImportDocument(int newDocument, boolean openAsPage)
	{
		String title = null;
		FileFilter filter = null;
		boolean selectMultiple = true;
		switch(newDocument)
		{
		case 0:
			title = openDocsHeader;
			filter = WhiteboardFileFilter.getSwingFilter();
			break;

		case 1:
			if(openAsPage)
				title = openTextDocumentHeader;
			else
				title = importTextDocumentHeader;
			filter = TextFileFilter.getSwingFilter();
			break;

		case 2:
			if(openAsPage)
				title = openImageHeader;
			else
				title = importImageHeader;
			filter = ImageFileFilter.getSwingFilter();
			break;

		case 3:
			if(openAsPage)
				title = openMSWordDocumentHeader;
			else
				title = importMSWordDocumentHeader;
			filter = WordFileFilter.getSwingFilter();
			selectMultiple = false;
			break;

		case 4:
			if(openAsPage)
				title = openPowerPointDocumentHeader;
			else
				title = importPowerPointDocumentHeader;
			filter = PowerPointFileFilter.getSwingFilter();
			selectMultiple = false;
			break;

		case 5:
			if(openAsPage)
				title = openPDFDocumentHeader;
			else
				title = importPDFDocumentHeader;
			filter = PdfFileFilter.getSwingFilter();
			selectMultiple = false;
			break;

		default:
			System.err.println("Unsupported document type: " + newDocument);
			return;
		}
		final File files[] = chooseOpenFiles(title, filter, selectMultiple);
		if(files == null || files.length <= 0)
			return;
		for(int i = 0; i < files.length; i++)
		{
			if(files[i] != null && files[i].isFile())
				continue;
			String message = Messages.format(failedOpenFileNotFoundMessage, String.valueOf(files[i]));
			JOptionPane.showOptionDialog(whiteboardPanel.getTopFrame(), message, failedOpenFileHeader, JOptionPane.DEFAULT_OPTION, JOptionPane.ERROR_MESSAGE, null, DialogButtons.OK_BUTTON_NAMES, DialogButtons.OK_BUTTON_NAMES[0]);
			return;
		}

		final int documentType = newDocument;
		final boolean open = openAsPage;
		Runnable task = new Runnable() {
		    @Override
    		public void run() {
        		InputHandler.loadFilesAsync(InputHandler.this, documentType, files, open);
    		}
		};
		Thread t = ThreadUtil.createThread(task, "mStar - WB Document Loader");
		t.start();
	}

	/**
	 * Runs on the loader thread with the wait cursor. Any exception reports all non-null file
	 * names joined by commas, e.g. "a.mwb, b.mwb", in the status bar.
	 */
	private void loadFilesByType(int documentType, File files[], boolean open)
	{
		showWaitCursor();
		try
		{
			switch(documentType)
			{
			case 0:
				loadWhiteboardFiles(files);
				break;

			case 1:
				importTextFiles(files, open);
				break;

			case 2:
				importImageFiles(files, open);
				break;

			case 3:
				importWordFiles(files, open);
				break;

			case 4:
				importPowerPointFiles(files, open);
				break;

			case 5:
				importPdfFiles(files, open);
				break;
			}
		}
		catch(Exception e)
		{
			StringBuffer commaSeparatedFileList = new StringBuffer();
			for(int i = 0; i < files.length; i++)
				if(files[i] != null)
				{
					if(commaSeparatedFileList.length() > 0)
						commaSeparatedFileList.append(", ");
					commaSeparatedFileList.append(files[i].toString());
				}

			String message = Messages.format(failedLoadDocumentLabel, commaSeparatedFileList.toString());
			whiteboardPanel.showStatus(message);
			System.err.println("InputHandler: Error when loading Whiteboard file(s) <" + e + ">");
			e.printStackTrace();
		}
		showDefaultCursor();
	}

	/**
	 * Loads whiteboard files page by page. Each file gets 1/n of the progress bar: a fifth for
	 * reading operations and four fifths for applying pages. With four files, the third starts at
	 * 0.5, finishes reading at 0.55 and ends at 0.75.
	 */
	public void loadWhiteboardFiles(File files[])
	{
		if(files != null)
		{
			Vector createActivateOps = new Vector();
			// A one-element array so resolvePageNameConflict can set apply-to-all for the rest of
			// this load.
			boolean overwriteAll[] = {
				false
			};
			double taskProgress = 0.0D;
			double taskPortion = 1.0D / (double)files.length;
			ProgressTask fileLoadProgress = new ProgressTask("");
			whiteboardPanel.getOverlay().addTask(fileLoadProgress);
			for(int i = 0; i < files.length; i++)
			{
				DataInputStream in = null;
				try
				{
					in = new DataInputStream(new FileInputStream(files[i]));
					String fileDetails[] = {
						files[i].getName()
					};
					fileLoadProgress.setName(Messages.format(openingDocumentPattern, fileDetails));
					fileLoadProgress.setProgress(taskProgress = (double)i * taskPortion);
					try
					{
						BinaryHeader documentType = BinaryHeader.read(in);
						String message = Messages.format(failedOpenFileBadFormatMessage, files[i].getName());
						// The header type must be 1986356084, the value saveDocument and savePage
						// write; otherwise the file is skipped with an error.
						if(documentType.getType() != 1986356084)
						{
							JOptionPane.showOptionDialog(whiteboardPanel.getTopFrame(), message, failedOpenFileHeader, JOptionPane.DEFAULT_OPTION, JOptionPane.ERROR_MESSAGE, null, DialogButtons.OK_BUTTON_NAMES, DialogButtons.OK_BUTTON_NAMES[0]);
							in.close();
							continue;
						}
					}
					catch(Exception e)
					{
						in.close();
						String message = Messages.format(tryWrongDocumentFormatMessage, files[i].getName());
						// When the header cannot be read the user is asked what to do: the first
						// answer goes on below, the second skips this file, and any other answer
						// removes the progress task and aborts the whole load.
						int answer = JOptionPane.showOptionDialog(whiteboardPanel.getTopFrame(), message, tryWrongDocumentFormatHeader, JOptionPane.YES_NO_CANCEL_OPTION, JOptionPane.WARNING_MESSAGE, null, DialogButtons.YES_NO_CANCEL_BUTTON_NAMES, DialogButtons.YES_NO_CANCEL_BUTTON_NAMES[0]);
						if(answer == 0)
						{
							// read the file again without a header
							in = new DataInputStream(new FileInputStream(files[i]));
						} else
						{
							if(answer == 1)
								continue;
							whiteboardPanel.getOverlay().removeTask(fileLoadProgress);
							return;
						}
					}
					Operation fileOps[] = readDocumentOps(in, fileLoadProgress, taskProgress, taskPortion / 5D);
					fileLoadProgress.setProgress(taskProgress = taskProgress + taskPortion / 5D);
					in.close();
					if(fileOps.length == 0)
					{
						System.err.println("Error opening whiteboard document '" + files[i] + "', no WB data.");
						continue;
					}
					// Only files that start with a page creation (opcode 50 whose payload type
					// byte is 15) are loaded; others have their operations dropped and garbage
					// collection requested.
					if(fileOps[0].opcode == 50 && fileOps[0].payload[0] == 15)
					{
						// All keys are replaced with fresh local keys so a loaded document can sit
						// beside the one it came from.
						remapObjectKeys(fileOps, null);
						double taskMinor = taskProgress;
						double taskPageResolution = (4D * taskPortion) / 5D;
						// At most 20 progress updates over the operations: 100 operations give one
						// update per 5, 7 operations give one per operation.
						int maxUpdates = Math.min(fileOps.length, 20);
						int opsPerUpdate = fileOps.length / maxUpdates;
						int nextUiUpdate = opsPerUpdate;
						double taskMinorStep = taskPageResolution / (double)maxUpdates;
						for(int j = 0; j < fileOps.length; j++)
						{
							// each page starts with a page creation operation
							if(fileOps[j].opcode != 50 || fileOps[j].payload == null || fileOps[j].payload.length <= 0 || fileOps[j].payload[0] != 15)
								continue;
							int pageStart = j;
							// Status 4 aborts everything, and 3 skips this page but still moves
							// past its operations.
							int opStatus = resolvePageNameConflict(fileOps, j, overwriteAll);
							if(opStatus == 4)
							{
								whiteboardPanel.getOverlay().removeTask(fileLoadProgress);
								return;
							}
							// A page runs to the next page creation or the end of the list; j is
							// set to its last index so the loop step lands on the next page.
							int pageEnds = fileOps.length;
							for(int k = pageStart + 1; k < fileOps.length; k++)
								if(fileOps[k].opcode == 50 && fileOps[k].payload != null && fileOps[k].payload.length > 0 && fileOps[k].payload[0] == 15)
								{
									pageEnds = k;
									break;
								}

							if(opStatus != 3)
							{
								// Applied and then sent as one reliable range per page; the page
								// objects are kept for choosing which page to activate.
								createActivateOps.addElement(new SortablePage((Page)operationApplier.applyOperation(fileOps[pageStart], false)));
								for(int k = pageStart + 1; k < pageEnds; k++)
								{
									operationApplier.applyOperation(fileOps[k], false);
									if(k >= nextUiUpdate)
									{
										nextUiUpdate += opsPerUpdate;
										fileLoadProgress.setProgress(taskProgress += taskMinorStep);
									}
								}

								operationLog.sendRangeReliable(fileOps, pageStart, pageEnds - pageStart, 1);
							}
							j = pageEnds - 1;
						}

						fileLoadProgress.setProgress(taskMinor + taskPageResolution);
					} else
					{
						for(int j = 0; j < fileOps.length; j++)
						{
							fileOps[j].payload = null;
							fileOps[j] = null;
						}

						fileOps = null;
						for(int j = 0; j < 10; j++)
							System.gc();

					}
				}
				catch(OutOfMemoryError ome)
				{
					System.err.println("Error opening Whiteboard document '" + files[i] + "'. <" + ome + ">");
				}
				catch(Exception e)
				{
					System.err.println("Error opening Whiteboard document '" + files[i] + "'. <" + e + ">");
					e.printStackTrace();
				}
				finally
				{
					if(in != null)
						try
						{
							in.close();
						}
						catch(IOException ioe) { }
				}
			}
			whiteboardPanel.getOverlay().removeTask(fileLoadProgress);
			// If no page was loaded, none is activated.
			SortablePage documentItems[] = (SortablePage[])createActivateOps.toArray(new SortablePage[createActivateOps.size()]);
			// The page of the first SortablePage in sorted order is activated.
			Arrays.sort(documentItems);
			if(documentItems != null && documentItems.length > 0)
			{
				Key activePageKey = documentItems[0].document.board;
				Operation activateOp = new Operation((byte)64, activePageKey, null, null, false);
				if(!AppSettings.dirty)
					activateOp.dirty = true;
				operationApplier.handleOperation(activateOp);
				if(AppSettings.dirty)
					operationLog.sendOperation(activateOp, 1);
				whiteboardPanel.setUndoEnabled(canUndoPage());
			}
		}
	}

	/**
	 * Writes every page to one file: BinaryHeader(1986356084, 2), then each page's operations from
	 * collectPackageOps. The first save, or Save As, asks for a file, and a path with no dot gets
	 * ".mwb". documentFile is kept for later Save calls until resetState.
	 */
	private void saveDocument(boolean prompt)
	{
		Page pages[] = documentModel.getRoots();
		if(pages.length == 0)
			return;
		if(documentFile == null)
			prompt = true;
		showWaitCursor();
		try
		{
			if(prompt)
			{
				String saveWbDocFilename = chooseSaveFile(saveWhiteboardDocHeader, WhiteboardFileFilter.getInstance());
				// Returning here still runs the finally block, so the wait cursor is reset on
				// cancel.
				if(saveWbDocFilename == null)
					return;
				if(saveWbDocFilename.indexOf('.') == -1)
					saveWbDocFilename = saveWbDocFilename + ".mwb";
				documentFile = new File(saveWbDocFilename);
			}
			String message = Messages.format(savingWhiteboardDocMessage, new Object[] {
				documentFile
			});
			whiteboardPanel.showStatus(message);
			DataOutputStream out = new DataOutputStream(new FileOutputStream(documentFile));
			try
			{
				(new BinaryHeader(1986356084, 2)).writeTo(out);
				for(int i = 0; i < pages.length; i++)
					writePageOps(out, pages[i]);
			}
			finally
			{
				out.close();
			}
			message = Messages.format(savedWhiteboardDocMessage, new Object[] {
				documentFile
			});
			whiteboardPanel.showStatus(message);
		}
		catch(Exception e)
		{
			String message = Messages.format(failedSaveDocumentLabel, new Object[] {
				documentFile
			});
			whiteboardPanel.showStatus(message);
			System.err.println("InputHandler: Error when saving Whiteboard file '" + documentFile + "' <" + e + ">");
		}
		finally
		{
			showDefaultCursor();
		}
	}

	/**
	 * The same format with one page; a chosen file is stored on the page, so each page has its own
	 * Save target.
	 */
	private void savePage(boolean prompt)
	{
		Page activePage = documentModel.getRoot();
		if( activePage == null )
			return;
		File targetFile = activePage.getFile();
		if(targetFile == null)
			prompt = true;
		showWaitCursor();
		try
		{
			if(prompt)
			{
				String saveWbDocFilename = chooseSaveFile(saveWhiteboardPageHeader, WhiteboardFileFilter.getInstance());
				if(saveWbDocFilename == null)
					return;
				if(saveWbDocFilename.indexOf('.') == -1)
					saveWbDocFilename = saveWbDocFilename + ".mwb";
				targetFile = new File(saveWbDocFilename);
				activePage.setFile(targetFile);
			}
			String message = Messages.format(savingWhiteboardPageMessage, new Object[] {
				targetFile
			});
			whiteboardPanel.showStatus(message);
			DataOutputStream out = new DataOutputStream(new FileOutputStream(targetFile));
			try
			{
				(new BinaryHeader(1986356084, 2)).writeTo(out);
				writePageOps(out, activePage);
			}
			finally
			{
				out.close();
			}
			message = Messages.format(savedWhiteboardPageMessage, new Object[] {
				targetFile
			});
			whiteboardPanel.showStatus(message);
		}
		catch(Exception e)
		{
			String message = Messages.format(failedSavePageLabel, new Object[] {
				targetFile
			});
			whiteboardPanel.showStatus(message);
			System.err.println("InputHandler: Error when saving Whiteboard file '" + targetFile + "' <" + e + ">");
		}
		finally
		{
			showDefaultCursor();
		}
	}

	/**
	 * A single selected ImagePage is saved as its raw bytes, with extension and filter from
	 * detectFormat (0 and 1 GIF, 2 JPEG, 3 PNG, other values no filter). Otherwise the selection,
	 * or with none every object outside the top layer of the active page, is rendered and written
	 * as JPEG.
	 */
	private void exportImage()
	{
		GraphObject objectsToSave[] = documentModel.getSelectedItems();
		if(objectsToSave.length == 1 && (objectsToSave[0] instanceof ImagePage))
		{
			byte imageData[] = ((ImagePage)objectsToSave[0]).getImageData();
			if(imageData != null)
			{
				showWaitCursor();
				String targetFilename = null;
				try
				{
					String typeExtra = "";
					String typeExt = "";
					ImageFileFilter filter = null;
					switch(ImagePage.detectFormat(imageData))
					{
					case 0:
						typeExtra = " (GIF 87a)";
						typeExt = ".gif";
						filter = ImageFileFilter.getGifFilter();
						break;

					case 1:
						typeExtra = " (GIF 89a)";
						typeExt = ".gif";
						filter = ImageFileFilter.getGifFilter();
						break;

					case 2:
						typeExtra = " (JPEG)";
						typeExt = ".jpg";
						filter = ImageFileFilter.getJpegFilter();
						break;

					case 3:
						typeExtra = " (PNG)";
						typeExt = ".png";
						filter = ImageFileFilter.getPngFilter();
						break;
					}
					String title = Messages.format(exportImageHeader, typeExtra);
					targetFilename = chooseSaveFile(title, filter);
					if(targetFilename != null)
					{
						// The extension is added only when the whole path has no dot.
						if(targetFilename.indexOf('.') == -1)
							targetFilename = targetFilename + typeExt;
						BufferedOutputStream out = new BufferedOutputStream(new FileOutputStream(targetFilename));
						out.write(imageData);
						out.close();
					}
				}
				catch(Exception e)
				{
					String message = Messages.format(failedSaveImageLabel, targetFilename);
					whiteboardPanel.showStatus(message);
					System.err.println("InputHandler: Error when saving image <" + e + ">");
				}
				finally
				{
					showDefaultCursor();
				}
			}
			return;
		}
		if(objectsToSave == null || objectsToSave.length <= 0)
		{
			Vector objectSet = new Vector();
			Page page = documentModel.getRoot();
			for(int i = 0; i < ((Group)page).members.size(); i++)
			{
				Layer layer = (Layer)((Group)page).members.elementAt(i);
				if(page.getTopLayer() == layer)
					continue;
				for(int j = 0; j < layer.members.size(); j++)
					objectSet.addElement(layer.members.elementAt(j));

			}

			objectsToSave = (GraphObject[])objectSet.toArray(new GraphObject[objectSet.size()]);
		}
		if(objectsToSave == null || objectsToSave.length <= 0)
		{
			System.err.println("Nothing to save...");
			return;
		}
		showWaitCursor();
		String targetFilename = null;
		try
		{
			String typeExtra = " (JPEG)";
			String typeExt = ".jpg";
			ImageFileFilter filter = ImageFileFilter.getJpegFilter();
			String title = Messages.format(exportImageHeader, typeExtra);
			targetFilename = chooseSaveFile(title, filter);
			if(targetFilename == null)
				return;
			if(targetFilename.indexOf('.') == -1)
				targetFilename = targetFilename + typeExt;
			BufferedImage bufferedImage = renderToImage(objectsToSave);
			JpegEncoder jpegEncoder = new JpegEncoder(1.0F);
			byte jpegImage[] = jpegEncoder.encode(bufferedImage);
			BufferedOutputStream out = new BufferedOutputStream(new FileOutputStream(targetFilename));
			try
			{
				out.write(jpegImage);
				out.flush();
			}
			finally
			{
				out.close();
			}
			bufferedImage.flush();
		}
		catch(Exception e)
		{
			String message = Messages.format(failedSaveImageLabel, targetFilename);
			whiteboardPanel.showStatus(message);
			System.err.println("InputHandler: Error when saving image <" + e + ">");
		}
		finally
		{
			showDefaultCursor();
		}
	}

	/**
	 * Renders each page's objects, except those in its top layer, to a JPEG named after the page
	 * title in a chosen directory (selection mode 1), which is created if missing. The first error
	 * stops the loop, and the status names the file being written.
	 */
	private void exportAllPages()
	{
		showWaitCursor();
		File targetFile = null;
		try
		{
			Page pages[] = documentModel.getRoots();
			if(pages == null || pages.length <= 0)
				return;
			String targetDirectory = chooseSaveFileInMode(exportPagesHeader, (FileFilter)null, 1);
			if(targetDirectory == null)
				return;
			File exportDirectory = new File(targetDirectory);
			if(!exportDirectory.isDirectory() && !exportDirectory.mkdirs())
			{
				String message = Messages.format(failedExportPagesMessage, String.valueOf(exportDirectory));
				JOptionPane.showOptionDialog(whiteboardPanel.getTopFrame(), message, failedExportPagesHeader, JOptionPane.DEFAULT_OPTION, JOptionPane.ERROR_MESSAGE, null, DialogButtons.OK_BUTTON_NAMES, DialogButtons.OK_BUTTON_NAMES[0]);
				return;
			}
			for(int i = 0; i < pages.length; i++)
			{
				// getName drops any path part of the title, so a title "a/b" gives "b.jpg" where /
				// is the separator.
				targetFile = new File(exportDirectory, new File(pages[i].getTitle() + ".jpg").getName());
				Vector allObjects = new Vector();
				for(int j = 0; j < ((Group)pages[i]).members.size(); j++)
				{
					Layer layer = (Layer)((Group)pages[i]).members.elementAt(j);
					if(pages[i].getTopLayer() == layer)
						continue;
					for(int k = 0; k < layer.members.size(); k++)
						allObjects.addElement(layer.members.elementAt(k));

				}

				GraphObject objectsToSave[] = new GraphObject[allObjects.size()];
				allObjects.toArray(objectsToSave);
				BufferedImage bufferedImage = renderToImage(objectsToSave);
				JpegEncoder jpegEncoder = new JpegEncoder(1.0F);
				byte jpegImage[] = jpegEncoder.encode(bufferedImage);
				BufferedOutputStream out = new BufferedOutputStream(new FileOutputStream(targetFile));
				try
				{
					out.write(jpegImage);
					out.flush();
				}
				finally
				{
					out.close();
				}
				bufferedImage.flush();
			}

		}
		catch(Exception e)
		{
			String message = Messages.format(failedSaveImageLabel, String.valueOf(targetFile));
			whiteboardPanel.showStatus(message);
			System.err.println("InputHandler: Error when saving image <" + e + ">");
		}
		finally
		{
			showDefaultCursor();
		}
	}

	/**
	 * Checks the page creation at ops[index] against existing titles and returns 2 (no clash, or a
	 * new name), 1 or 0 (existing page deleted), 3 (skip) or 4 (abort, for any other dialog
	 * result). With applyToAll[0] set, clashes delete without asking.
	 */
	private int resolvePageNameConflict(Operation ops[], int index, boolean applyToAll[])
		throws IOException
	{
		// page creation payload: type, name length, UTF-8 name
		byte nameBytes[] = new byte[ops[index].payload[1] & 0xff];
		System.arraycopy(ops[index].payload, 2, nameBytes, 0, nameBytes.length);
		String pageName;
		try
		{
			pageName = Utf8Util.fromUtf8(nameBytes);
		}
		catch(UTFDataFormatException e)
		{
			// Bytes that are not valid UTF-8 are decoded with the default charset instead.
			pageName = new String(nameBytes);
		}
		int opStatus = 2;
		Page existingPage = findPageByName(pageName);
		if(existingPage != null)
		{
			boolean waiting;
		    do
		    {
				waiting = true;
				if(applyToAll[0])
					opStatus = 1;
				else
				{
					PageConflictDialog dialog = new PageConflictDialog(whiteboardPanel.getTopFrame(), existingPage, true);
					opStatus = dialog.getType();
				}
				switch(opStatus)
				{
				// Choice 0 sets apply-to-all and falls through to the same deletion as choice 1.
				case 0:
					applyToAll[0] = true;

				case 1:
					Operation deleteOp = new Operation((byte)51, existingPage.board, null, null, false);
					operationApplier.handleOperation(deleteOp);
					operationLog.sendOperation(deleteOp, 1);
					break;

				// A cancelled rename sets waiting false, and continue shows the conflict dialog
				// again. A changed name replaces the payload with type 15, the byte length and the
				// UTF-8 name.
				case 2:
					String newPageName = promptPageName(pageName, null);
					if(newPageName == null)
					{
						waiting = false;
						continue;
					}
					if(!newPageName.equals(pageName))
					{
						byte utf8Bytes[] = Utf8Util.toUtf8Bytes(newPageName);
						byte newPayload[] = new byte[2 + utf8Bytes.length];
						newPayload[0] = 15;
						newPayload[1] = (byte)utf8Bytes.length;
						System.arraycopy(utf8Bytes, 0, newPayload, 2, utf8Bytes.length);
						ops[index].payload = newPayload;
					}
					break;

				case 3:
					return 3;

				default:
					return 4;
				}
			} while(!waiting);
		}
		return opStatus;
	}

	/**
	 * Turns each text file into a TextEditor object, either on a new page named after the file or
	 * at the drop point of the active page. Name clashes follow the same dialog choices as
	 * resolvePageNameConflict, with overwriteAll kept for this call. After all files the first new
	 * page is activated and the import undo entries are filed together.
	 */
	public void importTextFiles(File files[], boolean openAsPage)
	{
		boolean overwriteAll = false;
		if(files != null)
		{
			Vector undoOperations = new Vector();
			GraphObject newPage = null;
			for(int i = 0; i < files.length; i++)
				try
				{
					String pageName = files[i].getName();
					if(openAsPage)
					{
						int opStatus = 2;
						Page existingPage = findPageByName(pageName);
						if(existingPage != null)
						{
							boolean waiting;
						    do
						    {
								waiting = true;
								if(overwriteAll)
									opStatus = 1;
								else
								{
									PageConflictDialog dialog = new PageConflictDialog(whiteboardPanel.getTopFrame(), existingPage, true);
									opStatus = dialog.getType();
								}
								switch(opStatus)
								{
                                case 2:
									String newPageName = promptPageName(pageName, null);
									if(newPageName == null)
									{
										waiting = false;
										continue;
									}
									pageName = newPageName;
									break;

                                case 0:
									overwriteAll = true;

								case 1:
									Operation deleteOp = new Operation((byte)51, existingPage.board, null, null, false);
									operationApplier.handleOperation(deleteOp);
									operationLog.sendOperation(deleteOp, 1);
									break;

                                case 3:
									break;

                                default:
									return;
								}
							} while(!waiting);
						}
						if(opStatus == 3)
							continue;
					}
					TextEditor textEditor = (TextEditor)ObjectFactory.createObject(10);
					FileInputStream inStream = new FileInputStream(files[i]);
					// The whole file is read in one call sized by available(); Macintosh decodes
					// ISO-8859-1, other systems the default charset, and carriage returns are
					// removed.
					int available = inStream.available();
					byte content[] = new byte[available];
					inStream.read(content, 0, available);
					inStream.close();
					String text = null;
					if(OS.isMacintosh())
						text = new String(content, "ISO-8859-1");
					else
						text = new String(content);
					textEditor.loadText(stripCarriageReturns(text));
					if(!openAsPage)
					{
						Point toPoint = documentModel.getOrigin();
						Rectangle visibleArea = whiteboardPanel.getVisibleArea();
						scaleRectangle(visibleArea);
						if(!visibleArea.contains(toPoint))
							toPoint = new Point(visibleArea.x + 10, visibleArea.y + 10);
						// Imported texts are staggered: file i goes 10 * (i + 1) pixels right and
						// down from the drop point, so the first lands at +10, the second at +20.
						textEditor.translate(toPoint.x + 10 * (i + 1), toPoint.y + 10 * (i + 1));
					}
					ByteArrayOutputStream serializedText = new ByteArrayOutputStream();
					DataOutputStream out = new DataOutputStream(serializedText);
					try
					{
						textEditor.writeTo(out);
					}
					catch(Exception e)
					{
						System.err.println("Inputhandler.writeCreationData " + e);
					}
					textEditor.loadText((String)null);
					// After createPage the text is added to the model's active layer; an import
					// needs a usable page or the method stops.
					if(openAsPage)
					{
						Page page = createPage(pageName);
						if(newPage == null)
							newPage = page;
					} else
					if(!ensureActivePage())
						return;
					Key objectKey = new Key(AppSettings.localCnameHash, AppSettings.nextUserSequence(AppSettings.localCnameHash));
					Key layerKey = documentModel.getActiveLayer().board;
					Operation createOp = new Operation((byte)50, objectKey, layerKey, serializedText.toByteArray(), false);
					// Only imports file an undo entry; text on new pages does not.
					if(!openAsPage)
						undoOperations.addElement(new Operation((byte)51, objectKey, layerKey, null, false));
					operationApplier.handleOperation(createOp);
					operationLog.sendOperation(createOp, 1);
				}
				catch(Exception e)
				{
					System.err.println("Error opening text document '" + files[i] + "'. <" + e + ">");
					e.printStackTrace();
				}
			if(newPage != null)
			{
				Operation activateOp = new Operation((byte)64, newPage.board, null, null, false);
				if(!AppSettings.dirty)
					activateOp.dirty = true;
				operationApplier.handleOperation(activateOp);
				if(AppSettings.dirty)
					operationLog.sendOperation(activateOp, 1);
				whiteboardPanel.setUndoEnabled(canUndoPage());
			}
			if(!undoOperations.isEmpty())
			{
				Operation operationList[] = new Operation[undoOperations.size()];
				undoOperations.copyInto(operationList);
				notifySelection(operationList);
			}
		}
	}

	/**
	 * Imports images the way importTextFiles imports text. A file whose first bytes are not a
	 * supported format prompts: the first answer loads it anyway, the second skips it, any other
	 * stops at this file and keeps what was loaded.
	 */
	public void importImageFiles(File files[], boolean openAsPage)
	{
		boolean overwriteAll = false;
		if(files != null)
		{
			Vector undoOperations = new Vector();
			GraphObject newPage = null;
			for(int i = 0; i < files.length; i++)
				try
				{
					String pageName = files[i].getName();
					FileInputStream inStream = new FileInputStream(files[i]);
					// Only up to GIF89A_HEADER_LENGTH bytes, or fewer if the file is shorter, are
					// read for the format test.
					byte header[] = new byte[Math.min(inStream.available(), WhiteboardConstants.GIF89A_HEADER_LENGTH)];
					inStream.read(header, 0, header.length);
					inStream.close();
					if(!ImagePage.isSupported(header))
					{
						String message = Messages.format(tryWrongImageFormatMessage, files[i].getName());
						int answer = JOptionPane.showOptionDialog(whiteboardPanel.getTopFrame(), message, tryWrongImageFormatHeader, JOptionPane.YES_NO_CANCEL_OPTION, JOptionPane.WARNING_MESSAGE, null, DialogButtons.YES_NO_CANCEL_BUTTON_NAMES, DialogButtons.YES_NO_CANCEL_BUTTON_NAMES[0]);
						if(answer != 0)
						{
							if(answer == 1)
								continue;
							break;
						}
					}
					if(openAsPage)
					{
						int opStatus = 2;
						Page existingPage = findPageByName(pageName);
						if(existingPage != null)
						{
							boolean waiting;
						    do
						    {
								waiting = true;
								if(overwriteAll)
									opStatus = 1;
								else
								{
									PageConflictDialog dialog = new PageConflictDialog(whiteboardPanel.getTopFrame(), existingPage, true);
									opStatus = dialog.getType();
								}
								switch(opStatus)
								{
								case 2:
									String newPageName = promptPageName(pageName, null);
									if(newPageName == null)
									{
										waiting = false;
										continue;
									}
									pageName = newPageName;
									break;

								case 0:
									overwriteAll = true;

								case 1:
									Operation deleteOp = new Operation((byte)51, existingPage.board, null, null, false);
									operationApplier.handleOperation(deleteOp);
									operationLog.sendOperation(deleteOp, 1);
									break;
								case 3:
									break;
								default:
									return;
								}
							} while(!waiting);
						}
						if(opStatus == 3)
							continue;
					}
					BufferedInputStream fileInputStream = new BufferedInputStream(new FileInputStream(files[i]), 8192);
					byte imageData[] = new byte[fileInputStream.available()];
					fileInputStream.read(imageData);
					fileInputStream.close();
					if(openAsPage)
					{
						Page page = createPage(pageName);
						if(newPage == null)
							newPage = page;
						// On a new page the image goes to its bottom layer with index 1 and no
						// undo; imports are staggered by i + 1 and filed for undo.
						addImageObjects(imageData, 1, null, true, !openAsPage);
					} else
					{
						addImageObjects(imageData, i + 1, undoOperations, false, !openAsPage);
					}
				}
				catch(Exception e)
				{
					System.err.println("Error opening image '" + files[i] + "'. <" + e + ">");
				}
			if(newPage != null)
			{
				Operation activateOp = new Operation((byte)64, newPage.board, null, null, false);
				if(!AppSettings.dirty)
					activateOp.dirty = true;
				operationApplier.handleOperation(activateOp);
				if(AppSettings.dirty)
					operationLog.sendOperation(activateOp, 1);
				whiteboardPanel.setUndoEnabled(canUndoPage());
			}
			if(!undoOperations.isEmpty())
			{
				Operation operationList[] = new Operation[undoOperations.size()];
				undoOperations.copyInto(operationList);
				notifySelection(operationList);
			}
			return;
		}
	}

	/**
	 * Renders a document through DocumentConverter (argument 90) and puts each rendered page on
	 * its own new whiteboard page whatever openAsPage is; the flag only reaches addImageObjects. A
	 * null result shows a format error unless the user cancelled, and returns without loading
	 * later files.
	 */
	public void importWordFiles(File files[], boolean openAsPage)
	{
		boolean overwriteAll = false;
		if(files != null)
		{
			Vector undoOperations = new Vector();
			GraphObject newPage = null;
			for(int i = 0; i < files.length; i++)
			{
				DocumentConverter converter = null;
				try
				{
					converter = new DocumentConverter(nativeClipboard, files[i], whiteboardPanel.getTopFrame());
					byte newPages[][] = converter.renderImages(90);
					if(newPages == null)
					{
						converter.close();
						if(!converter.isCancelled())
						{
							String message = Messages.format(failedOpenFileBadFormatMessage, files[i].getName());
							JOptionPane.showOptionDialog(whiteboardPanel.getTopFrame(), message, failedOpenFileHeader, JOptionPane.DEFAULT_OPTION, JOptionPane.ERROR_MESSAGE, null, DialogButtons.OK_BUTTON_NAMES, DialogButtons.OK_BUTTON_NAMES[0]);
						}
						return;
					}
					int pageNumbers[] = converter.getPageNumbers();
					int pageCount = converter.getPageCount();
					// Numbering starts at the converter's first page number, or at 1 when none is
					// given or it is negative.
					int pageNumberOffset = pageNumbers != null && pageNumbers[0] >= 0 ? pageNumbers[0] : 1;
					int steps = newPages.length + 1;
					int step = 1;
					converter.reportProgress(3, step++, steps);
					// zero-padded page number template sized by the page count
					StringBuffer fullPageNumber = new StringBuffer(3);
					fullPageNumber.append('0');
					if(pageCount > 9)
					{
						fullPageNumber.append('0');
						if(pageCount > 99)
							fullPageNumber.append('0');
					}
					// The template has one digit for up to 9 pages, two up to 99, three beyond.
					// Each number overwrites the template's tail and the buffer is reused: with
					// 120 pages, 7 gives "007", 8 gives "008", and 10 replaces the last two
					// characters of "009" to give "010".
					for(int j = 0; j < newPages.length; j++)
					{
						converter.reportProgress(3, step++, steps);
						String pageNumber = String.valueOf(j + pageNumberOffset);
						fullPageNumber.replace(fullPageNumber.length() - pageNumber.length(), fullPageNumber.length(), pageNumber);
						Vector pageTitleParams = new Vector();
						pageTitleParams.add(files[i].getName());
						pageTitleParams.add(fullPageNumber.toString());
						String pageName = Messages.format(importedMSWordPageTitle, pageTitleParams);
						int opStatus = 2;
						Page existingPage = findPageByName(pageName);
						if(existingPage != null)
						{
							boolean waiting;
						    do
						    {
								waiting = true;
								if(overwriteAll)
									opStatus = 1;
								else
								{
									PageConflictDialog dialog = new PageConflictDialog(whiteboardPanel.getTopFrame(), existingPage, true);
									opStatus = dialog.getType();
								}
								switch(opStatus)
								{
								case 2:
									String newPageName = promptPageName(pageName, null);
									if(newPageName == null)
									{
										waiting = false;
										continue;
									}
									pageName = newPageName;
									break;

								case 0:
									overwriteAll = true;

								case 1:
									Operation deleteOp = new Operation((byte)51, existingPage.board, null, null, false);
									operationApplier.handleOperation(deleteOp);
									operationLog.sendOperation(deleteOp, 1);
									break;

                                case 3:
									break;

                                default:
									return;
								}
							} while(!waiting);
						}
						if(opStatus == 3)
							continue;
						Page page = createPage(pageName);
						if(newPage == null)
							newPage = page;
						// Each image goes to the bottom layer of the page just created, with no
						// undo entry.
						addImageObjects(newPages[j], 1, null, true, !openAsPage);
					}

				}
				catch(Exception e)
				{
					System.err.println("Error opening MS Word document '" + files[i] + "'. <" + e + ">");
					e.printStackTrace();
				}
				finally
				{
					if(converter != null)
						converter.close();
				}
			}

			if(newPage != null)
			{
				Operation activateOp = new Operation((byte)64, newPage.board, null, null, false);
				if(!AppSettings.dirty)
					activateOp.dirty = true;
				operationApplier.handleOperation(activateOp);
				if(AppSettings.dirty)
					operationLog.sendOperation(activateOp, 1);
				whiteboardPanel.setUndoEnabled(canUndoPage());
			}
			if(!undoOperations.isEmpty())
			{
				Operation operationList[] = new Operation[undoOperations.size()];
				undoOperations.copyInto(operationList);
				notifySelection(operationList);
			}
		}
	}

	/**
	 * The same flow as importWordFiles, rendering to the visible area's size less 10 in each
	 * direction and titling pages with importedPowerPointPageTitle.
	 */
	public void importPowerPointFiles(File files[], boolean openAsPage)
	{
		boolean overwriteAll = false;
		if(files != null)
		{
			Vector undoOperations = new Vector();
			GraphObject newPage = null;
			for(int i = 0; i < files.length; i++)
			{
				DocumentConverter converter = null;
				try
				{
					converter = new DocumentConverter(nativeClipboard, files[i], whiteboardPanel.getTopFrame());
					Dimension maxDimensions = whiteboardPanel.getVisibleArea().getSize();
					byte newPages[][] = converter.renderImages(maxDimensions.width - 10, maxDimensions.height - 10);
					if(newPages == null)
					{
						converter.close();
						if(!converter.isCancelled())
						{
							String message = Messages.format(failedOpenFileBadFormatMessage, files[i].getName());
							JOptionPane.showOptionDialog(whiteboardPanel.getTopFrame(), message, failedOpenFileHeader, JOptionPane.DEFAULT_OPTION, JOptionPane.ERROR_MESSAGE, null, DialogButtons.OK_BUTTON_NAMES, DialogButtons.OK_BUTTON_NAMES[0]);
						}
						return;
					}
					int pageNumbers[] = converter.getPageNumbers();
					int pageCount = converter.getPageCount();
					int pageNumberOffset = pageNumbers != null && pageNumbers[0] >= 0 ? pageNumbers[0] : 1;
					int steps = newPages.length + 1;
					int step = 1;
					converter.reportProgress(3, step++, steps);
					StringBuffer fullPageNumber = new StringBuffer(3);
					fullPageNumber.append('0');
					if(pageCount > 9)
					{
						fullPageNumber.append('0');
						if(pageCount > 99)
							fullPageNumber.append('0');
					}
					for(int j = 0; j < newPages.length; j++)
					{
						converter.reportProgress(3, step++, steps);
						String pageNumber = String.valueOf(j + pageNumberOffset);
						fullPageNumber.replace(fullPageNumber.length() - pageNumber.length(), fullPageNumber.length(), pageNumber);
						Vector pageTitleParams = new Vector();
						pageTitleParams.add(files[i].getName());
						pageTitleParams.add(fullPageNumber.toString());
						String pageName = Messages.format(importedPowerPointPageTitle, pageTitleParams);
						int opStatus = 2;
						Page existingPage = findPageByName(pageName);
						if(existingPage != null)
						{
							boolean waiting;
						    do
						    {
								waiting = true;
								if(overwriteAll)
									opStatus = 1;
								else
								{
									PageConflictDialog dialog = new PageConflictDialog(whiteboardPanel.getTopFrame(), existingPage, true);
									opStatus = dialog.getType();
								}
								// Case order does not matter here: choices map as in
								// importWordFiles, and any value other than 0 to 3 ends the
								// import.
								switch(opStatus)
								{
								default:
									return;

								case 2:
									String newPageName = promptPageName(pageName, null);
									if(newPageName == null)
									{
										waiting = false;
										continue;
									}
									pageName = newPageName;
									break;

								case 0:
									overwriteAll = true;

								case 1:
									Operation deleteOp = new Operation((byte)51, existingPage.board, null, null, false);
									operationApplier.handleOperation(deleteOp);
									operationLog.sendOperation(deleteOp, 1);
									break;

								case 3:
									break;
								}
							} while(!waiting);
						}
						if(opStatus == 3)
							continue;
						Page page = createPage(pageName);
						if(newPage == null)
							newPage = page;
						addImageObjects(newPages[j], 1, null, true, !openAsPage);
					}

				}
				catch(Exception e)
				{
					System.err.println("Error opening PowerPoint document '" + files[i] + "'. <" + e + ">");
					e.printStackTrace();
				}
				finally
				{
					if(converter != null)
						converter.close();
				}
			}

			if(newPage != null)
			{
				Operation activateOp = new Operation((byte)64, newPage.board, null, null, false);
				if(!AppSettings.dirty)
					activateOp.dirty = true;
				operationApplier.handleOperation(activateOp);
				if(AppSettings.dirty)
					operationLog.sendOperation(activateOp, 1);
				whiteboardPanel.setUndoEnabled(canUndoPage());
			}
			if(!undoOperations.isEmpty())
			{
				Operation operationList[] = new Operation[undoOperations.size()];
				undoOperations.copyInto(operationList);
				notifySelection(operationList);
			}
		}
	}

	/**
	 * The same flow as importWordFiles, with renderPdfImages(90) and the importedMSWordPageTitle
	 * pattern.
	 */
	public void importPdfFiles(File files[], boolean openAsPage)
	{
		boolean overwriteAll = false;
		if(files != null)
		{
			Vector undoOperations = new Vector();
			GraphObject newPage = null;
			for(int i = 0; i < files.length; i++)
			{
				DocumentConverter converter = null;
				try
				{
					converter = new DocumentConverter(nativeClipboard, files[i], whiteboardPanel.getTopFrame());
					byte newPages[][] = converter.renderPdfImages(90);
					if(newPages == null)
					{
						converter.close();
						if(!converter.isCancelled())
						{
							String message = Messages.format(failedOpenFileBadFormatMessage, files[i].getName());
							JOptionPane.showOptionDialog(whiteboardPanel.getTopFrame(), message, failedOpenFileHeader, JOptionPane.DEFAULT_OPTION, JOptionPane.ERROR_MESSAGE, null, DialogButtons.OK_BUTTON_NAMES, DialogButtons.OK_BUTTON_NAMES[0]);
						}
						return;
					}
					int pageNumbers[] = converter.getPageNumbers();
					int pageCount = converter.getPageCount();
					int pageNumberOffset = pageNumbers != null && pageNumbers[0] >= 0 ? pageNumbers[0] : 1;
					int steps = newPages.length + 1;
					int step = 1;
					converter.reportProgress(3, step++, steps);
					StringBuffer fullPageNumber = new StringBuffer(3);
					fullPageNumber.append('0');
					if(pageCount > 9)
					{
						fullPageNumber.append('0');
						if(pageCount > 99)
							fullPageNumber.append('0');
					}
					for(int j = 0; j < newPages.length; j++)
					{
						converter.reportProgress(3, step++, steps);
						String pageNumber = String.valueOf(j + pageNumberOffset);
						fullPageNumber.replace(fullPageNumber.length() - pageNumber.length(), fullPageNumber.length(), pageNumber);
						Vector pageTitleParams = new Vector();
						pageTitleParams.add(files[i].getName());
						pageTitleParams.add(fullPageNumber.toString());
						String pageName = Messages.format(importedMSWordPageTitle, pageTitleParams);
						int opStatus = 2;
						Page existingPage = findPageByName(pageName);
						if(existingPage != null)
						{
							boolean waiting;
						    do
						    {
								waiting = true;
								if(overwriteAll)
									opStatus = 1;
								else
								{
									PageConflictDialog dialog = new PageConflictDialog(whiteboardPanel.getTopFrame(), existingPage, true);
									opStatus = dialog.getType();
								}
								switch(opStatus)
								{
								case 2:
									String newPageName = promptPageName(pageName, null);
									if(newPageName == null)
									{
										waiting = false;
										continue;
									}
									pageName = newPageName;
									break;

								case 0:
									overwriteAll = true;

								case 1:
									Operation deleteOp = new Operation((byte)51, existingPage.board, null, null, false);
									operationApplier.handleOperation(deleteOp);
									operationLog.sendOperation(deleteOp, 1);
									break;
								case 3:
									break;
								default:
									return;
								}
							} while(!waiting);
						}
						if(opStatus == 3)
							continue;
						Page page = createPage(pageName);
						if(newPage == null)
							newPage = page;
						addImageObjects(newPages[j], 1, null, true, !openAsPage);
					}

				}
				catch(Exception e)
				{
					System.err.println("Error opening PDF document '" + files[i] + "'. <" + e + ">");
					e.printStackTrace();
				}
				finally
				{
					if(converter != null)
						converter.close();
				}
			}

			if(newPage != null)
			{
				Operation activateOp = new Operation((byte)64, newPage.board, null, null, false);
				if(!AppSettings.dirty)
					activateOp.dirty = true;
				operationApplier.handleOperation(activateOp);
				if(AppSettings.dirty)
					operationLog.sendOperation(activateOp, 1);
				whiteboardPanel.setUndoEnabled(canUndoPage());
			}
			if(!undoOperations.isEmpty())
			{
				Operation operationList[] = new Operation[undoOperations.size()];
				undoOperations.copyInto(operationList);
				notifySelection(operationList);
			}
		}
	}

	/**
	 * With multi-selection the chooser's own list is returned; otherwise getChosenFile's single
	 * file, or null.
	 */
	private File[] getChosenFiles(JFileChooser fileChooser)
	{
		if(fileChooser.isMultiSelectionEnabled())
			return fileChooser.getSelectedFiles();
		File selectedFile = getChosenFile(fileChooser);
		if(selectedFile == null)
			return null;
		else
			return (new File[] {
				selectedFile
			});
	}

	/**
	 * A selection that is not a regular file is reported in a dialog and yields null.
	 */
	private File getChosenFile(JFileChooser fileChooser)
	{
		File selectedFile = fileChooser.getSelectedFile();
		if(selectedFile == null)
			return null;
		if(selectedFile.isFile())
			return selectedFile;
		String message = Messages.format(fileNotFoundMessage, selectedFile.getName());
		JOptionPane.showOptionDialog(whiteboardPanel.getTopFrame(), message, fileNotFoundHeader, JOptionPane.DEFAULT_OPTION, JOptionPane.ERROR_MESSAGE, null, DialogButtons.OK_BUTTON_NAMES, DialogButtons.OK_BUTTON_NAMES[0]);
		return null;
	}

	/**
	 * Depth-first search of a component tree for the first JList whose selection holds File
	 * values; returns them in selection order, or null if no list has any.
	 */
	private static File[] findFilesInComponent(Component component)
	{
		if(component instanceof JList)
		{
			JList fileList = (JList)component;
			Vector selectedFiles = new Vector();
			Object selectedFileObjects[] = fileList.getSelectedValues();
			for(int i = 0; i < selectedFileObjects.length; i++)
				if(selectedFileObjects[i] instanceof File)
					selectedFiles.addElement(selectedFileObjects[i]);

			if(!selectedFiles.isEmpty())
			{
				File result[] = new File[selectedFiles.size()];
				selectedFiles.copyInto(result);
				return result;
			}
		} else
		if(component instanceof Container)
		{
			Component components[] = ((Container)component).getComponents();
			for(int i = 0; i < components.length; i++)
			{
				File result[] = findFilesInComponent(components[i]);
				if(result != null)
					return result;
			}

		}
		return null;
	}

	/**
	 * Asks for files to open. When JavaVersion.isJava14() and OS.isBrushedMetal() both hold, an
	 * AWT FileDialog in load mode is used, which returns one file whatever multipleChoice says;
	 * otherwise a JFileChooser for files only. lastDirectory is shared with the save dialogs so
	 * each opens where the last ended. An error result throws RuntimeException; cancel gives null.
	 */
	private File[] chooseOpenFiles(String title, FileFilter filter, boolean multipleChoice)
	{
		if(JavaVersion.isJava14() && OS.isBrushedMetal())
		{
			FileDialog fileDialog = new FileDialog(whiteboardPanel.getTopFrame(), title, 0);
			if(lastDirectory != null)
				fileDialog.setDirectory(lastDirectory.getPath());
			if(filter instanceof FilenameFilter)
				fileDialog.setFilenameFilter((FilenameFilter)filter);
			fileDialog.show();
			String filename = fileDialog.getFile();
			if(filename == null)
			{
				return null;
			} else
			{
				lastDirectory = new File(fileDialog.getDirectory());
				File openGraphFiles[] = {
					new File(lastDirectory, filename)
				};
				return openGraphFiles;
			}
		}
		JFileChooser fileChooser = new JFileChooser();
		fileChooser.setDialogType(JFileChooser.OPEN_DIALOG);
		if(lastDirectory != null)
			fileChooser.setCurrentDirectory(lastDirectory);
		fileChooser.setDialogTitle(title);
		fileChooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
		fileChooser.setMultiSelectionEnabled(multipleChoice);
		fileChooser.setFileFilter(filter);
		int dialogResponse = fileChooser.showOpenDialog(whiteboardPanel.getTopFrame());
		if(dialogResponse == JFileChooser.APPROVE_OPTION)
		{
			lastDirectory = fileChooser.getCurrentDirectory();
			return getChosenFiles(fileChooser);
		}
		if(dialogResponse == JFileChooser.ERROR_OPTION)
			throw new RuntimeException(String.valueOf(fileChooser.getSelectedFile()));
		else
			return null;
	}

	private String chooseSaveFile(String title, FileFilter filter)
	{
		return chooseSaveFileInMode(title, filter, 0);
	}

	/**
	 * Returns the chosen path built from lastDirectory and the chosen name. mode is the
	 * JFileChooser selection mode (0 files, 1 directories); the FileDialog branch, chosen on the
	 * same condition as in chooseOpenFiles, opens in save mode and ignores it. A null title
	 * becomes chooseFileHeader.
	 */
	private String chooseSaveFileInMode(String title, FileFilter filter, int mode)
	{
		String saveGraphName;
		if(title == null)
			title = chooseFileHeader;
		saveGraphName = null;
		if(JavaVersion.isJava14() && OS.isBrushedMetal())
		{
			FileDialog fileDialog = new FileDialog(whiteboardPanel.getTopFrame(), title, 1);
			if(lastDirectory != null)
				fileDialog.setDirectory(lastDirectory.getPath());
			if(filter instanceof FilenameFilter)
				fileDialog.setFilenameFilter((FilenameFilter)filter);
			fileDialog.show();
			saveGraphName = fileDialog.getFile();
			if(saveGraphName == null)
				return null;
			lastDirectory = new File(fileDialog.getDirectory());
		} else
		{
			JFileChooser dlg = new JFileChooser();
			dlg.setDialogType(JFileChooser.SAVE_DIALOG);
			if(lastDirectory != null)
				dlg.setCurrentDirectory(lastDirectory);
			dlg.setDialogTitle(title);
			dlg.setFileSelectionMode(mode);
			dlg.setMultiSelectionEnabled(false);
			if(filter != null)
				dlg.setFileFilter(filter);
			int n = dlg.showSaveDialog(whiteboardPanel.getTopFrame());
			if(n == JFileChooser.APPROVE_OPTION)
			{
				lastDirectory = dlg.getCurrentDirectory();
				// Only the name of the selection is kept and joined with the chooser's current
				// directory.
				saveGraphName = dlg.getSelectedFile().getName();
			} else
			if(n == JFileChooser.ERROR_OPTION)
				throw new RuntimeException(String.valueOf(dlg.getSelectedFile()));
			else
				return null;
		}
		return (new File(lastDirectory, saveGraphName)).getPath();
	}

	/**
	 * Decodes operations until available() reports nothing left or a read returns null, which is
	 * logged and ends the list. Progress, when a task is given, advances in up to 10 steps of
	 * taskResolution / 10. With 1000 bytes the interval is 100; after 350 bytes step 3 is shown,
	 * and the next report waits until more than 400 are read.
	 */
	private Operation[] readDocumentOps(DataInputStream in, ProgressTask fileLoadProgress, double taskProgress, double taskResolution)
		throws IOException
	{
		Vector fileOps = new Vector();
		Operation fileOp = null;
		int bytesRemaining = in.available();
		double taskPhase = taskProgress;
		int reportSource = bytesRemaining;
		int reportThreshold = 10;
		int reportInterval = reportSource / reportThreshold;
		int nextReport = reportInterval;
		double reportResolution = taskResolution / (double)reportThreshold;
		while(bytesRemaining > 0)
		{
			fileOp = OperationCodec.readOperation(in);
			if(fileOp == null)
			{
				System.err.println("InputHandler could not thaw, discarding dis");
				break;
			}
			fileOps.addElement(fileOp);
			bytesRemaining = in.available();
			if(fileLoadProgress != null && reportSource - bytesRemaining > nextReport)
			{
				int threshold = (reportSource - bytesRemaining) / reportInterval;
				fileLoadProgress.setProgress(taskPhase + reportResolution * (double)threshold);
				nextReport = reportInterval * (threshold + 1);
			}
		}

		Operation result[] = new Operation[fileOps.size()];
		fileOps.copyInto(result);
		return result;
	}

	/**
	 * Writes one page as the operation stream from collectPackageOps, the same kind of data
	 * copyObjects places on the native clipboard.
	 */
	private void writePageOps(DataOutputStream out, GraphObject page)
		throws IOException
	{
		Vector pagePackage = new Vector();
		operationLog.collectPackageOps(page, pagePackage);
		for(int i = 0; i < pagePackage.size(); i++)
			OperationCodec.writeOperation(out, (Operation)pagePackage.elementAt(i));

	}

	/**
	 * Gives every key in the operations a fresh local key, mapping each distinct old key once, so
	 * references between operations stay consistent. Keys are met in order, firstKey then
	 * secondKey of each operation: for A under P followed by B under P, A gets the first new key,
	 * P the second, B the third, and both parents use the second. A map passed in pins keys ahead
	 * of time.
	 */
	private void remapObjectKeys(Operation fileOps[], Hashtable groupObjectKeys)
	{
		if(groupObjectKeys == null)
			groupObjectKeys = new Hashtable();
		for(int i = 0; i < fileOps.length; i++)
		{
			if(fileOps[i].firstKey != null)
			{
				Key firstNewKey = (Key)groupObjectKeys.get(fileOps[i].firstKey);
				if(firstNewKey == null)
				{
					firstNewKey = new Key(AppSettings.localCnameHash, AppSettings.nextUserSequence(AppSettings.localCnameHash));
					groupObjectKeys.put(fileOps[i].firstKey, firstNewKey);
				}
				fileOps[i].firstKey = firstNewKey;
			}
			if(fileOps[i].secondKey != null)
			{
				Key secondNewKey = (Key)groupObjectKeys.get(fileOps[i].secondKey);
				if(secondNewKey == null)
				{
					secondNewKey = new Key(AppSettings.localCnameHash, AppSettings.nextUserSequence(AppSettings.localCnameHash));
					groupObjectKeys.put(fileOps[i].secondKey, secondNewKey);
				}
				fileOps[i].secondKey = secondNewKey;
			}
			// group payload lists the member keys, which need remapping too
			if(fileOps[i].opcode == 55)
				try
				{
					ByteArrayInputStream payloadObjectsForGroup = new ByteArrayInputStream(fileOps[i].payload);
					DataInputStream in = new DataInputStream(payloadObjectsForGroup);
					// Group payloads list member keys as a count then major, minor pairs; members
					// whose old key is not yet in the map are dropped and the count reduced, so
					// three members with one unknown are rewritten as two.
					int groupSize = in.readShort();
					Key groupObjects[] = new Key[groupSize];
					for(int j = 0; j < groupObjects.length; j++)
					{
						groupObjects[j] = new Key(in.readInt(), in.readInt());
						groupObjects[j] = (Key)groupObjectKeys.get(groupObjects[j]);
						if(groupObjects[j] == null)
							groupSize--;
					}

					ByteArrayOutputStream remappedGroupObjects = new ByteArrayOutputStream(2 + groupSize * 8);
					DataOutputStream out = new DataOutputStream(remappedGroupObjects);
					out.writeShort(groupSize);
					for(int j = 0; j < groupObjects.length; j++)
						if(groupObjects[j] != null)
						{
							out.writeInt(groupObjects[j].major);
							out.writeInt(groupObjects[j].minor);
						}

					fileOps[i].payload = remappedGroupObjects.toByteArray();
				}
				catch(IOException ioe)
				{
					System.err.println("InputHandler: Error when regenerating keys for a group in loaded document. <" + ioe + ">");
				}
			// Every op is stamped with AppSettings.localCnameHash as its sender, the same value
			// used as the major part of every new key.
			fileOps[i].sequence = AppSettings.localCnameHash;
		}

	}

	private void showWaitCursor()
	{
		whiteboardPanel.getTopFrame().setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
	}

	private void showDefaultCursor()
	{
		whiteboardPanel.getTopFrame().setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
	}

	/**
	 * Another owner took the system clipboard, so the internal copy is dropped and paste falls
	 * back to the new contents.
	 */
	public void lostOwnership(Clipboard clipboard, Transferable transferable)
	{
		AppSettings.entries = null;
	}

	/**
	 * Finishes before shutdown: in mode 10 an active TextEditor is deactivated and, if empty, its
	 * removal is sent without being handed to the OpHandler. The send comes before
	 * operationLog.shutdown, and the Ticker is stopped last.
	 */
	public void commitPendingEdits()
	{
		if(AppSettings.toolMode == 10)
		{
			GraphObject focusedObj = documentModel.getFocus();
			if(focusedObj != null && (focusedObj instanceof TextEditor))
			{
				focusedObj.setActive(false);
				if(((TextEditor)focusedObj).isEmpty())
				{
					Operation deleteOp = new Operation((byte)51, focusedObj.board, focusedObj.parent.board, null, false);
					operationLog.sendOperation(deleteOp, 1);
				}
			}
		}
		operationLog.shutdown();
		if(remoteSync != null)
			remoteSync.stop();
	}

	/**
	 * Clears the undo history, the sender-to-image map and the document file, so the next Save
	 * asks for a file.
	 */
	public void resetState()
	{
		if(undoManager != null)
			undoManager.clear();
		if(remoteObjectPages != null)
			remoteObjectPages.clear();
		documentFile = null;
	}

	/**
	 * Divides event coordinates by the zoom, truncating: at zoom 2, (300, 151) becomes (150, 75),
	 * and translatePoint receives the difference (-150, -76).
	 */
	private void adjustMouseEvent(MouseEvent event)
	{
		int oldX = event.getX();
		int oldY = event.getY();
		double zoom = whiteboardPanel.getZoom();
		event.translatePoint((int)((double)oldX / zoom) - oldX, (int)((double)oldY / zoom) - oldY);
	}

	/**
	 * The same conversion for a rectangle, in place: at zoom 2, (200, 100, 800, 600) becomes (100,
	 * 50, 400, 300).
	 */
	private void scaleRectangle(Rectangle r)
	{
		double zoom = whiteboardPanel.getZoom();
		r.x = (int)((double)r.x / zoom);
		r.y = (int)((double)r.y / zoom);
		r.width = (int)((double)r.width / zoom);
		r.height = (int)((double)r.height / zoom);
	}

	/**
	 * Renders objects onto a white image of type 1 (TYPE_INT_RGB) sized to their combined bounds.
	 * Selected objects are swapped in the caller's array for deselected clones, so the image shows
	 * no selection marks. Callers pass a non-empty array; an empty one leaves the bounds null.
	 */
	private BufferedImage renderToImage(GraphObject objects[])
	{
		Rectangle visibleArea = null;
		for(int i = 0; i < objects.length; i++)
		{
			if(objects[i].isSelected())
			{
				objects[i] = (GraphObject)objects[i].clone();
				objects[i].setSelected(false);
			}
			if(visibleArea == null)
				visibleArea = new Rectangle(objects[i].getBounds());
			else
				visibleArea.add(objects[i].getBounds());
		}

		BufferedImage bufferedImage = new BufferedImage(visibleArea.width, visibleArea.height, 1);
		Graphics2D g2 = bufferedImage.createGraphics();
		g2.setColor(Color.white);
		g2.fillRect(0, 0, visibleArea.width, visibleArea.height);
		g2.translate(-visibleArea.x, -visibleArea.y);
		for(int i = 0; i < objects.length; i++)
			objects[i].paint(g2);

		g2.dispose();
		return bufferedImage;
	}

	/**
	 * Static entry the loader thread started by openOrImportDocument calls; it runs
	 * loadFilesByType on the given handler.
	 */
	public static void loadFilesAsync(InputHandler inputHandler, int documentType, File files[], boolean openAsPage)
	{
		inputHandler.loadFilesByType(documentType, files, openAsPage);
	}

	/**
	 * True unless the java.version property starts with "1.3"; it picks the printer class for
	 * File->Print and decides whether File->PageSetup does anything.
	 */
	public static boolean notJava13 = !System.getProperty("java.version").startsWith("1.3");
	/**
	 * These texts are read from the Messages bundle in the static block; a missing key makes
	 * getString throw MissingResourceException during class initialisation.
	 */
	private static final String renamePageWarningMessage;
	private static final String renamePageWarningHeader;
	private static final String renamePageHeader;
	private static final String nameExistsMessage;
	private static final String nameExistsHeader;
	private static final String clearPageWarningMessage;
	private static final String clearPageWarningHeader;
	private static final String deletePageWarningMessage;
	private static final String deletePageWarningHeader;
	private static final String failedLoadDocumentLabel;
	private static final String failedLoadImageLabel;
	private static final String savingWhiteboardDocMessage;
	private static final String savedWhiteboardDocMessage;
	private static final String saveWhiteboardDocHeader;
	private static final String failedSaveDocumentLabel;
	private static final String savingWhiteboardPageMessage;
	private static final String savedWhiteboardPageMessage;
	private static final String saveWhiteboardPageHeader;
	private static final String failedSavePageLabel;
	private static final String exportImageHeader;
	private static final String exportPagesHeader;
	private static final String failedSaveImageLabel;
	private static final String failedImportImageLabel;
	private static final String failedExportPagesMessage;
	private static final String failedExportPagesHeader;
	private static final String noVideoMessage;
	private static final String noVideoHeader;
	private static final String openDocsHeader;
	private static final String failedOpenFileBadFormatMessage;
	private static final String failedOpenFileNotFoundMessage;
	private static final String failedOpenFileHeader;
	private static final String tryWrongDocumentFormatMessage;
	private static final String tryWrongDocumentFormatHeader;
	private static final String openTextDocumentHeader;
	private static final String importTextDocumentHeader;
	private static final String openImageHeader;
	private static final String importImageHeader;
	private static final String openMSWordDocumentHeader;
	private static final String importMSWordDocumentHeader;
	private static final String openPowerPointDocumentHeader;
	private static final String importPowerPointDocumentHeader;
	private static final String openPDFDocumentHeader;
	private static final String importPDFDocumentHeader;
	private static final String tryWrongImageFormatMessage;
	private static final String tryWrongImageFormatHeader;
	private static final String fileNotFoundMessage;
	private static final String fileNotFoundHeader;
	private static final String chooseFileHeader;
	private static final String clearPageMessage;
	private static final String deletePageMessage;
	private static final String createPageHeader;
	private static final String createVncPageHeader;
	private static final String importedMSWordPageTitle;
	private static final String importedPowerPointPageTitle;
	private static final String leadingToPageText;
	private static final String openingDocumentPattern;
	private static final String vncDefaultPageTitle;
	private static final String defaultUntitledHeader;
	private static final String defaultUntitledPattern;
	/**
	 * Document type codes; openOrImportDocument and loadFilesByType use the same values as
	 * literals.
	 */
	private static final int TYPE_WHITEBOARD = 0;
	private static final int TYPE_TEXT = 1;
	private static final int TYPE_IMAGE = 2;
	private static final int TYPE_MSWORD = 3;
	private static final int TYPE_POWERPOINT = 4;
	private static final int TYPE_PDF = 5;
	/**
	 * Pages, layers, selection, focus and the press origin used as drop point.
	 */
	private ShapeTree documentModel;
	/**
	 * Outgoing channel: sendOperation, sendRangeReliable, sendBatch and collectPackageOps.
	 */
	private Whiteboard operationLog;
	/**
	 * Receives each operation built here through handleOperation or applyOperation, usually before
	 * it is sent.
	 */
	private OpHandler operationApplier;
	private WhiteboardFrame whiteboardPanel;
	/**
	 * Undo entries per page key; null until setUndoManager is called.
	 */
	private OpCache undoManager;
	/**
	 * Set and started in setWhiteboardFrame, stopped in commitPendingEdits; null before
	 * setWhiteboardFrame.
	 */
	private Ticker remoteSync;
	private VncManager vncSession = VncManager.getInstance();
	private Clipboard systemClipboard;
	/**
	 * Null when the native library is missing; every use checks first.
	 */
	private WhiteboardNative nativeClipboard;
	/**
	 * Set by sendNotification and read by sendBytes to choose layer and position.
	 */
	private boolean collaborativeMode;
	/**
	 * Colour and width in effect before mode 16, restored when leaving it.
	 */
	private Color savedColor;
	private byte savedLineWidth;
	private Hashtable remoteObjectPages;
	/**
	 * True from a plain press on an object until the next drag event.
	 */
	private boolean dragStarted;
	/**
	 * Last directory of any file dialog, shared by open and save.
	 */
	private File lastDirectory;
	/**
	 * Target of File->Save; null until the first save or after resetState.
	 */
	private File documentFile;

	static 
	{
		ResourceBundle bundle = Messages.getBundle();
		renamePageWarningMessage = bundle.getString("renamePageWarningMessage");
		renamePageWarningHeader = bundle.getString("renamePageWarningHeader");
		renamePageHeader = bundle.getString("renamePageHeader");
		nameExistsMessage = bundle.getString("nameExistsMessage");
		nameExistsHeader = bundle.getString("nameExistsHeader");
		clearPageWarningMessage = bundle.getString("clearPageWarningMessage");
		clearPageWarningHeader = bundle.getString("clearPageWarningHeader");
		deletePageWarningMessage = bundle.getString("deletePageWarningMessage");
		deletePageWarningHeader = bundle.getString("deletePageWarningHeader");
		failedLoadDocumentLabel = bundle.getString("failedLoadDocumentLabel");
		failedLoadImageLabel = bundle.getString("failedLoadImageLabel");
		savingWhiteboardDocMessage = bundle.getString("savingWhiteboardDocMessage");
		savedWhiteboardDocMessage = bundle.getString("savedWhiteboardDocMessage");
		saveWhiteboardDocHeader = bundle.getString("saveWhiteboardDocHeader");
		failedSaveDocumentLabel = bundle.getString("failedSaveDocumentLabel");
		savingWhiteboardPageMessage = bundle.getString("savingWhiteboardPageMessage");
		savedWhiteboardPageMessage = bundle.getString("savedWhiteboardPageMessage");
		saveWhiteboardPageHeader = bundle.getString("saveWhiteboardPageHeader");
		failedSavePageLabel = bundle.getString("failedSavePageLabel");
		exportImageHeader = bundle.getString("exportImageHeader");
		exportPagesHeader = bundle.getString("exportPagesHeader");
		failedSaveImageLabel = bundle.getString("failedSaveImageLabel");
		failedImportImageLabel = bundle.getString("failedImportImageLabel");
		failedExportPagesMessage = bundle.getString("failedExportPagesMessage");
		failedExportPagesHeader = bundle.getString("failedExportPagesHeader");
		noVideoMessage = bundle.getString("noVideoMessage");
		noVideoHeader = bundle.getString("noVideoHeader");
		openDocsHeader = bundle.getString("openDocsHeader");
		failedOpenFileBadFormatMessage = bundle.getString("failedOpenFileBadFormatMessage");
		failedOpenFileNotFoundMessage = bundle.getString("failedOpenFileNotFoundMessage");
		failedOpenFileHeader = bundle.getString("failedOpenFileHeader");
		tryWrongDocumentFormatMessage = bundle.getString("tryWrongDocumentFormatMessage");
		tryWrongDocumentFormatHeader = bundle.getString("tryWrongDocumentFormatHeader");
		openTextDocumentHeader = bundle.getString("openTextDocumentHeader");
		importTextDocumentHeader = bundle.getString("importTextDocumentHeader");
		openImageHeader = bundle.getString("openImageHeader");
		importImageHeader = bundle.getString("importImageHeader");
		openMSWordDocumentHeader = bundle.getString("openMSWordDocumentHeader");
		importMSWordDocumentHeader = bundle.getString("importMSWordDocumentHeader");
		openPowerPointDocumentHeader = bundle.getString("openPowerPointDocumentHeader");
		importPowerPointDocumentHeader = bundle.getString("importPowerPointDocumentHeader");
		openPDFDocumentHeader = bundle.getString("openPDFDocumentHeader");
		importPDFDocumentHeader = bundle.getString("importPDFDocumentHeader");
		tryWrongImageFormatMessage = bundle.getString("tryWrongImageFormatMessage");
		tryWrongImageFormatHeader = bundle.getString("tryWrongImageFormatHeader");
		fileNotFoundMessage = bundle.getString("fileNotFoundMessage");
		fileNotFoundHeader = bundle.getString("fileNotFoundHeader");
		chooseFileHeader = bundle.getString("chooseFileHeader");
		clearPageMessage = bundle.getString("clearPageMessage");
		deletePageMessage = bundle.getString("deletePageMessage");
		createPageHeader = bundle.getString("createPageHeader");
		createVncPageHeader = bundle.getString("createVncPageHeader");
		importedMSWordPageTitle = bundle.getString("importedMSWordPageTitle");
		importedPowerPointPageTitle = bundle.getString("importedPowerPointPageTitle");
		leadingToPageText = bundle.getString("leadingToPageText");
		openingDocumentPattern = bundle.getString("openingDocumentPattern");
		vncDefaultPageTitle = bundle.getString("vncDefaultPageTitle");
		defaultUntitledHeader = bundle.getString("defaultUntitledHeader");
		defaultUntitledPattern = bundle.getString("defaultUntitledPattern");
	}
}
