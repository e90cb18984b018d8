/*
 * A modal dialog previews a StormPrinter layout one page at a time, with buttons to print, to set
 * up the page (on newer runtimes only), to step through pages and to close. A printer lays pages
 * out only forward. So the dialog first counts pages with a throwaway printer, and to go back or
 * to apply new geometry it disposes the live printer, creates a fresh one from the pilot and lays
 * out from the start up to currentPage. Page geometry comes from PrintController's shared
 * PageFormat when jdk14Plus is set, otherwise from a fixed page. The format is reloaded when the
 * window opens and saved when it closes.
 */
package unnamed;

import ice.storm.Pilot;
import ice.storm.StormBase;
import ice.storm.StormPrinter;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.Point;
import java.awt.PrintJob;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.awt.print.PageFormat;
import java.util.Properties;
import java.util.ResourceBundle;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;

public class PrintPreviewDialog
    extends JDialog
    implements WindowListener, ActionListener, Runnable
{
    /**
     * True for any java.version that does not start with "1.3". For example, both "1.4.2" and "11"
     * select the PageFormat and PrintController path.
     */
    public static boolean
        jdk14Plus = !System.getProperty("java.version").startsWith("1.3");

    /**
     * Button captions are read from the message bundle once, in the static block below.
     */
    private static final String
        nextPageLabel,
        previousPageLabel,
        closeLabel,
        printLabel,
        pageSetupLabel;

    static
    {
        ResourceBundle
            rb = Messages.getBundle(),
            rb2 = Messages.getBundle();
        nextPageLabel = rb.getString("nextPageButtonName");
        previousPageLabel = rb.getString("previousPageButtonName");
        closeLabel = rb2.getString("closeButtonName");
        printLabel = rb2.getString("printButtonName");
        pageSetupLabel = rb2.getString("pageSetupButtonName");
    }

    /**
     * Paints whatever printer it currently holds, so every replacement of printer must also be
     * handed to it.
     */
    private PagePreviewComponent
        pagePanel;
    private JButton
        closeButton,
        nextButton,
        previousButton,
        printButton,
        pageSetupButton;
    private Pilot
        pilot;
    private Frame
        owner;

    /**
     * The live printer. Its most recently laid-out page is the page with index currentPage.
     */
    private StormPrinter
        printer;

    /**
     * Not null while the old-runtime print thread is running, which stops a second one from being
     * started.
     */
    private Thread
        printThread;

    /**
     * The same Properties object is passed to every AWT print job from this dialog.
     */
    private Properties
        printProperties;

    private int
        pageWidth,
        pageHeight;

    private Rectangle
        imageableArea;

    /**
     * currentPage is zero-based. pageCount is the index of the last page, not the number of pages:
     * a 3-page document gives pageCount 2 and currentPage runs from 0 to 2.
     */
    private int
        currentPage,
        pageCount;

    public PrintPreviewDialog(Frame owner, String title,
                              StormBase base, String viewportName)
    {
        // A modal dialog, so the owner frame is blocked while the preview is shown.
        super(owner, title, true);
        this.printProperties = new Properties();
        this.owner = owner;
        addWindowListener(this);

        closeButton = new JButton(closeLabel);
        closeButton.addActionListener(this);

        nextButton = new JButton(nextPageLabel);
        nextButton.addActionListener(this);

        previousButton = new JButton(previousPageLabel);
        previousButton.addActionListener(this);

        printButton = new JButton(printLabel);
        printButton.addActionListener(this);

        if(jdk14Plus)
        {
            pageSetupButton = new JButton(pageSetupLabel);
            pageSetupButton.addActionListener(this);
            // Rereads the saved format so the preview matches what was last stored.
            PrintController.reloadPageFormat();
            PageFormat format = PrintController.getPageFormat();
            // The casts to int drop any fractional points.
            this.pageWidth = (int)format.getWidth();
            this.pageHeight = (int)format.getHeight();
            imageableArea = new Rectangle(
                    (int)format.getImageableX(),
                    (int)format.getImageableY(),
                    (int)format.getImageableWidth(),
                    (int)format.getImageableHeight());
        }
        else
        {
            // Without the page format support the whole fixed page is treated as imageable.
            this.pageWidth = 595;
            this.pageHeight = 842;
            imageableArea = new Rectangle(0, 0 , pageWidth, pageHeight);
        }
        // The named viewport must exist in base, because its pilot is dereferenced at once.
        this.pilot = base.findViewportByName(viewportName).getPilot();
        printer = pilot.createPrinter();
        printer.setPageSize( imageableArea.width, imageableArea.height );
        // The first layout is page 0. Each further success in the loop adds one to pageCount, so
        // the loop ends with the index of the last page.
        printer.layoutNextPage();
        currentPage = 0;
        pageCount = 0;
        while(printer.layoutNextPage())
        {
            pageCount++;
        }
        // The counting printer has passed the end of the layout, so it is replaced by a fresh one
        // laid out only to page 0 for display.
        printer.dispose();
        printer = pilot.createPrinter();
        printer.setPageSize( imageableArea.width, imageableArea.height );
        printer.layoutNextPage();

        updateButtons();

        // The imageable-area box is shown only on the jdk14Plus path, where a real PageFormat
        // supplies margins.
        pagePanel = new PagePreviewComponent(
            printer, pageWidth, pageHeight, imageableArea, jdk14Plus);

        JPanel panel = new JPanel();

        panel.add(printButton);
        if(jdk14Plus)
        {
            panel.add(pageSetupButton);
        }
        panel.add(previousButton);
        panel.add(nextButton);
        panel.add(closeButton);

        Container cp = getContentPane();
        cp.setLayout( new BorderLayout() );
        cp.add(panel, BorderLayout.NORTH);
        cp.add(pagePanel, BorderLayout.CENTER);

        pack();
        // The owner is dereferenced here, so it must not be null, and the dialog opens 10 pixels
        // below and to the right of it.
        Point p = this.owner.getLocation();
        setLocation(p.x+10, p.y+10);
    }

    /**
     * Updates the button states depending on what page we're viewing.
     */
    private void updateButtons()
    {
        // Next stays enabled while currentPage is below the last index, pageCount.
        previousButton.setEnabled( currentPage > 0 );
        nextButton.setEnabled( currentPage < pageCount );
    }

    /** Disposes the component and the StormPrinter. */
    public void dispose()
    {
        setVisible(false);
        // Releases the preview printer before the window resources are freed.
        printer.dispose();
        super.dispose();
    }

    /* ---------------------------------------------------------------------*/
    /**
     * Runnable run method that starts the printjob.
     *
     */

    public void run()
    {
        // Old-runtime printing path, run on printThread, with its own printer so the preview
        // printer's position is left unchanged.
        try
        {
            // Returns null when the user cancels, and then nothing is printed.
            PrintJob job = Toolkit.getDefaultToolkit().getPrintJob(
                    owner, "PrinetoPrintJob", printProperties);

            if(job != null)
            {
                StormPrinter p = pilot.createPrinter();
                Dimension d = job.getPageDimension();
                // Page resolution in pixels per inch. For example, at 72 with a 612x792 page, the
                // layout area becomes 576x648.
                int res = job.getPageResolution();
                // Margins of one inch at top and bottom, a quarter inch at the sides.
                Insets i = new Insets(res, res/4, res, res/4);
                p.setPageSize(d.width - i.left - i.right, d.height - i.top - i.bottom);
                int pageNumber = 1;
                while( p.layoutNextPage() )
                {
                    // Each page that lays out successfully gets a new Graphics from the job,
                    // shifted to the top-left margin.
                    Graphics g = job.getGraphics();
                    g.translate(i.left, i.top);
                    p.printPage(g);
                    g.dispose();
                    pageNumber++;
                }
                job.end();
                p.dispose();
                // The preview closes only after a completed print job.
                dispose();
            }
        }
        catch(Exception e)
        {
            System.err.println("Error when printing document. <" + e + ">");
        }
        // Runs after success, cancel or exception alike, so the print button can start a new
        // thread afterwards.
        printThread = null;
    }

    /* --------------------------------------------------------------------- */
    /*
     * Button pushes.
     *
     */

    public void actionPerformed(ActionEvent e)
    {
        if( e.getSource() == closeButton)
        {
            dispose();
        }
        else if( e.getSource() == nextButton )
        {
            // Next lays out one more page on the live printer. When no page is left, the view and
            // the buttons stay unchanged.
            if( printer.layoutNextPage() )
            {
                currentPage++;
                updateButtons();
                pagePanel.repaint();
            }
        }
        else if( e.getSource() == previousButton )
        {
            // Back cannot reverse the layout, so a fresh printer lays out currentPage+1 pages. For
            // example, going from page 2 to 1 runs the loop for i=0 and 1, which leaves page 1
            // laid out.
            if( currentPage > 0 )
            {
                currentPage--;
                updateButtons();
                printer.dispose();
                printer = pilot.createPrinter();
                printer.setPageSize( imageableArea.width, imageableArea.height );
                pagePanel.setPrinter( printer );
                for(int i = 0; i <= currentPage; i++)
                {
                    printer.layoutNextPage();
                }
                pagePanel.repaint();
            }
        }
        else if ( e.getSource() == printButton )
        {
            synchronized (this)
            {
                if (jdk14Plus)
                {
                    // PrintController gets this dialog as owner, for the wait cursor, and prints
                    // on its own thread with a printer of its own from the pilot.
                    PrintController printController =
                            new PrintController(this, pilot);
                    printController.startPrint();
                }
                else
                {
                    // On old runtimes, a click while a print thread is running is ignored.
                    if( printThread == null )
                    {
                        printThread = ThreadUtil.createThread(this, "mStar - BrowserPrinter");
                        printThread.start();
                    }
                }
            }
        }
        else if(e.getSource() == pageSetupButton)
        {
            synchronized (this)
            {
                if (jdk14Plus)
                {
                    // After page setup, the pages are counted again with the new geometry and
                    // the preview is rebuilt and laid out again up to the same page index, or to
                    // the last page when there are fewer now.
                    PrintController.showPageSetupDefault();
                    // The new geometry is read back from PrintController's shared format, which
                    // showPageSetupDefault has already updated and saved.
                    PageFormat format = PrintController.getPageFormat();
                    this.pageWidth = (int)format.getWidth();
                    this.pageHeight = (int)format.getHeight();
                    imageableArea = new Rectangle(
                            (int)format.getImageableX(),
                            (int)format.getImageableY(),
                            (int)format.getImageableWidth(),
                            (int)format.getImageableHeight());
                    printer.dispose();
                    printer = pilot.createPrinter();
                    printer.setPageSize(imageableArea.width,imageableArea.height);
                    printer.layoutNextPage();
                    pageCount = 0;
                    while(printer.layoutNextPage())
                    {
                        pageCount++;
                    }
                    // For example, if the view was on page 4 and the new layout ends at index 2,
                    // the view moves to page 2.
                    currentPage = Math.min(currentPage, pageCount);
                    updateButtons();
                    printer.dispose();
                    printer = pilot.createPrinter();
                    printer.setPageSize(imageableArea.width,imageableArea.height);
                    pagePanel.setPrinter( printer );
                    // The preview component needs the new page and imageable sizes as well as the
                    // new printer, because it computes its position and preferred size from them.
                    pagePanel.setPage( pageWidth, pageHeight, imageableArea);
                    for(int i = 0; i <= currentPage; i++)
                    {
                        printer.layoutNextPage();
                    }
                    pagePanel.repaint();
                }
            }
        }
        return;
    }

    /* --------------------------------------------------------------------- */
    /*
     * Window Listener interface.
     *
     */

    public void windowClosing(WindowEvent e)
    {
        // Closing the window by its frame control frees the preview printer in the same way as the
        // close button.
        setVisible(false);
        dispose();
        return;
    }

    public void windowOpened(WindowEvent e)
    {
        // The stored format is applied again when the window opens, and the layout is rebuilt up
        // to the current page. pageCount is not counted again here.
        if(jdk14Plus)
        {
            // Reload the stored page format
            PrintController.reloadPageFormat();
            PageFormat format = PrintController.getPageFormat();
            this.pageWidth = (int)format.getWidth();
            this.pageHeight = (int)format.getHeight();
            imageableArea = new Rectangle(
                    (int)format.getImageableX(),
                    (int)format.getImageableY(),
                    (int)format.getImageableWidth(),
                    (int)format.getImageableHeight());
            printer.dispose();
            printer = pilot.createPrinter();
            printer.setPageSize(imageableArea.width,imageableArea.height);
            pagePanel.setPrinter( printer );
            pagePanel.setPage( pageWidth, pageHeight, imageableArea);
            for(int i = 0; i <= currentPage; i++)
            {
                printer.layoutNextPage();
            }
            pagePanel.repaint();
        }
        return;
    }

    public void windowClosed(WindowEvent e)
    {
        if(jdk14Plus)
        {
            // Stores the shared page format, so the next dialog or print job starts from it.
            PrintController.saveCurrentPageFormat();
        }
        return;
    }

    // Unused.
    public void windowIconified(WindowEvent e) {}
    public void windowDeiconified(WindowEvent e) {}
    public void windowActivated(WindowEvent e) {}
    public void windowDeactivated(WindowEvent e) {}
}
