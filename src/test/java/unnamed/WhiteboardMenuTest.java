package unnamed;

import static org.junit.Assert.*;

import java.awt.event.KeyEvent;
import java.util.Properties;

import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JList;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The Edit, Object and Document menus of the whiteboard, and the session's restrictions on them.
 */
public class WhiteboardMenuTest {

  private WhiteboardFixture wb;

  @Before
  public void open() throws Exception {
    wb = new WhiteboardFixture();
    wb.tool("ModeChanged6");
    wb.drag(50, 50, 150, 120);
    wb.tool("ModeChanged4");
    wb.drag(250, 50, 350, 120);
    wb.tool("ModeChanged0");
    wb.types("6 4");
  }

  @After
  public void close() throws Exception {
    wb.dispose();
  }

  @Test
  public void editsAndUndoes() throws Exception {
    wb.press(wb.view, 50, 80, false);
    wb.menu("Edit->Copy");
    wb.menu("Edit->Paste");
    wb.types("6 4 6");
    wb.menu("Edit->Cut");
    wb.types("4 6");
    wb.menu("Edit->Undo");
    wb.types("4 6 6");
    wb.press(wb.view, 300, 51, false);
    wb.menu("Edit->Delete");
    wb.types("6 6");
    wb.menu("Edit->Undo");
    wb.types("6 6 4");
    wb.press(wb.view, 300, 51, false);
    wb.key(KeyEvent.VK_DELETE);
    wb.types("6 6");
  }

  @Test
  public void groupsAndOrders() throws Exception {
    wb.menu("Object->SelectAll");
    wb.menu("Object->Group");
    wb.types("13");
    wb.menu("Object->Ungroup");
    WhiteboardFixture.until("two objects", new WhiteboardFixture.Check() {
      public boolean holds() {
        return wb.figures().length == 2;
      }
    });
    wb.press(wb.view, 500, 300, false);
    wb.press(wb.view, 50, 80, false);
    wb.menu("Object->ToFront");
    wb.types("4 6");
    wb.menu("Object->ToBack");
    wb.types("6 4");
  }

  private String pageNames() {
    PageSelector selector = (PageSelector) WhiteboardFixture.find(wb.toolbar, PageSelector.class);
    JComboBox combo = (JComboBox) WhiteboardFixture.find(selector, JComboBox.class);
    StringBuffer sb = new StringBuffer();
    for (int i = 0; i < combo.getItemCount(); i++) sb.append(i == 0 ? "" : " ").append(combo.getItemAt(i));
    return sb.toString();
  }

  private void pages(final String expected) throws Exception {
    WhiteboardFixture.until("pages " + expected, new WhiteboardFixture.Check() {
      public boolean holds() {
        return expected.equals(pageNames().trim());
      }
    });
  }

  @Test
  public void managesPages() throws Exception {
    wb.menu("Document->RenamePage");
    wb.answer("Alpha", "OK");
    wb.menu("Document->CreateNewPage");
    wb.answer("Beta", "OK");
    wb.menu("Document->CreateNewPage");
    wb.answer("Alpha", "OK");
    wb.answer(null, "Rename");
    wb.answer("Gamma", "OK");
    pages("Alpha Beta Gamma");
    wb.title("Gamma");
    wb.press(wb.view, 300, 300, false);
    wb.key(KeyEvent.VK_PAGE_UP);
    wb.key(KeyEvent.VK_PAGE_UP);
    wb.title("Alpha");
    wb.menu("Document->ClearPage");
    wb.answer(null, "Yes");
    wb.types("");
    wb.menu("Document->DeletePage");
    wb.answer(null, "Yes");
    pages("Beta Gamma");
    wb.menu("Document->DeletePages");
    final JDialog pick = wb.dialog("Delete");
    final JList list = (JList) WhiteboardFixture.find(pick.getContentPane(), JList.class);
    SwingUtilities.invokeAndWait(new Runnable() {
      public void run() {
        list.setSelectionInterval(0, 1);
      }
    });
    WhiteboardFixture.until("a thumbnail", new WhiteboardFixture.Check() {
      public boolean holds() {
        return ((RadarView) WhiteboardFixture.find(pick.getContentPane(), RadarView.class)).document != null;
      }
    });
    wb.answer(null, "Delete");
    pages("");
    SwingUtilities.invokeAndWait(new Runnable() {
      public void run() {
        wb.toolbar.zoomCombo.setSelectedIndex(3);
      }
    });
    assertEquals(2.0, wb.frame.getZoom(), 0.0);
  }

  private void restrict(final Properties restrictions, final int moderation) throws Exception {
    SwingUtilities.invokeAndWait(new Runnable() {
      public void run() {
        wb.frame.setAgentRestrictions(restrictions);
        wb.frame.applyModerations(moderation);
      }
    });
  }

  @Test
  public void obeysRestrictions() throws Exception {
    Properties restrictions = new Properties();
    restrictions.setProperty("restrict.wb.no-save", "");
    restrict(restrictions, 1);
    assertFalse(wb.item("File->Save").isEnabled());
    assertTrue(wb.item("File->OpenWBDocument").isEnabled());
    assertTrue(wb.item("Document->CreateNewPage").isEnabled());
    restrictions.setProperty("restrict.wb.no-edit", "");
    restrict(restrictions, 0);
    assertFalse(wb.item("File->OpenWBDocument").isEnabled());
    assertFalse(wb.item("Document->CreateNewPage").isEnabled());
    assertFalse(wb.toolbar.toolbarButtons[19].isEnabled());
    restrict(new Properties(), 1);
    assertTrue(wb.item("Document->CreateNewPage").isEnabled());
    restrict(new Properties(), 2);
    assertFalse(wb.item("File->OpenWBDocument").isEnabled());
  }
}
