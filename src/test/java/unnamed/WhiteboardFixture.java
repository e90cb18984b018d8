package unnamed;

import java.awt.AWTEvent;
import java.awt.Component;
import java.awt.Container;
import java.awt.Point;
import java.awt.Robot;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.AWTEventListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.io.File;
import java.util.Vector;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.ToolTipManager;

/**
 * A whiteboard built as the program builds it (WhiteboardLauncher.createWhiteboard), shown at the
 * top left of the display and driven with the mouse and the keyboard through java.awt.Robot.
 * The screen's input reaches the event thread in the order it is made, so the fixture waits only
 * where it must: until the event thread has seen the mouse over what is to be clicked (the window
 * is on the screen and all earlier input is handled), and until the states the tests expect.
 */
class WhiteboardFixture {

  /** A state to wait for, read on the event thread. */
  interface Check {
    boolean holds() throws Exception;
  }

  static final long TIMEOUT = 30000;

  /** The component and screen point of the last mouse move the event thread handled. */
  private static Component moved;
  private static Point movedAt;

  static {
    Toolkit.getDefaultToolkit().addAWTEventListener(new AWTEventListener() {
      public void eventDispatched(AWTEvent e) {
        if (e.getID() == MouseEvent.MOUSE_MOVED || e.getID() == MouseEvent.MOUSE_ENTERED) {
          moved = (Component) e.getSource();
          movedAt = ((MouseEvent) e).getLocationOnScreen();
        }
      }
    }, AWTEvent.MOUSE_EVENT_MASK | AWTEvent.MOUSE_MOTION_EVENT_MASK);
  }

  static final Robot robot = robot();

  private static Robot robot() {
    try {
      return new Robot();
    } catch (java.awt.AWTException e) {
      throw new IllegalStateException(e);
    }
  }

  final WhiteboardFrame frame;
  /** The window that shows the whiteboard and holds its menus. */
  final JFrame window;
  final PageView view;
  final WhiteboardToolbar toolbar;

  WhiteboardFixture() throws Exception {
    this(WhiteboardLauncher.createWhiteboard(), null);
  }

  /**
   * The whiteboard of the frame, shown in the window given (the main window of the client in
   * normal mode), or else in its own frame at the top left of the display.
   */
  WhiteboardFixture(final WhiteboardFrame frame, JFrame shownIn) throws Exception {
    this.frame = frame;
    window = shownIn == null ? frame : shownIn;
    SwingUtilities.invokeAndWait(new Runnable() {
      public void run() {
        // a tooltip left over the page would take the clicks meant for it
        ToolTipManager.sharedInstance().setEnabled(false);
        if (window == frame) {
          frame.setBounds(0, 0, 620, 460);
          frame.setVisible(true);
        }
      }
    });
    view = (PageView) find(window.getContentPane(), PageView.class);
    toolbar = (WhiteboardToolbar) find(window.getContentPane(), WhiteboardToolbar.class);
    until("the whiteboard on the screen", new Check() {
      public boolean holds() {
        return view.isShowing() && view.getWidth() > 0;
      }
    });
    hover(toolbar, 2, 2);
  }

  void dispose() throws Exception {
    // the Ticker outlives the frame; a pointer of this whiteboard must not be resent by the next
    Ticker.getInstance().setSource(null);
    SwingUtilities.invokeAndWait(new Runnable() {
      public void run() {
        Window[] windows = Window.getWindows();
        for (int i = 0; i < windows.length; i++) windows[i].dispose();
      }
    });
  }

  /** Waits until the check holds on the event thread, for up to 30 seconds. */
  static void until(String what, final Check check) throws Exception {
    final boolean[] holds = new boolean[1];
    final Exception[] failure = new Exception[1];
    long end = System.currentTimeMillis() + TIMEOUT;
    while (true) {
      SwingUtilities.invokeAndWait(new Runnable() {
        public void run() {
          try {
            holds[0] = check.holds();
          } catch (Exception e) {
            holds[0] = false;
            failure[0] = e;
          }
        }
      });
      if (holds[0]) return;
      if (System.currentTimeMillis() > end) {
        throw (AssertionError) new AssertionError("timed out waiting for " + what).initCause(failure[0]);
      }
      Thread.sleep(20);
    }
  }

  /** Waits until the page holds objects of these types, in order, such as "6 4". */
  void types(final String expected) throws Exception {
    until("types " + expected + " (was " + types() + ")", new Check() {
      public boolean holds() {
        return expected.equals(types());
      }
    });
  }

  /** Waits until the page shown has this title. */
  void title(final String expected) throws Exception {
    until("page " + expected, new Check() {
      public boolean holds() {
        return page() != null && expected.equals(page().getTitle());
      }
    });
  }

  static Component find(Container c, Class type) {
    Component[] children = c.getComponents();
    for (int i = 0; i < children.length; i++) {
      if (type.isInstance(children[i])) return children[i];
      if (children[i] instanceof Container) {
        Component found = find((Container) children[i], type);
        if (found != null) return found;
      }
    }
    return null;
  }

