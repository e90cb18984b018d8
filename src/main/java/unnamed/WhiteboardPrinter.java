/*
 * Prints a Page with the java.awt.print PrinterJob API on a background thread, splitting the
 * canvas into as many imageable-area tiles as it needs. printWithAttributes and printWithDialog
 * choose the dialog style and start run(). run() shows the dialog, sets a wait cursor and hands
 * this object to the job, which calls print() for each page index until it returns NO_SUCH_PAGE.
 * The plain dialog path uses the static pageFormat, which is kept in the PreferenceStore under the
 * prineto.print keys; showPageSetup reads and writes it there.
 */
package unnamed;

import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Toolkit;
import java.awt.print.PageFormat;
import java.awt.print.Paper;
import java.awt.print.Printable;
import java.awt.print.PrinterJob;

import javax.print.attribute.HashPrintRequestAttributeSet;
import javax.print.attribute.PrintRequestAttributeSet;

public class WhiteboardPrinter implements Runnable, Printable {

    private static final boolean debug = false;
    /**
     * The attributes the user last confirmed in the attribute dialog, used as the starting point
     * for the next one. Being static, they are shared by every instance.
     */
    private static PrintRequestAttributeSet printAttributes = new HashPrintRequestAttributeSet();
    /**
     * Set when the class loads; that first read may write default values to the preference store.
     */
    private static PageFormat pageFormat = loadPageFormat();
    private Frame frame;
    private Page canvas;
    private PrinterJob printerJob;
    /**
     * Set just before the print thread starts and read in run() to choose the dialog and the print
     * call.
     */
    private boolean useAttributes;
    private PrintRequestAttributeSet currentAttributes;
    /**
     * Zero or less means the tile layout in print() has not yet been computed for the current job.
     */
    private int pageCount;
    private int pagesAcross;
    private double canvasWidth;
    private double canvasHeight;
    private double scale;
    private double imageableWidth;
    private double imageableHeight;
    private double imageableX;
    private double imageableY;
    /**
     * The load and save methods spell these same key names out in full, so prefixKey plus a suffix
     * matches each stored key.
     */
    private static final String prefixKey = "prineto.print.";
    private static final String orientationKey = "orientation";
    private static final String widthKey = "width";
    private static final String heightKey = "height";
    private static final String imageableXKey = "imageablex";
    private static final String imageableYKey = "imageabley";
    private static final String imageableWidthKey = "imageablewidth";
    private static final String imageableHeightKey = "imageableheight";

    /**
     * Creates a print job for the specified parent frame and canvas.
     */
    public WhiteboardPrinter(Frame frame, Page canvas) {
        this.frame = frame;
        this.canvas = canvas;
    }

    /**
     * Shows the attribute based print dialog and then prints the canvas. Creates a thread to handle the printing process.
     */
    public synchronized void printWithAttributes() {
        useAttributes = true;
        ThreadUtil.createThread(this, "mStar - WB PrintJob").start();
    }

    /**
     * Shows the printer dialog and then prints the canvas. Creates a thread to handle the printing process.
     */
    public synchronized void printWithDialog() {
        useAttributes = false;
        ThreadUtil.createThread(this, "mStar - WB PrintJob").start();
    }

