package unnamed;

import static org.junit.Assert.*;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.datatransfer.StringSelection;
import java.awt.event.KeyEvent;

import javax.swing.InputMap;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JScrollPane;
import javax.swing.KeyStroke;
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

  /** Waits until the object's selection and bounds are these (null: any bounds). */
  private void is(final GraphObject o, final boolean selected, final Rectangle bounds) throws Exception {
    WhiteboardFixture.until((selected ? "selected " : "not selected ") + bounds, new WhiteboardFixture.Check() {
      public boolean holds() {
        return o.isSelected() == selected && (bounds == null || bounds.equals(o.getBounds()));
      }
    });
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
    wb.types("1 2 3 4 5 6 8 1 12");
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
    wb.types("6 4");
    GraphObject rect = wb.figures()[0];
    GraphObject ellipse = wb.figures()[1];
    wb.tool("ModeChanged0");
    wb.press(wb.view, 50, 80, false);
    is(rect, true, null);
    wb.drag(50, 80, 80, 110);
    is(rect, true, new Rectangle(80, 80, 100, 70));
    wb.key(KeyEvent.VK_RIGHT);
    is(rect, true, new Rectangle(81, 80, 100, 70));
    wb.drag(181, 150, 201, 170);
    is(rect, true, new Rectangle(81, 80, 120, 90));
    wb.press(wb.view, 500, 300, false);
    is(rect, false, null);
    wb.drag(20, 20, 400, 250);
    is(rect, true, null);
    is(ellipse, true, null);
    wb.press(wb.view, 500, 300, false);
    wb.press(wb.view, 81, 120, false);
    wb.press(wb.view, 300, 51, true);
    is(rect, true, null);
    is(ellipse, true, null);
    wb.press(wb.view, 300, 51, true);
    is(ellipse, false, null);
    assertTrue(rect.isSelected());
  }

  private void text(final String expected) throws Exception {
    WhiteboardFixture.until("the text " + expected, new WhiteboardFixture.Check() {
      public boolean holds() {
        return wb.figures().length == 1 && expected.equals(((TextItem) wb.figures()[0]).getText());
      }
    });
  }

  @Test
  public void typesText() throws Exception {
    wb.tool("ModeChanged10");
    wb.press(wb.view, 100, 100, false);
    wb.types("10");
    wb.type("Hi there");
    text("Hi there");
    // the same click on a new page starts a new text
    wb.menu("Document->CreateNewPage");
    wb.answer("Second", "OK");
    wb.title("Second");
    wb.press(wb.view, 100, 100, false);
    wb.types("10");
    wb.type("Again");
    text("Again");
  }

  @Test
  public void pastesOverAForwardSelection() throws Exception {
    wb.tool("ModeChanged10");
    wb.press(wb.view, 100, 100, false);
    wb.types("10");
    wb.type("Hi there");
    text("Hi there");
    SwingUtilities.invokeAndWait(new Runnable() {
      public void run() {
        Toolkit.getDefaultToolkit().getSystemClipboard().setContents(new StringSelection("you"), null);
        ((TextEditor) wb.figures()[0]).textArea.select(3, 8);
      }
    });
    wb.menu("Edit->Paste");
    text("Hi you");
    wb.menu("Edit->Undo");
    text("Hi there");
  }

  @Test
  public void leavesTheKeysOfOtherScrollPanes() throws Exception {
    InputMap keys = new JScrollPane().getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
    assertNotNull(keys.get(KeyStroke.getKeyStroke("PAGE_DOWN")));
  }

  private Component popup(final Class type) throws Exception {
    final Component[] found = new Component[1];
    WhiteboardFixture.until("a popup " + type.getName(), new WhiteboardFixture.Check() {
      public boolean holds() {
        Window[] windows = Window.getWindows();
        for (int i = 0; i < windows.length; i++) {
          Component c = windows[i].isShowing() ? WhiteboardFixture.find(windows[i], type) : null;
          if (c != null && c.isShowing()) found[0] = c;
        }
        return found[0] != null;
      }
    });
    return found[0];
  }

  private void font(final String expected) throws Exception {
    WhiteboardFixture.until("the font " + expected, new WhiteboardFixture.Check() {
      public boolean holds() {
        java.awt.Font f = ((TextEditor) wb.figures()[1]).getFont();
        return expected.equals(f.getFamily() + " " + f.getSize());
      }
    });
  }

  private void colour(final Color expected) throws Exception {
    WhiteboardFixture.until("the colour " + expected, new WhiteboardFixture.Check() {
      public boolean holds() {
        return expected.equals(AppSettings.getColor());
      }
    });
  }

  @Test
  public void setsColourWidthAndFont() throws Exception {
    wb.tool("ModeChanged6");
    wb.drag(50, 50, 150, 120);
    wb.tool("ModeChanged0");
    wb.press(wb.view, 50, 80, false);
    wb.types("6");
    final GraphObject rect = wb.figures()[0];
    is(rect, true, null);
    wb.click(wb.toolbar.colorPicker);
    // the palette is three colours a column; column 2, row 1 is red
    wb.press(popup(ColorTable.class), 3 + 18 * 2 + 9, 3 + 18 + 9, false);
    WhiteboardFixture.until("a red rectangle", new WhiteboardFixture.Check() {
      public boolean holds() {
        return Color.red.equals(rect.fillColor);
      }
    });
    wb.click(wb.toolbar.lineWidthPicker);
    wb.press(popup(LineWidthSelector.class), 40, 2 + 20 * 4 + 10, false);
    WhiteboardFixture.until("a wide line", new WhiteboardFixture.Check() {
      public boolean holds() {
        return rect.getLineWidth() == 9;
      }
    });
    wb.tool("ModeChanged10");
    wb.press(wb.view, 300, 200, false);
    wb.types("6 10");
    wb.type("Font");
    WhiteboardFixture.until("the text Font", new WhiteboardFixture.Check() {
      public boolean holds() {
        return "Font".equals(((TextItem) wb.figures()[1]).getText());
      }
    });
    SwingUtilities.invokeAndWait(new Runnable() {
      public void run() {
        wb.toolbar.fontSizeCombo.setSelectedItem("24");
      }
    });
    font(((TextEditor) wb.figures()[1]).getFont().getFamily() + " 24");
    wb.click(wb.toolbar.fontSelector);
    final JComboBox families = (JComboBox) WhiteboardFixture.find((Container) popup(FontChooser.class), JComboBox.class);
    SwingUtilities.invokeAndWait(new Runnable() {
      public void run() {
        families.setSelectedItem("Serif");
      }
    });
    font("Serif 24");
    wb.tool("ModeChanged17");
    wb.press(wb.view, 400, 300, false);
    colour(Color.white);
    wb.press(wb.view, 50, 100, false);
    colour(Color.red);
  }
}
