package unnamed;

import static org.junit.Assert.*;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileWriter;

import javax.imageio.ImageIO;
import javax.print.PrintServiceLookup;

import org.junit.After;
import org.junit.Assume;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The File menu of the whiteboard: documents saved and opened again, text and images opened as
 * pages or imported, pages exported and printed.
 */
public class WhiteboardFileTest {

  @Rule
  public TemporaryFolder dir = new TemporaryFolder();

  private WhiteboardFixture wb;

  @Before
  public void open() throws Exception {
    wb = new WhiteboardFixture();
  }

  @After
  public void close() throws Exception {
    wb.dispose();
  }

  private void text(final int index, final String expected) throws Exception {
    WhiteboardFixture.until("the text " + expected, new WhiteboardFixture.Check() {
      public boolean holds() {
        return wb.figures().length > index && expected.equals(((TextItem) wb.figures()[index]).getText());
      }
    });
  }

  @Test
  public void savesAndOpensAgain() throws Exception {
    wb.tool("ModeChanged6");
    wb.drag(50, 50, 150, 120);
    wb.menu("Document->RenamePage");
    wb.answer("Alpha", "OK");
    wb.tool("ModeChanged10");
    wb.press(wb.view, 300, 200, false);
    wb.type("Saved");
    text(1, "Saved");
    wb.menu("Document->CreateNewPage");
    wb.answer("Beta", "OK");
    wb.tool("ModeChanged4");
    wb.drag(50, 50, 150, 120);
    wb.types("4");
    File all = new File(dir.getRoot(), "all.mwb");
    wb.menu("File->SaveAs");
    wb.choose(all);
    wb.tool("ModeChanged2");
    wb.drag(20, 250, 200, 250);
    wb.types("4 2");
    wb.menu("File->Save");
    File beta = new File(dir.getRoot(), "beta.mwb");
    wb.menu("File->SavePageAs");
    wb.choose(beta);
    WhiteboardFixture.until("the page saved", new WhiteboardFixture.Check() {
      public boolean holds() {
        return new File(dir.getRoot(), "beta.mwb").length() > 0;
      }
    });
    wb.dispose();

    wb = new WhiteboardFixture();
    wb.menu("File->OpenWBDocument");
    wb.choose(all);
    wb.title("Alpha");
    wb.types("6 10");
    text(1, "Saved");
    wb.dispose();

    // as ProClient does for "-w file.mwb"
    wb = new WhiteboardFixture();
    wb.frame.getActionController().loadWhiteboardFiles(new File[] { beta });
    wb.title("Beta");
    wb.types("4 2");
  }

  @Test
  public void opensAndImportsTextAndImages() throws Exception {
    FileWriter w = new FileWriter(new File(dir.getRoot(), "notes.txt"));
    w.write("first line\r\nsecond line\n");
    w.close();
    BufferedImage image = new BufferedImage(60, 40, BufferedImage.TYPE_INT_RGB);
    String[] formats = { "png", "gif", "jpeg" };
    for (int i = 0; i < formats.length; i++) {
      ImageIO.write(image, formats[i], new File(dir.getRoot(), "pic." + formats[i]));
    }
    wb.menu("File->OpenTextDocument");
    wb.choose(new File(dir.getRoot(), "notes.txt"));
    wb.title("notes.txt");
    text(0, "first line\nsecond line\n");
    wb.menu("File->OpenImage");
    wb.choose(new File(dir.getRoot(), "pic.png"));
    wb.title("pic.png");
    wb.types("11");
    wb.menu("File->ImportImage");
    wb.choose(new File(dir.getRoot(), "pic.gif"));
    wb.types("11 11");
    wb.menu("File->ImportImage");
    wb.choose(new File(dir.getRoot(), "pic.jpeg"));
    wb.types("11 11 11");
    wb.menu("File->ImportText");
    wb.choose(new File(dir.getRoot(), "notes.txt"));
    wb.types("11 11 11 10");
    assertEquals(60, wb.figures()[2].getBounds().width);
  }

  private void written(final String name) throws Exception {
    WhiteboardFixture.until(name + " written", new WhiteboardFixture.Check() {
      public boolean holds() throws Exception {
        File f = new File(dir.getRoot(), name);
        return f.isFile() && ImageIO.read(f) != null;
      }
    });
  }

  @Test
  public void exportsPagesAndImage() throws Exception {
    wb.tool("ModeChanged6");
    wb.drag(50, 50, 150, 120);
    wb.menu("Document->CreateNewPage");
    wb.answer("Beta", "OK");
    wb.tool("ModeChanged4");
    wb.drag(50, 50, 150, 120);
    wb.types("4");
    wb.menu("File->ExportAllPages");
    wb.choose(dir.getRoot());
    written("Beta.jpg");
    assertEquals(2, dir.getRoot().list().length);
    assertEquals(100, ImageIO.read(new File(dir.getRoot(), "Beta.jpg")).getWidth());
    wb.tool("ModeChanged0");
    wb.press(wb.view, 50, 85, false);
    wb.menu("File->ExportImage");
    wb.choose(new File(dir.getRoot(), "ellipse.jpg"));
    written("ellipse.jpg");
    assertEquals(100, ImageIO.read(new File(dir.getRoot(), "ellipse.jpg")).getWidth());
  }

  /** Needs a printer: CUPS with the cups-pdf printer as default, which writes to ~/PDF. */
  @Test
  public void printsToPdfPrinter() throws Exception {
    Assume.assumeTrue(PrintServiceLookup.lookupDefaultPrintService() != null);
    final File out = new File(System.getenv("HOME"), "PDF");
    final long start = System.currentTimeMillis() - 1000;
    wb.tool("ModeChanged6");
    wb.drag(50, 50, 150, 120);
    wb.types("6");
    wb.menu("File->PageSetup");
    wb.answer(null, "OK");
    WhiteboardFixture.until("the page format saved", new WhiteboardFixture.Check() {
      public boolean holds() {
        return "1".equals(PreferenceStore.getInstance().getValue("prineto.print.orientation"));
      }
    });
    wb.menu("File->Print");
    wb.answer(null, "Print");
    WhiteboardFixture.until("a PDF printed", new WhiteboardFixture.Check() {
      public boolean holds() {
        return out.lastModified() >= start;
      }
    });
  }
}
