package unnamed;

import java.awt.Component;
import java.awt.Container;
import java.awt.Point;
import java.awt.Robot;
import java.awt.Window;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.io.File;
import java.util.Vector;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

/**
 * A whiteboard built as the program builds it (WhiteboardLauncher.createWhiteboard), shown at the
 * top left of the display and driven with the mouse and the keyboard through java.awt.Robot.
 */
class WhiteboardFixture {

  final Robot robot = new Robot();
  final WhiteboardFrame frame = WhiteboardLauncher.createWhiteboard();
  final PageView view;
  final WhiteboardToolbar toolbar;

  WhiteboardFixture() throws Exception {
    SwingUtilities.invokeAndWait(new Runnable() {
      public void run() {
        frame.setBounds(0, 0, 620, 460);
        frame.setVisible(true);
      }
    });
    idle();
    view = (PageView) find(frame.getContentPane(), PageView.class);
    toolbar = (WhiteboardToolbar) find(frame.getContentPane(), WhiteboardToolbar.class);
  }

  void dispose() throws Exception {
    // the Ticker outlives the frame; a pointer of this whiteboard must not be resent by the next
    Ticker.getInstance().setSource(null);
    for (Window w : Window.getWindows()) {
      w.dispose();
    }
    idle();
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

  void idle() throws Exception {
    robot.waitForIdle();
    Thread.sleep(300);
  }

  void press(Component c, int x, int y, boolean ctrl) throws Exception {
    Point p = c.getLocationOnScreen();
    robot.mouseMove(p.x + x, p.y + y);
    if (ctrl) robot.keyPress(KeyEvent.VK_CONTROL);
    robot.mousePress(InputEvent.BUTTON1_DOWN_MASK);
    robot.mouseRelease(InputEvent.BUTTON1_DOWN_MASK);
    if (ctrl) robot.keyRelease(KeyEvent.VK_CONTROL);
    idle();
  }

  void click(Component c) throws Exception {
    press(c, c.getWidth() / 2, c.getHeight() / 2, false);
  }

  void drag(int x1, int y1, int x2, int y2) throws Exception {
    Point p = view.getLocationOnScreen();
    robot.mouseMove(p.x + x1, p.y + y1);
    robot.mousePress(InputEvent.BUTTON1_DOWN_MASK);
    for (int i = 1; i <= 8; i++) {
      robot.mouseMove(p.x + x1 + (x2 - x1) * i / 8, p.y + y1 + (y2 - y1) * i / 8);
      Thread.sleep(20);
    }
    robot.mouseRelease(InputEvent.BUTTON1_DOWN_MASK);
    idle();
  }

  void key(int code) throws Exception {
    robot.keyPress(code);
    robot.keyRelease(code);
    idle();
  }

  void type(String text) throws Exception {
    for (int i = 0; i < text.length(); i++) {
      char ch = text.charAt(i);
      int code = KeyEvent.getExtendedKeyCodeForChar(Character.toLowerCase(ch));
      if (Character.isUpperCase(ch)) robot.keyPress(KeyEvent.VK_SHIFT);
      robot.keyPress(code);
      robot.keyRelease(code);
      if (Character.isUpperCase(ch)) robot.keyRelease(KeyEvent.VK_SHIFT);
    }
    idle();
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
    JMenuBar bar = frame.getJMenuBar();
    for (int i = 0; i < bar.getMenuCount(); i++) {
      Vector path = bar.getMenu(i) == null ? null : path(bar.getMenu(i), command);
      if (path != null) return (JMenuItem) path.lastElement();
    }
    return null;
  }

  /** Opens the menus with the mouse and clicks the item of the command. */
  void menu(String command) throws Exception {
    JMenuBar bar = frame.getJMenuBar();
    for (int i = 0; i < bar.getMenuCount(); i++) {
      Vector path = bar.getMenu(i) == null ? null : path(bar.getMenu(i), command);
      if (path == null) continue;
      Component first = (Component) path.elementAt(0);
      for (int t = 0; t < 3 && !first.isShowing(); t++) {
        click(bar.getMenu(i));
        for (int w = 0; w < 10 && !first.isShowing(); w++) Thread.sleep(100);
      }
      for (int k = 0; k < path.size(); k++) {
        JMenuItem item = (JMenuItem) path.elementAt(k);
        Point p = item.getLocationOnScreen();
        robot.mouseMove(p.x + 10, p.y + item.getHeight() / 2);
        Thread.sleep(300);
        Component next = k == path.size() - 1 ? null : (Component) path.elementAt(k + 1);
        if (next == null || !next.isShowing()) {
          robot.mousePress(InputEvent.BUTTON1_DOWN_MASK);
          robot.mouseRelease(InputEvent.BUTTON1_DOWN_MASK);
        }
        for (int t = 0; next != null && !next.isShowing() && t < 20; t++) Thread.sleep(100);
      }
      idle();
      return;
    }
    throw new IllegalArgumentException(command);
  }

  JDialog dialog() throws Exception {
    for (int t = 0; t < 50; t++) {
      Window[] windows = Window.getWindows();
      for (int i = 0; i < windows.length; i++) {
        if (windows[i] instanceof JDialog && windows[i].isShowing()) return (JDialog) windows[i];
      }
      Thread.sleep(100);
    }
    throw new IllegalStateException("no dialog");
  }

  private static AbstractButton button(Container c, String text) {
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

  /** Types the text into the dialog on screen, if given, and clicks its button. */
  void answer(String text, String buttonText) throws Exception {
    JDialog d = dialog();
    idle();
    if (text != null) ((JTextField) find(d.getContentPane(), JTextField.class)).setText(text);
    AbstractButton button = button(d.getContentPane(), buttonText);
    if (button == null) throw new IllegalStateException("no " + buttonText + " in " + d.getTitle());
    click(button);
  }

  /** Picks the file in the file chooser on screen. */
  void choose(final File file) throws Exception {
    final JFileChooser chooser = (JFileChooser) find(dialog().getContentPane(), JFileChooser.class);
    SwingUtilities.invokeAndWait(new Runnable() {
      public void run() {
        if (chooser.isMultiSelectionEnabled()) chooser.setSelectedFiles(new File[] { file });
        else chooser.setSelectedFile(file);
        chooser.approveSelection();
      }
    });
    Thread.sleep(1500);
    idle();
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