  /**
   * Moves the mouse onto the component and waits until the event thread has seen it there; moves
   * again while the component is still being placed on the screen, or its window mapped.
   */
  static void hover(final Component c, final int x, final int y) throws Exception {
    final Point[] target = new Point[1];
    final int[] tries = new int[1];
    until("the mouse over " + c.getClass().getName(), new Check() {
      public boolean holds() {
        if (!c.isShowing()) return false;
        Point p = c.getLocationOnScreen();
        p.translate(x, y);
        if (!p.equals(target[0]) || ++tries[0] % 10 == 0) {
          target[0] = p;
          // a move is seen only when the pointer changes place
          robot.mouseMove(p.x + 1, p.y + 1);
          robot.mouseMove(p.x, p.y);
          return false;
        }
        return p.equals(movedAt) && moved != null && (SwingUtilities.isDescendingFrom(moved, c) || SwingUtilities.isDescendingFrom(c, moved));
      }
    });
  }

  static void press(Component c, int x, int y, boolean ctrl) throws Exception {
    hover(c, x, y);
    if (ctrl) robot.keyPress(KeyEvent.VK_CONTROL);
    robot.mousePress(InputEvent.BUTTON1_DOWN_MASK);
    robot.mouseRelease(InputEvent.BUTTON1_DOWN_MASK);
    if (ctrl) robot.keyRelease(KeyEvent.VK_CONTROL);
  }

  static void click(Component c) throws Exception {
    press(c, c.getWidth() / 2, c.getHeight() / 2, false);
  }

  void drag(int x1, int y1, int x2, int y2) throws Exception {
    hover(view, x1, y1);
    Point p = view.getLocationOnScreen();
    robot.mousePress(InputEvent.BUTTON1_DOWN_MASK);
    for (int i = 1; i <= 4; i++) {
      robot.mouseMove(p.x + x1 + (x2 - x1) * i / 4, p.y + y1 + (y2 - y1) * i / 4);
    }
    robot.mouseRelease(InputEvent.BUTTON1_DOWN_MASK);
  }

  /**
   * Draws with the tool of this mode by mouse events sent to the page, without the pointer: how a
   * peer client off the screen draws.
   */
  void drawByEvents(String mode, int x1, int y1, int x2, int y2) throws Exception {
    final String command = "ModeChanged" + mode;
    SwingUtilities.invokeAndWait(new Runnable() {
      public void run() {
        for (int i = 0; i < toolbar.toolbarButtons.length; i++) {
          if (command.equals(toolbar.toolbarButtons[i].getActionCommand())) toolbar.toolbarButtons[i].doClick();
        }
      }
    });
    mouse(MouseEvent.MOUSE_PRESSED, x1, y1);
    mouse(MouseEvent.MOUSE_DRAGGED, (x1 + x2) / 2, (y1 + y2) / 2);
    mouse(MouseEvent.MOUSE_DRAGGED, x2, y2);
    mouse(MouseEvent.MOUSE_RELEASED, x2, y2);
  }

  private void mouse(final int id, final int x, final int y) throws Exception {
    SwingUtilities.invokeAndWait(new Runnable() {
      public void run() {
        view.dispatchEvent(new MouseEvent(view, id, System.currentTimeMillis(),
            InputEvent.BUTTON1_MASK | InputEvent.BUTTON1_DOWN_MASK, x, y, 1, false, MouseEvent.BUTTON1));
      }
    });
  }

  /** Waits until a window of the screen has the keyboard, which X gives it a moment after a click. */
  static void focused() throws Exception {
    until("the keyboard focus", new Check() {
      public boolean holds() {
        Component owner = java.awt.KeyboardFocusManager.getCurrentKeyboardFocusManager().getFocusOwner();
        return owner != null && owner.isShowing();
      }
    });
  }

  void key(int code) throws Exception {
    focused();
    robot.keyPress(code);
    robot.keyRelease(code);
  }

  void type(String text) throws Exception {
    focused();
    for (int i = 0; i < text.length(); i++) {
      char ch = text.charAt(i);
      int code = KeyEvent.getExtendedKeyCodeForChar(Character.toLowerCase(ch));
      if (Character.isUpperCase(ch)) robot.keyPress(KeyEvent.VK_SHIFT);
      robot.keyPress(code);
      robot.keyRelease(code);
      if (Character.isUpperCase(ch)) robot.keyRelease(KeyEvent.VK_SHIFT);
    }
  }

  /** Clicks the toolbar button of a command, such as "ModeChanged6" for the rectangle. */
  void tool(String command) throws Exception {
    for (int i = 0; i < toolbar.toolbarButtons.length; i++) {
      if (command.equals(toolbar.toolbarButtons[i].getActionCommand())) {
        click(toolbar.toolbarButtons[i]);
        return;
      }
    }
    throw new IllegalArgumentException(command);
  }

