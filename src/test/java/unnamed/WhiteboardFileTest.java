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

  private void drawTwoPages() throws Exception {
    wb.tool("ModeChanged6");
    wb.drag(50, 50, 150, 120);
    wb.menu("Document->RenamePage");
    wb.answer("Alpha", "OK");
    wb.tool("ModeChanged10");
    wb.press(wb.view, 300, 200, false);
    wb.type("Saved");
    wb.menu("Document->CreateNewPage");
    wb.answer("Beta", "OK");
    wb.tool("ModeChanged4");
    wb.drag(50, 50, 150, 120);
  }

  @Test
  public void savesAndOpensAgain() throws Exception {
    drawTwoPages();
    File all = new File(dir.getRoot(), "all.mwb");
    wb.menu("File->SaveAs");
    wb.choose(all);
    wb.tool("ModeChanged2");
    wb.drag(20, 250, 200, 250);
    wb.menu("File->Save");
    File beta = new File(dir.getRoot(), "beta.mwb");
    wb.menu("File->SavePageAs");
    wb.choose(beta);
    wb.dispose();

    wb = new WhiteboardFixture();
    wb.menu("File->OpenWBDocument");
    wb.choose(all);
    assertEquals("Alpha", wb.page().getTitle());
    assertEquals("6 10", wb.types());
    assertEquals("Saved", ((TextItem) wb.figures()[1]).getText());
    wb.dispose();

    // as ProClient does for "-w file.mwb"
    wb = new WhiteboardFixture();
    wb.frame.getActionController().loadWhiteboardFiles(new File[] { beta });
    wb.idle();
    assertEquals("Beta", wb.page().getTitle());
    assertEquals("4 2", wb.types());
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
    assertEquals("notes.txt", wb.page().getTitle());
    assertEquals("first line\nsecond line\n", ((TextItem) wb.figures()[0]).getText());
    wb.menu("File->OpenImage");
    wb.choose(new File(dir.getRoot(), "pic.png"));
    assertEquals("pic.png", wb.page().getTitle());
    wb.menu("File->ImportImage");
    wb.choose(new File(dir.getRoot(), "pic.gif"));
    wb.menu("File->ImportImage");
    wb.choose(new File(dir.getRoot(), "pic.jpeg"));
    wb.menu("File->ImportText");
    wb.choose(new File(dir.getRoot(), "notes.txt"));
    assertEquals("11 11 11 10", wb.types());
    assertEquals(60, wb.figures()[2].getBounds2().width);
  }

  @Test
  public void exportsPagesAndImage() throws Exception {
    drawTwoPages();
    wb.menu("File->ExportAllPages");
    wb.choose(dir.getRoot());
    assertTrue(new File(dir.getRoot(), "Alpha.jpg").isFile());
    BufferedImage beta = ImageIO.read(new File(dir.getRoot(), "Beta.jpg"));
    assertEquals(100, beta.getWidth());
    wb.tool("ModeChanged0");
    wb.press(wb.view, 50, 85, false);
    wb.menu("File->ExportImage");
    wb.choose(new File(dir.getRoot(), "ellipse.jpg"));
    assertEquals(100, ImageIO.read(new File(dir.getRoot(), "ellipse.jpg")).getWidth());
  }

  /** Needs a printer: CUPS with the cups-pdf printer as default, which writes to ~/PDF. */
  @Test
  public void printsToPdfPrinter() throws Exception {
    Assume.assumeTrue(PrintServiceLookup.lookupDefaultPrintService() != null);
    File out = new File(System.getProperty("user.home"), "PDF");
    long start = System.currentTimeMillis() - 1000;
    wb.tool("ModeChanged6");
    wb.drag(50, 50, 150, 120);
    wb.menu("File->PageSetup");
    wb.answer(null, "OK");
    assertEquals("1", PreferenceStore.getInstance().getValue("prineto.print.orientation"));
    wb.menu("File->Print");
    wb.answer(null, "Print");
    for (int t = 0; t < 100 && out.lastModified() < start; t++) Thread.sleep(100);
    assertTrue(out.lastModified() >= start);
  }
}