    /**
     * This method is part of a Runnable to handle printing in a secondary thread.
     */
    public void run() {
        try {
            printerJob = PrinterJob.getPrinterJob();
            // A cancel in either dialog returns before the cursor changes.
            if(useAttributes) {
                currentAttributes = new HashPrintRequestAttributeSet(printAttributes);
                // printDialog edits the copy. printAttributes is replaced only on confirm, so a
                // cancel leaves the saved choices as they were.
                if(!printerJob.printDialog(currentAttributes))
                    return;
                printAttributes = currentAttributes;
            } else {
                if(!printerJob.printDialog())
                    return;
            }
        }
        catch(Exception exception) {
            System.err.println("prineto.app.wb.PrintJob.run(): print dialog");
            exception.printStackTrace();
            return;
        }
        if(frame != null)
            frame.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
        try {
            Dimension dimension = canvas.computeSize();
            canvasWidth = dimension.getWidth();
            canvasHeight = dimension.getHeight();
            // Resets the layout so the first print() call of this job computes it again.
            pageCount = 0;
            // A canvas with no width or height prints nothing and shows no error.
            if(canvasWidth > 0.0D && canvasHeight > 0.0D) {
                if(useAttributes) {
                    // With no format given here, the job's own page format, shaped by the
                    // attribute set, is used; the other path passes the stored pageFormat.
                    printerJob.setPrintable(this);
                    applyAttributes(currentAttributes);
                    printerJob.print(currentAttributes);
                } else {
                    printerJob.setPrintable(this, pageFormat);
                    // The job calls print(Graphics, PageFormat, int) with rising page indexes
                    // until it returns NO_SUCH_PAGE.
                    printerJob.print();
                }
            }
        }
        catch(Exception exception) {
            System.err.println("prineto.app.wb.PrintJob.run(): print");
            exception.printStackTrace();
        }
        if(frame != null)
            frame.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
    }

    /**
     * Shows the Page Setup dialog and stores the chosen page format.
     */
    public static synchronized void showPageSetup() {
        // The dialog starts from the stored values, not from the format in memory. If the user
        // cancels, pageDialog returns the format it was given, so the same values are saved back.
        pageFormat = loadPageFormat();
        pageFormat = PrinterJob.getPrinterJob().pageDialog(pageFormat);
        savePageFormat(pageFormat);
        resetPageFormat(pageFormat);
    }

    public static synchronized void showPageSetupDefault() {
        // Runs the same load, dialog and save steps as showPageSetup.
        pageFormat = loadPageFormat();
        pageFormat = PrinterJob.getPrinterJob().pageDialog(pageFormat);
        savePageFormat(pageFormat);
        resetPageFormat(pageFormat);
    }

    /**
     * This method handles the actual printing, one page of the canvas per call.
     */
    public synchronized int print(Graphics graphics, PageFormat pageFormat, int pageIndex) {
        Graphics2D graphics2d = (Graphics2D)graphics;
        // The layout is computed on the first call and kept in fields. run() resets pageCount
        // before each job, so every job lays out the pages again.
        if(pageCount <= 0) {
            // Print graphics use 72 units per inch, so canvas pixels are scaled by 72 over the
            // screen resolution; at 96 dpi that gives 0.75.
            scale = 72D / (double)Toolkit.getDefaultToolkit().getScreenResolution();
            // This pageFormat is the parameter from the running job, not the static field, so the
            // layout follows the format actually in use.
            imageableWidth = pageFormat.getImageableWidth();
            imageableHeight = pageFormat.getImageableHeight();
            // Pages are tiled in rows. For example, a canvas of 1000x700 after scaling on a 468x648
            // imageable area needs 3 pages across and 2 down, so 6 pages.
            pagesAcross = (int)Math.ceil(canvasWidth * scale / imageableWidth);
            int pagesDown = (int)Math.ceil(canvasHeight * scale / imageableHeight);
            pageCount = pagesAcross * pagesDown;
            imageableX = pageFormat.getImageableX();
            imageableY = pageFormat.getImageableY();
        }
        // NO_SUCH_PAGE tells the job the document has ended.
        if(pageIndex >= pageCount)
            return NO_SUCH_PAGE;
        // Page pageIndex sits at column pageIndex % pagesAcross and row pageIndex / pagesAcross.
        // With 3 across, page 4 is column 1, row 1.
        double tileX = imageableWidth * (double)(pageIndex % pagesAcross);
        double tileY = imageableHeight * (double)(pageIndex / pagesAcross);
        // Moves the tile's top-left corner onto the origin of the paper's imageable area. The clip
        // is set after this shift and before scaling, so it is in page units and covers exactly
        // one tile.
        graphics2d.translate(-tileX + imageableX, -tileY + imageableY);
        graphics2d.setClip((int)Math.ceil(tileX), (int)Math.ceil(tileY), (int)Math.ceil(imageableWidth), (int)Math.ceil(imageableHeight));
        graphics2d.scale(scale, scale);
        graphics2d.setRenderingHint(RenderingKeys.compatibleKey, RenderingKeys.lock);
        // The job may call print more than once for the same index. The layout is cached and only
        // the supplied Graphics is changed, so each call draws the same tile.
        canvas.paint(graphics2d);
        return PAGE_EXISTS;
    }

