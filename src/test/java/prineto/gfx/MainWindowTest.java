package prineto.gfx;

import static org.junit.Assert.*;

import java.awt.Container;
import java.awt.Component;
import java.awt.Window;
import java.io.File;
import java.io.FileWriter;
import java.util.ResourceBundle;

import javax.swing.AbstractButton;
import javax.swing.JFrame;
import javax.swing.JMenuItem;
import javax.swing.JTabbedPane;
import javax.swing.MenuElement;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import prineto.app.basic.BasicFrame;
import prineto.client.ProClient;
import unnamed.Messages;
import unnamed.PreferenceStore;
import unnamed.PreferencesDialog;

/**
 * The client started from ProClient with saved settings: the main window in normal and expert
 * mode, its menus, the options dialog and the prompt for a second session.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MainWindowTest {

  static File home;
  static ResourceBundle strings;
  static com.sun.net.httpserver.HttpServer support;
  static java.util.Vector requests = new java.util.Vector();

  @BeforeClass
  public static void start() throws Exception {
    home = File.createTempFile("mainwindow", "");
    home.delete();
    new File(home, ".prineto").mkdirs();
    FileWriter w = new FileWriter(new File(home, ".prineto/prineto.properties"));
    support = com.sun.net.httpserver.HttpServer.create(new java.net.InetSocketAddress("127.0.0.1", 0), 0);
    support.createContext("/", new com.sun.net.httpserver.HttpHandler() {
      public void handle(com.sun.net.httpserver.HttpExchange e) throws java.io.IOException {
        requests.add(e.getRequestURI().getPath());
        e.sendResponseHeaders(200, 0);
        e.getResponseBody().write("<html><body>Support</body></html>".getBytes());
        e.close();
      }
    });
    support.start();
    w.write("prineto.user.name=Tester\nprineto.supporturl=http://127.0.0.1:" + support.getAddress().getPort() + "/support.html\n");
    w.close();
    File exe = new File(home, "newinstance.sh");
    w = new FileWriter(exe);
    w.write("#!/bin/sh\necho \"$@\" > " + home + "/newinstance.txt\n");
    w.close();
    exe.setExecutable(true);
    System.setProperty("user.home", home.getPath());
    System.setProperty("mstar.exe", exe.getPath());
    System.setProperty("mstar.audio.codec", "0");
    new Thread(new Runnable() {
      public void run() {
        ProClient.main(new String[0]);
      }
    }).start();
    strings = Messages.getBundle();
    waitFor(BasicFrame.class, "No session");
  }

  @Test
  public void a_normalModeShowsOnlyTheMainWindow() throws Exception {
    assertTrue(BasicFrame.getInstance().isShowing());
    Window[] windows = Window.getWindows();
    for (int i = 0; i < windows.length; i++) {
      assertTrue(windows[i].getClass().getName(), !windows[i].isShowing() || windows[i] instanceof BasicFrame);
    }
  }

  @Test
  public void b_optionsHaveEveryTabAndApplySaves() throws Exception {
    menu(BasicFrame.getInstance(), "Misc->Options");
    PreferencesDialog prefs = (PreferencesDialog) waitFor(PreferencesDialog.class, null);
    JTabbedPane tabs = (JTabbedPane) find(prefs, JTabbedPane.class, null);
    assertEquals(8, tabs.getTabCount());
    for (int i = 0; i < tabs.getTabCount(); i++) {
      assertNotNull(tabs.getTitleAt(i), tabs.getComponentAt(i));
    }
    setText(prefs, "Alice");
    click(prefs, strings.getString("applyButtonName"));
    Thread.sleep(500);
    assertEquals("Alice", PreferenceStore.getInstance().getValue("prineto.user.name"));
    setText(prefs, "Bob");
    click(prefs, strings.getString("cancelButtonName"));
    Thread.sleep(500);
    assertFalse(prefs.isShowing());
    assertEquals("Alice", PreferenceStore.getInstance().getValue("prineto.user.name"));
  }

  @Test
  public void c_callJoinsThePeerAndLeaveReturns() throws Exception {
    call("127.0.0.1");
    waitFor(BasicFrame.class, "127.0.0.1");
    menu(BasicFrame.getInstance(), "File->Leave");
    click(waitFor(javax.swing.JDialog.class, null), strings.getString("yesButtonName"));
    waitFor(BasicFrame.class, "No session");
  }

  @Test
  public void d_secondSessionAsksToLeaveOrStartANewInstance() throws Exception {
    call("127.0.0.1");
    waitFor(BasicFrame.class, "127.0.0.1");
    call("127.0.0.2");
    click(waitFor(javax.swing.JDialog.class, null), strings.getString("newButtonName"));
    for (int i = 0; i < 50 && !new File(home, "newinstance.txt").exists(); i++) {
      Thread.sleep(100);
    }
    assertTrue(new File(home, "newinstance.txt").exists());
    assertTrue(BasicFrame.getInstance().getTitle().indexOf("127.0.0.1") >= 0);
    call("127.0.0.2");
    click(waitFor(javax.swing.JDialog.class, null), strings.getString("leaveButtonName"));
    waitFor(BasicFrame.class, "127.0.0.2");
  }

  @Test
  public void e_expertModeOpensEachToolFromTheToolsMenu() throws Exception {
    menu(BasicFrame.getInstance(), "Misc->Options");
    PreferencesDialog prefs = (PreferencesDialog) waitFor(PreferencesDialog.class, null);
    click(prefs, strings.getString("expertModeName"));
    click(prefs, strings.getString("okButtonName"));
    Thread.sleep(2000);
    assertFalse(BasicFrame.getInstance().isShowing());
    String[] tools = { "viewerToolName", "whiteboardToolName", "chatToolName", "videoToolName", "participantsToolName" };
    JFrame from = (JFrame) waitFor(PrinetoMainFrame.class, null);
    for (int i = 0; i < tools.length; i++) {
      JMenuItem it = item(from.getJMenuBar(), strings.getString(tools[i]));
      if (it.isEnabled()) {
        doClick(it);
      }
    }
    Thread.sleep(1000);
    for (int i = 0; i < tools.length; i++) {
      assertNotNull(tools[i], waitFor(PrinetoMainFrame.class, strings.getString(tools[i])));
    }
  }

  @Test
  public void f_helpOpensTheSavedSupportPageAndTheCopyright() throws Exception {
    JFrame tool = (JFrame) waitFor(PrinetoMainFrame.class, strings.getString("whiteboardToolName"));
    menu(tool, "Misc->Support");
    for (int i = 0; i < 100 && requests.isEmpty(); i++) {
      Thread.sleep(100);
    }
    assertEquals("/support.html", requests.firstElement());
    menu(tool, "Misc->About");
    click(waitFor(javax.swing.JDialog.class, strings.getString("aboutDialogHeader")), strings.getString("copyrightButtonName"));
    click(waitFor(javax.swing.JDialog.class, "Copyright notice"), strings.getString("okButtonName"));
  }

  public static Window waitFor(Class type, String title) throws Exception {
    for (int n = 0; n < 600; n++) {
      Window[] windows = Window.getWindows();
      for (int i = 0; i < windows.length; i++) {
        String t = windows[i] instanceof java.awt.Frame ? ((java.awt.Frame) windows[i]).getTitle()
            : windows[i] instanceof java.awt.Dialog ? ((java.awt.Dialog) windows[i]).getTitle() : "";
        if (type.isInstance(windows[i]) && windows[i].isShowing() && (title == null || (t != null && t.indexOf(title) >= 0))) {
          Thread.sleep(300);
          return windows[i];
        }
      }
      Thread.sleep(100);
    }
    fail("no window " + type.getName() + " " + title);
    return null;
  }

  static Component find(Container c, Class type, String text) {
    Component[] all = c.getComponents();
    for (int i = 0; i < all.length; i++) {
      if (type.isInstance(all[i]) && all[i].isShowing()
          && (!(all[i] instanceof JTextComponent) || ((JTextComponent) all[i]).isEditable())
          && (text == null || text.equals(((AbstractButton) all[i]).getText()))) {
        return all[i];
      }
      if (all[i] instanceof Container) {
        Component k = find((Container) all[i], type, text);
        if (k != null) {
          return k;
        }
      }
    }
    return null;
  }

  static JMenuItem item(MenuElement m, String command) {
    MenuElement[] e = m.getSubElements();
    for (int i = 0; i < e.length; i++) {
      if (e[i] instanceof JMenuItem && command.equals(((JMenuItem) e[i]).getActionCommand())) {
        return (JMenuItem) e[i];
      }
      JMenuItem k = item(e[i], command);
      if (k != null) {
        return k;
      }
    }
    return null;
  }

  public static void menu(JFrame frame, String command) throws Exception {
    JMenuItem it = item(frame.getJMenuBar(), command);
    assertNotNull(command, it);
    assertTrue(command, it.isEnabled());
    doClick(it);
  }

  public static void click(Container c, String text) throws Exception {
    AbstractButton b = (AbstractButton) find(c, AbstractButton.class, text);
    assertNotNull(text, b);
    doClick(b);
  }

  static void doClick(final AbstractButton b) throws Exception {
    SwingUtilities.invokeLater(new Runnable() {
      public void run() {
        b.doClick();
      }
    });
    Thread.sleep(500);
  }

  public static void setText(Container c, final String text) throws Exception {
    final JTextComponent field = (JTextComponent) find(c, JTextComponent.class, null);
    SwingUtilities.invokeAndWait(new Runnable() {
      public void run() {
        field.setText(text);
      }
    });
  }

  static void call(String host) throws Exception {
    menu(BasicFrame.getInstance(), "File->Call");
    Window dialog = waitFor(unnamed.OpenHostDialog.class, null);
    setText((Container) dialog, host);
    click((Container) dialog, strings.getString("okButtonName"));
  }
}
