package unnamed;

import ice.storm.Pilot;
import ice.storm.StormPrinter;

import java.awt.Cursor;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.print.PageFormat;
import java.awt.print.Paper;
import java.awt.print.Printable;
import java.awt.print.PrinterJob;

import javax.print.attribute.HashPrintRequestAttributeSet;
import javax.print.attribute.PrintRequestAttributeSet;

/**
 * Runs a print job on its own thread and lays out StormPrinter pages one by one through the
 * Printable callback. Also holds the page format shared by all instances and keeps it in the
 * preference store.
 */
public class PrintController
 implements Runnable, Printable
{
    private static final boolean
        ENABLE_ATTRIBUTES = false;

    /**
     * Shared by all instances and replaced by the set from the last accepted dialog, so the next
     * dialog starts from those choices.
     */
    private static PrintRequestAttributeSet
        requestAttributes = new HashPrintRequestAttributeSet();

    /**
     * Read from the preferences at class initialization. Missing or unparsable values fall back to
     * the default format.
     */
    private static PageFormat
        pageFormat = loadPageFormat();

    /** Parent dialog that are printing. */
    private Window
        owner;

    /** The pilot that is responsible for creating printers. */
    private Pilot
        pilot;

    /** The currently used StormPrinter to make layout. */
    private StormPrinter
        printer;

    /** The currently used printerJob. */
    private PrinterJob
        job;

    /** True when we are using print dialog with attributes. */
    private boolean
        useAttributes;

    /** Previously used print request attributes. */
    private PrintRequestAttributeSet
        attributes;

    /** The current page. */
    private int
        currentPage;

    /** Width of the page in points. */
    private double
        pageWidth,
        pageHeight,
        scale,
        imageableWidth,
        imageableHeight,
        imageableX, imageableY;

    private static final String
        PREFIX_KEY = "prineto.print.",
        ORIENTATION_KEY = "orientation",
        WIDTH_KEY = "width",
        HEIGHT_KEY = "height",
        IMAGEABLE_X_KEY = "imageablex",
        IMAGEABLE_Y_KEY = "imageabley",
        IMAGEABLE_WIDTH_KEY = "imageablewidth",
        IMAGEABLE_HEIGHT_KEY = "imageableheight";

    /* --------------------------------------------------------------------- */
    /**
     * Creates a new print controller with the provided owner window and the
     * given pilot to create the printers.
     *
     * @param owner Owner of dialog that shows.
     * @param pilot The pilot that creates the printers.
     */
    public PrintController(Window owner, Pilot pilot)
    {
        this.owner = owner;
        this.pilot = pilot;
    }

    /* --------------------------------------------------------------------- */
    /**
     * Starts a print job with print dialog allowing attributes to be
     * set.
     */
    public synchronized void startPrintWithAttributes()
    {
        useAttributes = true;
        Thread t = ThreadUtil.createThread(this, "mStar - Viewer PrintJob");
        t.start();
    }

    /* --------------------------------------------------------------------- */
    /**
     * Starts a print job with print dialog that does not allow attributes to be
     * set.
     */
    public synchronized void startPrint()
    {
        useAttributes = false;
        Thread t = ThreadUtil.createThread(this, "mStar - Viewer PrintJob");
        t.start();
    }

    /* --------------------------------------------------------------------- */
    /**
     * Starts the print job.
     * @see PrintController#startPrint()
     */
    public void run()
    {
        // Create a PrinterJob to initiate the print job.
        try
        {
            job = PrinterJob.getPrinterJob();
            if (useAttributes)
            {
                // Edits a copy, so cancelling the dialog leaves the shared set untouched.
                attributes = new HashPrintRequestAttributeSet(requestAttributes);
                if (!job.printDialog(attributes))
                {
                    return;
                }
                // Save for next print.
                requestAttributes = attributes;
            }
            else
            {
                if (!job.printDialog())
                {
                    return; // end if "cancel" was pressed.
                }
            }
        }
        catch (Exception e)
        {
            System.err.println("prineto.app.browser.PrintJob.run(): print dialog");
            e.printStackTrace();
            return; //Non continuable error
        }

        // Continue printing...
        if (owner != null)
        {
            // The wait cursor appears only after the dialog is accepted. It is restored below on
            // every path because print errors are caught.
            owner.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
        }
        try
        {
            if (useAttributes)
            {
                // With attributes, the page format comes from the attribute set instead of the
                // shared pageFormat.
                job.setPrintable(this);
                applyAttributes(attributes);
                job.print(attributes);
            }
            else
            {
                job.setPrintable(this, pageFormat);
                job.print();
            }
        }
        catch (Exception ex)
        {
            System.err.println("prineto.app.browser.PrintJob.run(): print");
            ex.printStackTrace();
        }
        finally
        {
            // Remove printer when done.
            if (printer != null)
            {
                printer.dispose();
                printer = null;
            }
        }
        if (owner != null)
        {
            owner.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
        }
    }

    /* --------------------------------------------------------------------- */
    /**
     * Shows a page setup dialog and modifies the static page format accordingly.
     */
    public static synchronized void showPageSetup()
    {
        pageFormat = loadPageFormat();
        // The dialog starts from the shared request attributes, not from the format just loaded.
        PageFormat format = PrinterJob.getPrinterJob().pageDialog(requestAttributes);
        if (format == null)
        {
            return;
        }
        pageFormat = format;
        // Save to preferences to be made default.
        savePageFormat(pageFormat);
        applyPageFormat(pageFormat);
    }

    /* --------------------------------------------------------------------- */
    /**
     * Shows a page setup dialog and modifies the static page format accordingly.
     */
    public static synchronized void showPageSetupDefault()
    {
        pageFormat = loadPageFormat();
        // If the dialog is cancelled, pageDialog returns the same format, so the loaded values are
        // only saved again.
        pageFormat = PrinterJob.getPrinterJob().pageDialog(pageFormat);
        savePageFormat(pageFormat);
        applyPageFormat(pageFormat);
    }

    /* --------------------------------------------------------------------- */
    /**
     * Static method used to get the current page format used by all print
     * jobs and preview dialogs. This format is changed by the default
     * PrinterDialog when show page setup is called.
     *
     * @return A pageformat defining the current default page dimensions.
     * @see PrintController#showPageSetup()
     */
    public static synchronized PageFormat getPageFormat()
    {
        return pageFormat;
    }

    public static synchronized void reloadPageFormat()
    {
        pageFormat = loadPageFormat();
    }

    public static synchronized void saveCurrentPageFormat()
    {
        savePageFormat(pageFormat);
    }

    /* --------------------------------------------------------------------- */
    /**
     * Printable interface method.
     */

    public synchronized int print(Graphics graphics, PageFormat pf, int pageIndex)
    {
        // PrinterJob may call this several times for the same page index. Layout advances only
        // when the index grows, so repeated calls repaint the page already laid out. The geometry
        // comes from the first call's format only.
        Graphics2D g2D = (Graphics2D)graphics;

        // Create at first print
        // Paint.
        if (printer == null)
        {
            // -1 so that the first call, with index 0, lays out the first page.
            currentPage = -1; // Start at zero.
            printer = pilot.createPrinter();

            // The origin of page is at the upper left of imageable area.
            pageWidth = pf.getWidth();
            pageHeight = pf.getHeight();
            imageableWidth = pf.getImageableWidth();
            imageableHeight = pf.getImageableHeight();
            imageableX = pf.getImageableX();
            imageableY = pf.getImageableY();
            // Points per screen pixel, for example 72/96 = 0.75 on a 96 dpi screen.
            scale = 72/(double)Toolkit.getDefaultToolkit().getScreenResolution();

            printer.setPageSize( (int)imageableWidth, (int)imageableHeight);
        }
        // The Printable graphics has its origin at the paper corner. It is moved to the imageable
        // corner and clipped to that area so the content stays inside the margins.
        g2D.translate(imageableX, imageableY);
        g2D.setClip(0, 0, (int)imageableWidth, (int)imageableHeight);

        if (pageIndex > currentPage)
        {
            if (!printer.layoutNextPage())
            {
                // Returning NO_SUCH_PAGE once layout runs out ends the job.
                return( Printable.NO_SUCH_PAGE );
            }
            currentPage = pageIndex;
        }
        printer.printPage(g2D);
        return Printable.PAGE_EXISTS;
    }

    /* --------------------------------------------------------------------- */
    /**
     * Loads the last setup page format.
     *
     * @return The default page format.
     */
    private static PageFormat loadPageFormat()
    {
        // Any missing or unparsable value throws inside the try. The default PageFormat is then
        // written back, so the next load finds every key.
        PreferenceStore prefs = PreferenceStore.getInstance();
        PageFormat pf = new PageFormat();
        try
        {
            int orientation = Integer.parseInt(
                    prefs.getValue( PREFIX_KEY + ORIENTATION_KEY ) );
            double width = Double.parseDouble(
                    prefs.getValue( PREFIX_KEY + WIDTH_KEY ) );
            double height = Double.parseDouble(
                    prefs.getValue( PREFIX_KEY + HEIGHT_KEY ) );
            double imageableX = Double.parseDouble(
                    prefs.getValue( PREFIX_KEY + IMAGEABLE_X_KEY ) );
            double imageableY = Double.parseDouble(
                    prefs.getValue( PREFIX_KEY + IMAGEABLE_Y_KEY ) );
            double imageableWidth = Double.parseDouble(
                    prefs.getValue( PREFIX_KEY + IMAGEABLE_WIDTH_KEY ) );
            double imageableHeight = Double.parseDouble(
                    prefs.getValue( PREFIX_KEY + IMAGEABLE_HEIGHT_KEY ) );

            Paper paper = new Paper();
            if (orientation == PageFormat.PORTRAIT)
            {
                paper.setSize(width, height);
                paper.setImageableArea(imageableX, imageableY,
                                       imageableWidth, imageableHeight);
            }
            else if (orientation == PageFormat.LANDSCAPE)
            {
                // The stored values come from PageFormat getters, which report the rotated page.
                // They are turned back into paper coordinates. For example, width 842, imageable x
                // 36 and imageable width 770 give paper imageable y 842 - 770 - 36 = 36.
                paper.setSize(height, width);
                paper.setImageableArea(imageableY, width - imageableWidth -
                                       imageableX, imageableHeight, imageableWidth);
            }
            else
            {
                paper.setSize(height, width);
                paper.setImageableArea(height - imageableHeight - imageableY,
                                       imageableX, imageableHeight, imageableWidth);
            }
        
            pf.setOrientation(orientation);
            pf.setPaper(paper);
         }
         catch (Exception e)
         {
            savePageFormat(pf);
         }
         return pf;
    }

    /* --------------------------------------------------------------------- */
    /**
     * Saves the last setup page format.
     *
     * @param format The default page format.
     */
    private static void savePageFormat(PageFormat format)
    {
        // Each key is written separately, so a failure partway leaves the earlier keys already
        // saved.
        PreferenceStore prefs = PreferenceStore.getInstance();
        try
        {
            prefs.setAndSave(PREFIX_KEY + ORIENTATION_KEY,
                             Integer.toString(format.getOrientation()));
            prefs.setAndSave(PREFIX_KEY + WIDTH_KEY,
                             Double.toString(format.getWidth()));
            prefs.setAndSave(PREFIX_KEY + HEIGHT_KEY,
                             Double.toString(format.getHeight()));
            prefs.setAndSave(PREFIX_KEY + IMAGEABLE_X_KEY,
                             Double.toString(format.getImageableX()));
            prefs.setAndSave(PREFIX_KEY + IMAGEABLE_Y_KEY,
                             Double.toString(format.getImageableY()));
            prefs.setAndSave(PREFIX_KEY + IMAGEABLE_WIDTH_KEY,
                             Double.toString(format.getImageableWidth()));
            prefs.setAndSave(PREFIX_KEY + IMAGEABLE_HEIGHT_KEY,
                             Double.toString(format.getImageableHeight()));
        }
        catch (Exception e)
        {
            System.err.println("PrintJob.savePageFormat: " +
            "error saving page format properties");
            e.printStackTrace();
        }
    }

    /* --------------------------------------------------------------------- */
    /**
     * Hook for applying attribute settings to the print job; does nothing.
    */
    private static void applyAttributes(PrintRequestAttributeSet attributes)
    {
    }

    /**
     * Hook for applying page format settings to the print job; does nothing.
     */
    private static void applyPageFormat(PageFormat format)
    {
    }
}