    /**
     * Loads the page format from the stored preferences, saving the defaults if they cannot be read.
     */
    private static PageFormat loadPageFormat() {
        PreferenceStore preferencestore = PreferenceStore.getInstance();
        PageFormat pageformat = new PageFormat();
        try {
            // Values are stored in PageFormat coordinates, which already swap width and height for
            // landscape, so each branch maps them back onto the unrotated Paper.
            int orientation = Integer.parseInt(preferencestore.getValue("prineto.print.orientation"));
            double width = Double.parseDouble(preferencestore.getValue("prineto.print.width"));
            double height = Double.parseDouble(preferencestore.getValue("prineto.print.height"));
            double areaX = Double.parseDouble(preferencestore.getValue("prineto.print.imageablex"));
            double areaY = Double.parseDouble(preferencestore.getValue("prineto.print.imageabley"));
            double areaWidth = Double.parseDouble(preferencestore.getValue("prineto.print.imageablewidth"));
            double areaHeight = Double.parseDouble(preferencestore.getValue("prineto.print.imageableheight"));
            Paper paper = new Paper();
            if(orientation == PageFormat.PORTRAIT) {
                paper.setSize(width, height);
                paper.setImageableArea(areaX, areaY, areaWidth, areaHeight);
            } else if(orientation == PageFormat.LANDSCAPE) {
                // For example, a landscape format 792 wide and 612 high with imageable area 36,
                // 36, 720, 540 becomes paper 612 by 792 with imageable area 36, 36, 540, 720.
                paper.setSize(height, width);
                paper.setImageableArea(areaY, width - areaWidth - areaX, areaHeight, areaWidth);
            } else {
                // Any orientation other than PORTRAIT or LANDSCAPE lands here. REVERSE_LANDSCAPE
                // is the only other valid one, and any other value makes setOrientation throw,
                // which leads to the catch below.
                paper.setSize(height, width);
                paper.setImageableArea(height - areaHeight - areaY, areaX, areaHeight, areaWidth);
            }
            pageformat.setOrientation(orientation);
            pageformat.setPaper(paper);
        }
        catch(Exception _ex) {
            // Reached when a value does not parse or setOrientation rejects the orientation.
            // pageformat is still an unmodified new PageFormat at this point, because nothing is
            // applied until all seven values parse and setOrientation succeeds.
            savePageFormat(pageformat);
        }
        return pageformat;
    }

    /**
     * Save the PageFormat state into the PreferenceStore.
     */
    private static void savePageFormat(PageFormat pageformat) {
        PreferenceStore preferencestore = PreferenceStore.getInstance();
        try {
            // An exception stops the remaining writes and is only logged.
            preferencestore.setAndSave("prineto.print.orientation", Integer.toString(pageformat.getOrientation()));
            preferencestore.setAndSave("prineto.print.width", Double.toString(pageformat.getWidth()));
            preferencestore.setAndSave("prineto.print.height", Double.toString(pageformat.getHeight()));
            preferencestore.setAndSave("prineto.print.imageablex", Double.toString(pageformat.getImageableX()));
            preferencestore.setAndSave("prineto.print.imageabley", Double.toString(pageformat.getImageableY()));
            preferencestore.setAndSave("prineto.print.imageablewidth", Double.toString(pageformat.getImageableWidth()));
            preferencestore.setAndSave("prineto.print.imageableheight", Double.toString(pageformat.getImageableHeight()));
        }
        catch(Exception exception) {
            System.err.println("PrintJob.savePageFormat: error saving page format properties");
            exception.printStackTrace();
        }
    }

    private static void applyAttributes(PrintRequestAttributeSet _pset) {
    }

    private static void resetPageFormat(PageFormat pageformat) {
    }

}
