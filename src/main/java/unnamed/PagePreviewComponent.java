package unnamed;

import ice.storm.StormPrinter;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Rectangle;

import javax.swing.JComponent;

/**
 * Page preview component that displays the page provided by the StormPrinter
 * object.
 *
 */
public class PagePreviewComponent
    extends JComponent
{
    /** Prints to this page when paint is called. */
    private StormPrinter
        printer;

    /** The pages width. */
    private int
        pageWidth;

    /** The pages height. */
    private int
        pageHeight;

    /** The pages imageable area. */
    private Rectangle
        imageableArea;

    /**
     * When true, a gray outline marks the imageable area.
     */
    private boolean
        showImageableArea;

    /**
     * Creates a new pagePreviewComponent.
     *
     * @param printer The StormPrinter used to print.
     * @param pageWidth The page width in points.
     * @param pageHeight The page height in points.
     * @param imageableArea The areas that printer can print on.
     * @param showImageableArea Set to true to show printable area.
     */
    public PagePreviewComponent(StormPrinter printer,
                                int pageWidth, int pageHeight,
                                Rectangle imageableArea,
                                boolean showImageableArea)
    {
        this.printer = printer;
        this.pageWidth = pageWidth;
        this.pageHeight = pageHeight;
        // A null area means the whole page is printable.
        if( imageableArea == null )
        {
            this.imageableArea = new Rectangle( 0, 0, pageWidth, pageHeight );
        }
        else
        {
            this.imageableArea = imageableArea;
        }
        this.showImageableArea = showImageableArea;
    }

    /**
     * Sets the StormPrinter used to generate contents of preview.
     *
     * @param printer The printer.
     */
    public void setPrinter(StormPrinter printer)
    {
        this.printer = printer;
    }

    /**
     * Sets the size of the page and the area we can print on.
     *
     * @param pageWidth The pages width.
     * @param pageHeight The pages height.
     * @param imageableArea The area where the printer can print on the page.
     */
    public void setPage(int pageWidth, int pageHeight, Rectangle imageableArea)
    {
        this.pageWidth = pageWidth;
        this.pageHeight = pageHeight;
        if(imageableArea == null)
        {
            this.imageableArea = new Rectangle(0, 0, pageWidth, pageHeight);
        }
        else
        {
            this.imageableArea = imageableArea;
        }
    }

    /**
     * Shows a little box around the printable area.
     *
     * @param show showImageableArea true will draw the printable area.
     */
    public void setShowImageableArea(boolean show)
    {
        this.showImageableArea = show;
    }
    
    /**
     * Paints the content of the component.
     *
     * @param graphics The graphics object used to paint.
     */
    public void paint(Graphics graphics)
    {
        Dimension comp = getSize();
        // Find page positions.
        int pageStartX = 0;
        int pageStartY = 0;
        // One pixel per point, no scaling. On each axis the page is centred only if it fits with
        // 10 pixels to spare, otherwise it starts at 0. With 800 pixels and a 595 page, x = (800 -
        // 595) / 2 - 5 = 97, which centres page plus shadow.
        if( pageWidth < comp.width - 10 )
        {
            pageStartX = (comp.width - pageWidth) / 2 - 5;
        }
        if( pageHeight < comp.height - 10 )
        {
            pageStartY = (comp.height - pageHeight) / 2 - 5;
        }
        // Fill page with white background.
        graphics.setColor( Color.white );
        graphics.fillRect( pageStartX, pageStartY, pageWidth, pageHeight );
        // Generate a creator canvas.
        Graphics printCanvas = graphics.create(
            pageStartX + imageableArea.x, pageStartY + imageableArea.y,
            imageableArea.width, imageableArea.height);
        // Print in printCanvas.
        printer.printPage( printCanvas );
        // printCanvas has its origin at the imageable corner and is clipped to that area, so the
        // printer draws in the same coordinates as on paper. It is disposed before drawing
        // continues on graphics.
        printCanvas.dispose();
        // Draw border and shadow.
        graphics.setColor( Color.black );
        graphics.drawRect( pageStartX, pageStartY, pageWidth, pageHeight );
        // A 10-pixel shadow on the right and bottom, starting 10 pixels in from the corner.
        graphics.fillRect( pageStartX + pageWidth, pageStartY + 10, 10,
                           pageHeight );
        graphics.fillRect( pageStartX + 10, pageStartY + pageHeight,
                           pageWidth - 10, 10 );
        if(showImageableArea)
        {
            graphics.setColor( Color.gray );
            graphics.drawRect( pageStartX + imageableArea.x,
                               pageStartY + imageableArea.y,
                               imageableArea.width, imageableArea.height );
        }
    }

    /**
     * Gets the size that this component is best shown at.
     *
     * @return The preferred size of this component.
     */
    public Dimension getPreferredSize()
    {
        // The 20 extra pixels leave room for the 10-pixel shadow and the centring margin used in
        // paint.
        return( new Dimension( pageWidth + 20, pageHeight + 20 ) );
    }
}
