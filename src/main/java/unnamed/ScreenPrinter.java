/*
 * Prints a Page through the AWT PrintJob API on a separate thread, with one printed page for each
 * tile of the canvas. run() shows a wait cursor and asks the default Toolkit for a job. It then
 * derives a scale from printer to screen resolution and a tile size that fits inside a
 * quarter-inch margin. Each tile is painted by canvas.paint into an ARGB image, and the image is
 * drawn onto its own page, in reverse order when the job wants the last page first.
 */
package unnamed;

import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.PrintJob;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.image.BufferedImage;

public class ScreenPrinter implements Runnable {

    /**
     * Read once when the class loads and passed to getPrintJob as the job title.
     */
    private static final String header = Messages.getBundle().getString("printCurrentPageHeader");
    public Frame frame;
    public Page canvas;

    /**
     * Creates a printer for the specified parent frame and canvas.
     */
    public ScreenPrinter(Frame frame, Page canvas) {
        this.frame = frame;
        this.canvas = canvas;
    }

    public void startPrintThread() {
        ThreadUtil.createThread(this, "mStar - WB Printer").start();
    }

    /**
     * This method is part of a Runnable to handle printing in a secondary thread.
     */
    public void run() {
        frame.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
        // getPrintJob shows the print dialog and returns null if the user cancels; then only the
        // cursor is restored.
        PrintJob printjob = Toolkit.getDefaultToolkit().getPrintJob(frame, header, null);
        if(printjob != null) {
            Dimension canvasSize = canvas.computeSize();
            Dimension pageSize = new Dimension(printjob.getPageDimension().width, printjob.getPageDimension().height);
            int screenResolution = Toolkit.getDefaultToolkit().getScreenResolution();
            int pageResolution = printjob.getPageResolution();
            // Printer pixels per screen pixel, never below 1. A 300 dpi printer and a 96 dpi
            // screen give 3.125, while a 72 dpi page on a 96 dpi screen is held at 1 instead of
            // 0.75.
            double scale = (double)pageResolution / (double)screenResolution;
            if(scale < 1.0D)
                scale = 1.0D;
            // getPageResolution is in pixels per inch, so each margin is a quarter inch; at 72
            // that is 18 on every side.
            Insets insets = new Insets(pageResolution / 4, pageResolution / 4, pageResolution / 4, pageResolution / 4);
            pageSize.width -= insets.left + insets.right;
            pageSize.height -= insets.top + insets.bottom;
            // Tile size in canvas pixels. A 576-wide printable area at scale 1 gives 576, so a
            // 1200-wide canvas gets lastColumn 2 and spans three columns.
            int tileWidth = (int)Math.round((double)pageSize.width / scale);
            int tileHeight = (int)Math.round((double)pageSize.height / scale);
            // lastColumn and lastRow are the index of the last tile. The loops include them, so a
            // partly filled last tile is printed too.
            int lastColumn = canvasSize.width / tileWidth;
            int lastRow = canvasSize.height / tileHeight;
            // lastPageFirst reports that the printer wants pages in reverse, so tiles are then
            // visited from the bottom-right.
            if(printjob.lastPageFirst()) {
                for(int row = lastRow; row >= 0; row--) {
                    for(int column = lastColumn; column >= 0; column--) {
                        Graphics graphics = printjob.getGraphics();
                        if(graphics != null) {
                            // The translation is applied before scaling, so the offset is in page
                            // units. Column c starts at canvas x = c * pageSize.width / scale,
                            // which is about c * tileWidth, and the clip, in the same units,
                            // limits the image to one page.
                            Rectangle rectangle = new Rectangle(column * pageSize.width, row * pageSize.height, pageSize.width, pageSize.height);
                            // Each tile is painted into its own image and then drawn onto the page.
                            BufferedImage image = new BufferedImage(pageSize.width, pageSize.height, BufferedImage.TYPE_INT_ARGB);
                            Graphics2D graphics2d = image.createGraphics();
                            graphics2d.translate(-rectangle.x, -rectangle.y);
                            graphics2d.setClip(rectangle);
                            graphics2d.scale(scale, scale);
                            canvas.paint(graphics2d);
                            graphics2d.dispose();
                            synchronized(frame.getTreeLock()) {
                                graphics.drawImage(image, insets.left, insets.top, frame);
                            }
                            // Disposing the page's Graphics sends that page, so every tile becomes
                            // a separate sheet.
                            graphics.dispose();
                            image.flush();
                        }
                    }

                }

            } else {
                // Same per-tile steps, row by row from the top-left tile.
                for(int row = 0; row <= lastRow; row++) {
                    for(int column = 0; column <= lastColumn; column++) {
                        Graphics graphics = printjob.getGraphics();
                        if(graphics != null) {
                            Rectangle rectangle = new Rectangle(column * pageSize.width, row * pageSize.height, pageSize.width, pageSize.height);
                            BufferedImage image = new BufferedImage(pageSize.width, pageSize.height, BufferedImage.TYPE_INT_ARGB);
                            Graphics2D graphics2d = image.createGraphics();
                            graphics2d.translate(-rectangle.x, -rectangle.y);
                            graphics2d.setClip(rectangle);
                            graphics2d.scale(scale, scale);
                            canvas.paint(graphics2d);
                            graphics2d.dispose();
                            synchronized(frame.getTreeLock()) {
                                graphics.drawImage(image, insets.left, insets.top, frame);
                            }
                            graphics.dispose();
                            image.flush();
                        }
                    }

                }

            }
            // Ends the job once every tile has been sent.
            printjob.end();
        }
        // The wait cursor is cleared whether or not a job was started.
        frame.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
    }

}
