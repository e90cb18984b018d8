package unnamed;

import static org.junit.Assert.*;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.KeyEvent;

import javax.swing.JComboBox;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The drawing tools of the whiteboard, used with the mouse on the real frame.
 */
public class WhiteboardDrawingTest {

  private WhiteboardFixture wb;

  @Before
  public void open() throws Exception {
    wb = new WhiteboardFixture();
  }

  @After
  public void close() throws Exception {
    wb.dispose();
  }

  @Test
  public void drawsWithEachTool() throws Exception {
    // freehand, line, arrow, ellipse, filled ellipse, rectangle, filled rectangle, markup pen
    int[] modes = { 1, 2, 3, 4, 5, 6, 8, 16 };
    for (int i = 0; i < modes.length; i++) {
      wb.tool("ModeChanged" + modes[i]);
      wb.drag(20 + 70 * i, 20, 80 + 70 * i, 90);
    }
    wb.tool("ModeChanged12");
    wb.press(wb.view, 300, 200, false);
    assertEquals("1 2 3 4 5 6 8 1 12", wb.types());
    GraphObject pen = wb.figures()[7];
    assertEquals(96, pen.fillColor.getAlpha());
    assertEquals(GraphObject.widthAt((byte) 6), pen.getLineWidth());
    assertTrue(((Element2) wb.figures()[8]).isVisible());
  }

  @Test
  public void selectsMovesAndResizes() throws Exception {
    wb.tool("ModeChanged6");
    wb.drag(50, 50, 150, 120);
    wb.tool("ModeChanged4");
    wb.drag(250, 50, 350, 120);
    GraphObject rect = wb.figures()[0];
    GraphObject ellipse = wb.figures()[1];
    wb.tool("ModeChanged0");
    wb.press(wb.view, 50, 80, false);
    assertTrue(rect.isSelected());
    wb.drag(50, 80, 80, 110);
    assertEquals(new Rectangle(80, 80, 100, 70), rect.getBounds2());
    wb.key(KeyEvent.VK_RIGHT);
    assertEquals(81, rect.getBounds2().x);
    wb.drag(181, 150, 201, 170);
    assertEquals(new Rectangle(81, 80, 120, 90), rect.getBounds2());
    wb.press(wb.view, 500, 300, false);
    assertFalse(rect.isSelected());
    wb.drag(20, 20, 400, 250);
    assertTrue(rect.isSelected() && ellipse.isSelected());
    wb.press(wb.view, 500, 300, false);
    wb.press(wb.view, 81, 120, false);
    wb.press(wb.view, 300, 51, true);
    assertTrue(rect.isSelected() && ellipse.isSelected());
    wb.press(wb.view, 300, 51, true);
    assertFalse(ellipse.isSelected());
  }

  @Test
  public void typesText() throws Exception {
    wb.tool("ModeChanged10");
    wb.press(wb.view, 100, 100, false);
    wb.type("Hi there");
    assertEquals("10", wb.types());
    assertEquals("Hi there", ((TextItem) wb.figures()[0]).getText());
    // the same click on a new page starts a new text
    wb.menu("Document->CreateNewPage");
    wb.answer("Second", "OK");
    wb.press(wb.view, 100, 100, false);
    wb.type("Again");
    assertEquals("Again", ((TextItem) wb.figures()[0]).getText());
  }

  private Component popup(Class type) {
    Window[] windows = Window.getWindows();
    for (int i = 0; i < windows.length; i++) {
      Component c = windows[i].isShowing() ? WhiteboardFixture.find(windows[i], type) : null;
      if (c != null) return c;
    }
    return null;
  }

  @Test
  public void setsColourWidthAndFont() throws Exception {
    wb.tool("ModeChanged6");
    wb.drag(50, 50, 150, 120);
    wb.tool("ModeChanged0");
    wb.press(wb.view, 50, 80, false);
    GraphObject rect = wb.figures()[0];
    wb.click(wb.toolbar.colorPicker);
    // the palette is three colours a column; column 2, row 1 is red
    wb.press(popup(ColorTable.class), 3 + 18 * 2 + 9, 3 + 18 + 9, false);
    assertEquals(Color.red, rect.fillColor);
    wb.click(wb.toolbar.lineWidthPicker);
    wb.press(popup(LineWidthSelector.class), 40, 2 + 20 * 4 + 10, false);
    assertEquals(9, rect.getLineWidth());
    wb.tool("ModeChanged10");
    wb.press(wb.view, 300, 200, false);
    wb.type("Font");
    SwingUtilities.invokeAndWait(new Runnable() {
      public void run() {
        wb.toolbar.fontSizeCombo.setSelectedItem("24");
      }
    });
    wb.idle();
    assertEquals(24, ((TextEditor) wb.figures()[1]).getFont().getSize());
    wb.click(wb.toolbar.fontSelector);
    final JComboBox families = (JComboBox) WhiteboardFixture.find((Container) popup(FontChooser.class), JComboBox.class);
    SwingUtilities.invokeAndWait(new Runnable() {
      public void run() {
        families.setSelectedItem("Serif");
      }
    });
    wb.idle();
    assertEquals("Serif 24", ((TextEditor) wb.figures()[1]).getFont().getFamily() + " " + ((TextEditor) wb.figures()[1]).getFont().getSize());
    wb.tool("ModeChanged17");
    wb.press(wb.view, 400, 300, false);
    assertEquals(Color.white, AppSettings.getColor());
    wb.press(wb.view, 50, 100, false);
    assertEquals(Color.red, AppSettings.getColor());
  }
}