  private static Vector path(JMenu menu, String command) {
    for (int i = 0; i < menu.getItemCount(); i++) {
      JMenuItem item = menu.getItem(i);
      if (item == null) continue;
      Vector found = null;
      if (item instanceof JMenu) found = path((JMenu) item, command);
      else if (command.equals(item.getActionCommand())) found = new Vector();
      if (found != null) {
        found.insertElementAt(item, 0);
        return found;
      }
    }
    return null;
  }

  JMenuItem item(String command) {
    JMenuBar bar = window.getJMenuBar();
    for (int i = 0; i < bar.getMenuCount(); i++) {
      Vector path = bar.getMenu(i) == null ? null : path(bar.getMenu(i), command);
      if (path != null) return (JMenuItem) path.lastElement();
    }
    return null;
  }

  /**
   * Opens the menus with the mouse and clicks the item of the command; returns when the menu is
   * closed and the command has run, or has opened its dialog.
   */
  void menu(String command) throws Exception {
    JMenuBar bar = window.getJMenuBar();
    for (int i = 0; i < bar.getMenuCount(); i++) {
      Vector path = bar.getMenu(i) == null ? null : path(bar.getMenu(i), command);
      if (path == null) continue;
      path.insertElementAt(bar.getMenu(i), 0);
      for (int k = 0; k < path.size(); k++) {
        final JMenuItem item = (JMenuItem) path.elementAt(k);
        hover(item, 10, item.getHeight() / 2);
        if (k == 0 || k == path.size() - 1) {
          robot.mousePress(InputEvent.BUTTON1_DOWN_MASK);
          robot.mouseRelease(InputEvent.BUTTON1_DOWN_MASK);
        }
      }
      final Component last = (Component) path.lastElement();
      until("the menu closed", new Check() {
        public boolean holds() {
          return !last.isShowing();
        }
      });
      return;
    }
    throw new IllegalArgumentException(command);
  }

  /** Waits for a dialog on the screen that holds a button with the text (any for null). */
  JDialog dialog(String buttonText) throws Exception {
    return dialog(null, buttonText);
  }

  /** Waits for a dialog on the screen that holds a component of the type and a button with the text. */
  static JDialog dialog(final Class type, final String buttonText) throws Exception {
    final JDialog[] found = new JDialog[1];
    until("a dialog with " + (type == null ? "" : type.getName()) + " " + buttonText, new Check() {
      public boolean holds() {
        Window[] windows = Window.getWindows();
        for (int i = 0; i < windows.length; i++) {
          if (windows[i] instanceof JDialog && windows[i].isShowing()
              && (type == null || find((JDialog) windows[i], type) != null)
              && (buttonText == null || button((JDialog) windows[i], buttonText) != null)) {
            found[0] = (JDialog) windows[i];
            return true;
          }
        }
        return false;
      }
    });
    return found[0];
  }

  static AbstractButton button(Container c, String text) {
    Component[] children = c.getComponents();
    for (int i = 0; i < children.length; i++) {
      if (children[i] instanceof AbstractButton && text.equals(((AbstractButton) children[i]).getText())) {
        return (AbstractButton) children[i];
      }
      if (children[i] instanceof Container) {
        AbstractButton found = button((Container) children[i], text);
        if (found != null) return found;
      }
    }
    return null;
  }

  /** Waits until the dialog has left the screen. */
  static void closed(final Window d) throws Exception {
    until("the dialog closed", new Check() {
      public boolean holds() {
        return !d.isShowing();
      }
    });
  }

  /**
   * Types the text into the dialog on screen, if given, and presses its button. The button is
   * pressed by its action: without a window manager the toolkit at times keeps a dialog that was
   * placed before it was shown at its first place, so a click by its bounds would miss it.
   */
  void answer(final String text, String buttonText) throws Exception {
    final JDialog d = dialog(buttonText);
    final AbstractButton button = button(d, buttonText);
    SwingUtilities.invokeLater(new Runnable() {
      public void run() {
        if (text != null) ((JTextField) find(d.getContentPane(), JTextField.class)).setText(text);
        button.doClick();
      }
    });
    closed(d);
  }

  /** Picks the file in the file chooser on screen. */
  void choose(final File file) throws Exception {
    final JDialog d = dialog(JFileChooser.class, null);
    final JFileChooser chooser = (JFileChooser) find(d.getContentPane(), JFileChooser.class);
    SwingUtilities.invokeLater(new Runnable() {
      public void run() {
        if (chooser.isMultiSelectionEnabled()) chooser.setSelectedFiles(new File[] { file });
        else chooser.setSelectedFile(file);
        chooser.approveSelection();
      }
    });
    closed(d);
  }

  Page page() {
    return view.getDocument();
  }

  GraphObject[] figures() {
    return page() == null ? new GraphObject[0] : page().getAllFigures();
  }

  /** The types of the objects on the page, in order, such as "6 4". */
  String types() {
    GraphObject[] f = figures();
    StringBuffer sb = new StringBuffer();
    for (int i = 0; i < f.length; i++) sb.append(i == 0 ? "" : " ").append(f[i].getType());
    return sb.toString();
  }
}
