package unnamed;

import static org.junit.Assert.*;

import java.awt.Component;
import java.awt.Dialog;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.image.BufferedImage;
import java.awt.print.PageFormat;
import java.awt.print.Printable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.util.Vector;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JScrollPane;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import ice.storm.Viewport;
import prineto.app.basic.BasicFrame;
import prineto.client.ClientUtils;
import prineto.gfx.PrinetoMainFrame;

/**
 * The web viewer as the program starts it: pages through its local proxy, the session directory,
 * history, local files, login, cookies, sessions joined from the viewer, slides from others,
 * printing, the viewer preferences and the cookie prompt and file. One viewer serves every test (a
 * JVM takes one URL handler factory); the last one closes it.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class WebViewerTest {

  private static ClientFrame browser;
  private static String web;
  private static final Vector proxied = new Vector();
  private static String proxyPort;
  private static int webPort;

  @BeforeClass
  public static void startViewer() throws Exception {
    File home = File.createTempFile("viewer", "");
    home.delete();
    new File(home, ".prineto").mkdirs();
    System.setProperty("user.home", home.getPath());
    java.net.DatagramSocket free = new java.net.DatagramSocket(0);
    webPort = free.getLocalPort() & ~1;
    free.close();
    HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 10);
    server.createContext("/", new HttpHandler() {
      public void handle(HttpExchange x) {
        try {
          String path = x.getRequestURI().getPath();
          String auth = x.getRequestHeaders().getFirst("Authorization");
          int code = 200;
          String body;
          if (path.equals("/auth") && !"Basic dXNlcjpwYXNz".equals(auth)) { // user:pass
            x.getResponseHeaders().add("WWW-Authenticate", "Basic realm=\"test\"");
            code = 401;
            body = "no";
          } else if (path.equals("/cookie") || path.equals("/refused")) {
            x.getResponseHeaders().add("Set-Cookie", (path.equals("/cookie") ? "sid=42" : "refused=1")
                + "; Max-Age=3600; Path=/");
            body = "<html><head><title>Cookie</title></head><body>set</body></html>";
          } else if (path.equals("/room.sdp")) {
            x.getResponseHeaders().add("Content-Type", "application/sdp");
            body = "v=0\r\no=alice 7000 1 IN IP4 127.0.0.1\r\ns=Web Room\r\nt=0 0\r\n"
                + "m=application " + (webPort + 2) + " SRRTP mstarcontrol\r\nc=IN IP4 127.0.0.1/0\r\n"
                + "m=application " + webPort + " SRRTP web\r\nc=IN IP4 127.0.0.1/0\r\n";
          } else {
            StringBuffer page = new StringBuffer("<html><head><title>Page " + path
                + "</title></head><body>cookie " + x.getRequestHeaders().get("Cookie"));
            for (int i = 0; path.equals("/long") && i < 300; i++) {
              page.append("<p>line ").append(i).append("</p>");
            }
            body = page.append("</body></html>").toString();
          }
          if (x.getResponseHeaders().getFirst("Content-Type") == null) {
            x.getResponseHeaders().add("Content-Type", "text/html");
          }
          byte[] b = body.getBytes("UTF-8");
          x.sendResponseHeaders(code, b.length);
          x.getResponseBody().write(b);
          x.close();
        } catch (Exception e) {
          e.printStackTrace();
        }
      }
    });
    server.start();
    web = "http://127.0.0.1:" + server.getAddress().getPort();

    // An HTTP proxy for the preferences test: it only records what it is asked for
    HttpServer proxy = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 10);
    proxy.createContext("/", new HttpHandler() {
      public void handle(HttpExchange x) {
        try {
          proxied.addElement(x.getRequestURI().toString());
          page(x, "Proxied", "via proxy");
        } catch (Exception e) {
          e.printStackTrace();
        }
      }
    });
    proxy.start();
    proxyPort = String.valueOf(proxy.getAddress().getPort());

    // As ProClient sets up the viewer
    SessionLauncher launcher = SessionLauncher.getInstance();
    launcher.setRejoinHandler(new RejoinListener() {
      public boolean handleRejoin(SessionDescription sdp) {
        return false;
      }
      public void joinedSession(int id) {
      }
    });
    PrinetoMainFrame.addPrefTab(UiStrings2.generalPrefTitle);
    PrinetoMainFrame.addPrefTab(UiStrings2.viewerPrefTitle);
    PrinetoMainFrame.addSecurityPanel();
    new BasicFrame(UiStrings2.videoToolName, UiStrings2.chatToolName, UiStrings2.whiteboardToolName,
        UiStrings2.participantsToolName, UiStrings2.viewerToolName);
    browser = ClientFrame.create(true);
    PrinetoMainFrame.addFrame(browser, ClientFrame.toolImage, UiStrings2.viewerToolName,
        KeyStroke.getKeyStroke(NetUtil.controlToMeta(UiStrings2.viewerToolAccelerator)),
        UiStrings2.viewerToolMnemonic);
    launcher.registerAgent(RtpConstants.MEDIA_WEB, browser);
    waitFor("http://sessiondirectory/");
  }

  /** Answers with a small HTML page. */
  private static void page(HttpExchange x, String title, String body) throws java.io.IOException {
    byte[] b = ("<html><head><title>" + title + "</title></head><body>" + body + "</body></html>").getBytes();
    x.getResponseHeaders().add("Content-Type", "text/html");
    x.sendResponseHeaders(200, b.length);
    x.getResponseBody().write(b);
    x.close();
  }

  private static Object field(String name) throws Exception {
    Field f = BrowserWindow.class.getDeclaredField(name);
    f.setAccessible(true);
    return f.get(browser);
  }

  private static String text() throws Exception {
    Component c = ((Viewport) field("topViewport")).getPilotComponent();
    if (c instanceof JScrollPane) {
      c = ((JScrollPane) c).getViewport().getView();
    }
    return (c instanceof JTextComponent) ? ((JTextComponent) c).getText() : "";
  }

  /** Waits until the top frame shows url (and, when given, the page holds text). */
  private static void waitFor(String url, String... text) throws Exception {
    for (int i = 0; i < 150; i++) {
      if (browser.getUpdateUrl().equals(url) && (text.length == 0 || text().indexOf(text[0]) >= 0)) {
        Thread.sleep(200);
        return;
      }
      Thread.sleep(100);
    }
    fail("viewer shows " + browser.getUpdateUrl() + " instead of " + url);
  }

  private static void waitForText(String text) throws Exception {
    for (int i = 0; i < 150 && text().indexOf(text) < 0; i++) {
      Thread.sleep(100);
    }
    assertTrue(text(), text().indexOf(text) >= 0);
  }

  /** Types into the address field and presses Enter. */
  private static void type(String address) throws Exception {
    JComboBox combo = (JComboBox) field("addressCombo");
    combo.getEditor().setItem(address);
    ((ActionListener) browser).actionPerformed(
        new ActionEvent(combo.getEditor().getEditorComponent(), 0, address));
  }

  private static void command(String cmd) {
    ((ActionListener) browser).actionPerformed(new ActionEvent(browser, 0, cmd));
  }

  private static void answer(Class type) {
    answer(type, null);
  }

  /**
   * Once a dialog of this type shows, presses the button with this label, or its first button
   * (after setting a login).
   */
  private static void answer(final Class type, final Object label) {
    new Thread() {
      public void run() {
        for (int i = 0; i < 100; i++) {
          Window[] ws = Window.getWindows();
          for (int w = 0; w < ws.length; w++) {
            // not the progress window of a join that is still closing
            if (ws[w].isShowing() && ws[w] instanceof Dialog && type.isInstance(ws[w])
                && !holds(ws[w], javax.swing.JProgressBar.class)) {
              final Window d = ws[w];
              if (d instanceof LoginDialog) {
                ((LoginDialog) d).setUserName("user");
                ((LoginDialog) d).setPassword("pass");
              }
              SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                  button(d, label).doClick();
                }
              });
              return;
            }
          }
          try {
            Thread.sleep(100);
          } catch (InterruptedException e) {
          }
        }
      }
    }.start();
  }

  private static boolean holds(java.awt.Container c, Class type) {
    Component[] cs = c.getComponents();
    for (int i = 0; i < cs.length; i++) {
      if (type.isInstance(cs[i]) || cs[i] instanceof java.awt.Container && holds((java.awt.Container) cs[i], type)) {
        return true;
      }
    }
    return false;
  }

  private static AbstractButton button(java.awt.Container c, Object label) {
    Component[] cs = c.getComponents();
    for (int i = 0; i < cs.length; i++) {
      if (cs[i] instanceof AbstractButton
          && (label == null || label.equals(((AbstractButton) cs[i]).getText()))) {
        return (AbstractButton) cs[i];
      }
      if (cs[i] instanceof java.awt.Container) {
        AbstractButton b = button((java.awt.Container) cs[i], label);
        if (b != null) {
          return b;
        }
      }
    }
    return null;
  }

  @Test
  public void addressBarHistoryAndInfoPages() throws Exception {
    type(web.substring(7) + "/a"); // without the scheme, as typed
    waitFor(web + "/a", "cookie");
    browser.openUrl(web + "/b");
    waitFor(web + "/b");
    command("backaction");
    waitFor(web + "/a");
    command("fwdaction");
    waitFor(web + "/b");
    command("portallistaction");
    waitFor("http://sessiondirectory/");
    type("info:thread");
    waitForText("mWebserver");
  }

  @Test
  public void localFilesAndExternalViewer() throws Exception {
    File dir = File.createTempFile("viewer", "");
    dir.delete();
    dir.mkdir();
    File doc = new File(dir, "doc.pdf");
    OutputStream out = new FileOutputStream(doc);
    out.write("%PDF-1.4 test".getBytes());
    out.close();
    File shown = new File(dir, "shown");
    File viewer = new File(dir, "viewer.sh");
    out = new FileOutputStream(viewer);
    out.write(("#!/bin/sh\ncp \"$1\" " + shown.getPath() + "\n").getBytes());
    out.close();
    viewer.setExecutable(true);
    ViewerTable.setViewer("application/pdf", viewer.getPath());

    type(dir.getPath());
    waitForText("doc.pdf");
    assertTrue(browser.getUpdateUrl(), browser.getUpdateUrl().startsWith("http://mweb/"));
    type(doc.getPath());
    for (int i = 0; i < 100 && shown.length() == 0; i++) {
      Thread.sleep(100);
    }
    assertEquals(doc.length(), shown.length());
  }

  @Test
  public void loginCookiesAndCommandLineCookie() throws Exception {
    answer(LoginDialog.class);
    browser.openUrl(web + "/auth");
    waitFor(web + "/auth");
    assertTrue(text().indexOf("cookie") >= 0); // the page itself, not the 401 body

    browser.openUrl(web + "/cookie");
    waitFor(web + "/cookie");
    browser.openUrl(web + "/show");
    waitFor(web + "/show", "sid=42");

    // -u url -c cookie: the cookie is registered for the server and sent with the page
    String port = web.substring(web.lastIndexOf(':') + 1);
    WebSessionManager.getInstance().registerPortal("127.0.0.1", port, "portal=7", null);
    browser.openUrl(web + "/portal");
    waitFor(web + "/portal", "portal=7");
  }

  /** Opens the room's session description in the viewer; the viewer joins and welcomes. */
  private static SessionDescription joinRoom() throws Exception {
    browser.openUrl(web + "/room.sdp");
    SessionDescription joined = waitForSession("Web Room");
    waitFor("http://sessiondirectory/welcome/" + joined.getOriginAddress());
    return joined;
  }

  private static SessionDescription waitForSession(String name) throws Exception {
    SessionLauncher launcher = SessionLauncher.getInstance();
    for (int i = 0; i < 100 && (launcher.getSDP() == null || !name.equals(launcher.getSDP().sessionName)); i++) {
      Thread.sleep(100);
    }
    assertEquals(name, launcher.getSDP().sessionName);
    return launcher.getSDP();
  }

  @Test
  public void framesThatFrameEachOtherAreScannedOnce() {
    java.util.Hashtable pages = new java.util.Hashtable();
    pages.put("http://h/a.html", new Transfer("a <> b<frame name=b src=b.html>".getBytes(), "http://h/a.html", "text/html"));
    pages.put("http://h/b.html", new Transfer("<frame name=a src=a.html>".getBytes(), "http://h/b.html", "text/html"));
    HtmlResourceCrawler crawler = new HtmlResourceCrawler(pages);
    assertEquals(2, crawler.findReferencedUrls("http://h/a.html").length);
    assertEquals("http://h/b.html", crawler.findFrames("http://h/a.html")[1][0]);
  }

  @Test
  public void httpsThroughTheProxyAsksAboutTheCertificate() throws Exception {
    File store = File.createTempFile("tls", ".p12");
    store.delete();
    Process keytool = new ProcessBuilder(new String[] { System.getProperty("java.home") + "/bin/keytool",
        "-genkeypair", "-keystore", store.getPath(), "-storetype", "PKCS12", "-storepass", "secret",
        "-keypass", "secret", "-alias", "tls", "-dname", "CN=localhost", "-keyalg", "RSA",
        "-validity", "2" }).start();
    assertEquals(0, keytool.waitFor());
    java.security.KeyStore keys = java.security.KeyStore.getInstance("PKCS12");
    InputStream in = new java.io.FileInputStream(store);
    keys.load(in, "secret".toCharArray());
    in.close();
    javax.net.ssl.KeyManagerFactory kmf = javax.net.ssl.KeyManagerFactory.getInstance("SunX509");
    kmf.init(keys, "secret".toCharArray());
    javax.net.ssl.SSLContext tls = javax.net.ssl.SSLContext.getInstance("TLS");
    tls.init(kmf.getKeyManagers(), null, null);
    com.sun.net.httpserver.HttpsServer server =
        com.sun.net.httpserver.HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 10);
    server.setHttpsConfigurator(new com.sun.net.httpserver.HttpsConfigurator(tls));
    server.createContext("/", new HttpHandler() {
      public void handle(HttpExchange x) {
        try {
          page(x, "TLS", "over tls");
        } catch (Exception e) {
          e.printStackTrace();
        }
      }
    });
    server.start();
    String url = "https://127.0.0.1:" + server.getAddress().getPort() + "/secure";
    answer(javax.swing.JDialog.class); // the self-signed certificate: accept it
    browser.openUrl(url);
    waitFor(url, "over tls");
    server.stop(0);
  }

  @Test
  public void joinPageOfAnUnknownSession() throws Exception {
    assertTrue(PortalPages.instance.joiningPage("gone?selectmedia=true").indexOf("</HTML>") > 0);
  }

  @Test
  public void joinsFromSdxSdpAndDirectoryLink() throws Exception {
    portal.PortalServer portal = new portal.PortalServer(0, "v=0\r\no=room 7 1 IN IP4 127.0.0.1\r\n"
        + "s=Portal Room\r\nt=0 0\r\nm=application 0 SRRTP mstarcontrol\r\nc=IN IP4 127.0.0.1/0\r\n", 60000);
    portal.start();
    browser.openUrl("http://127.0.0.1:" + portal.getPort() + "/room.sdx?user=viewer");
    waitForSession("Portal Room");
    SessionDescription joined = joinRoom();
    portal.close();
    SessionLauncher.getInstance().joinNetless();
    waitForSession(ClientUtils.getNetlessSDP().sessionName);
    browser.openUrl("http://sessiondirectory/join/" + joined.getOriginAddress());
    waitForSession("Web Room");
  }

  @Test
  public void sendingSlidesShowsTheSlidesTitleInRed() throws Exception {
    SwingUtilities.invokeAndWait(new Runnable() {
      public void run() {
        browser.webPanel.setSendSlides(true);
      }
    });
    javax.swing.border.TitledBorder title = (javax.swing.border.TitledBorder) browser.webPanel.getBorder();
    assertEquals(java.awt.Color.red, title.getTitleColor());
    SwingUtilities.invokeAndWait(new Runnable() {
      public void run() {
        browser.webPanel.setSendSlides(false);
      }
    });
    assertFalse(java.awt.Color.red.equals(title.getTitleColor()));
  }

  @Test
  public void showsSlideSentByAnotherClient() throws Exception {
    String url = "http://127.0.0.1:1/slide.html"; // nothing serves it: it can only come as a slide
    byte[] page = ("HTTP/1.0 200 OK\r\nContent-Type: text/html\r\n\r\n"
        + "<html><head><title>Slide</title></head><body>shared slide</body></html>").getBytes();
    joinRoom();
    WebSessionManager web = WebSessionManager.getInstance();
    web.combine(new Transfer(page, url, "text/html"), "filedist");
    web.combine(new Message("peer/2/mWeb/1 */*/mWeb/* 5 display " + url), "display");
    waitFor(url, "shared slide");
    browser.openSessionDirectory(); // back to browsing the web itself
    waitFor("http://sessiondirectory/");
  }

  @Test
  public void printsThePage() throws Exception {
    browser.openUrl(web + "/long");
    waitFor(web + "/long", "line 299");
    PrintController printer = new PrintController(null, ((Viewport) field("topViewport")).getPilot());
    PageFormat format = new PageFormat();
    BufferedImage image = new BufferedImage((int) format.getWidth(), (int) format.getHeight(),
        BufferedImage.TYPE_INT_RGB);
    int pages = 0;
    while (printer.print(image.createGraphics(), format, pages) == Printable.PAGE_EXISTS) {
      pages++;
    }
    assertTrue("pages " + pages, pages > 1);
  }

  @Test
  public void appliesViewerPreferences() throws Exception {
    final BrowserSettingsPanel prefs = (BrowserSettingsPanel) PreferencesDialog.getInstance().getViewerPanel();
    SwingUtilities.invokeAndWait(new Runnable() {
      public void run() {
        prefs.fontSizeCombo.setSelectedItem("18");
        prefs.homePageField.setText(web + "/home");
        prefs.useProxyButton.setSelected(false);
        prefs.noProxyButton.setSelected(true);
        prefs.httpHostField.setText("127.0.0.1");
        prefs.httpPortField.setText(proxyPort);
        prefs.bypassLocalCheck.setSelected(false);
        assertTrue(prefs.getErrorMessage(), prefs.applyChanges());
      }
    });
    assertEquals("18", System.getProperty("ice.pilots.html4.baseFontSize"));
    command("homeaction");
    waitFor(web + "/home", "via proxy");
    assertTrue(proxied.toString(), proxied.contains(web + "/home"));
    SwingUtilities.invokeAndWait(new Runnable() {
      public void run() {
        prefs.httpHostField.setText("");
        prefs.httpPortField.setText("");
        prefs.applyChanges();
      }
    });
  }

  @Test
  public void bookmarksKeepNamesAndUrlsWithTheSeparator() throws Exception {
    assertEquals("[http://127.0.0.1/find?a%7Cb] [News]", savedAndLoaded("http://127.0.0.1/find?a|b", "News"));
    assertTrue(PortalPages.instance.bookmarksPage(null).indexOf("<A HREF=\"http://127.0.0.1/find?a%7Cb\">News</A>") > 0);
    assertEquals("[http://127.0.0.1/news] [News | Sport]", savedAndLoaded("http://127.0.0.1/news", "News | Sport"));
    assertTrue(PortalPages.instance.bookmarksPage(null).indexOf("<A HREF=\"http://127.0.0.1/news\">News | Sport</A>") > 0);
  }

  /** Saves one bookmark as the editor's Add and OK do, reloads it and gives its urls and names. */
  private static String savedAndLoaded(String url, String name) throws Exception {
    browser.appController.setPortalItems("");
    PortalEditorPanel editor = new PortalEditorPanel(null, browser.appController);
    editor.addPortal(url, name);
    Field dirty = PortalEditorPanel.class.getDeclaredField("dirty");
    dirty.setAccessible(true);
    dirty.setBoolean(editor, true);
    editor.savePortals();
    editor.loadPortals();
    Field urls = PortalEditorPanel.class.getDeclaredField("urlList");
    urls.setAccessible(true);
    Field names = PortalEditorPanel.class.getDeclaredField("listModel");
    names.setAccessible(true);
    return urls.get(editor) + " " + names.get(editor);
  }

  /** Runs last: with the prompt policy a refused cookie is not kept; closing saves the jar. */
  @Test
  public void z_cookiePromptAndTheCookieFile() throws Exception {
    final BrowserSettingsPanel prefs = (BrowserSettingsPanel) PreferencesDialog.getInstance().getViewerPanel();
    SwingUtilities.invokeAndWait(new Runnable() {
      public void run() {
        prefs.cookiePromptButton.doClick();
        prefs.applyChanges();
      }
    });
    answer(javax.swing.JDialog.class, UiStrings2.yesNoButtons[1]);
    browser.openUrl(web + "/refused");
    waitFor(web + "/refused");
    answer(javax.swing.JDialog.class, UiStrings2.yesNoButtons[0]);
    browser.openUrl(web + "/cookie");
    waitFor(web + "/cookie");
    browser.openUrl(web + "/show");
    waitFor(web + "/show", "sid=42");
    assertTrue(text(), text().indexOf("refused") < 0);
    SwingUtilities.invokeAndWait(new Runnable() {
      public void run() {
        browser.dispose();
      }
    });
    File jar = new File(NetUtil.getUserDir(), "cookies");
    assertTrue(new String(java.nio.file.Files.readAllBytes(jar.toPath()), "ISO-8859-1").indexOf("sid") >= 0);
  }
}
