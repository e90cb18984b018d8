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
     * The header text is looked up once, when the class loads.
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
        // getPrintJob returns null when the user cancels, and then only the cursor is reset.
        PrintJob printjob = Toolkit.getDefaultToolkit().getPrintJob(frame, header, null);
        if(printjob != null) {
            Dimension dimension = canvas.computeSize();
            Dimension dimension1 = new Dimension(printjob.getPageDimension().width, printjob.getPageDimension().height);
            int i = Toolkit.getDefaultToolkit().getScreenResolution();
            int j = printjob.getPageResolution();
            // Printer pixels per screen pixel, never below 1. For example, 300/96 = 3.125.
            double d = (double)j / (double)i;
            if(d < 1.0D)
                d = 1.0D;
            // Margins are a quarter of the page resolution on every side. At 72 this is 18 on each
            // side.
            Insets insets = new Insets(j / 4, j / 4, j / 4, j / 4);
            dimension1.width -= insets.left + insets.right;
            dimension1.height -= insets.top + insets.bottom;
            int k = (int)Math.round((double)dimension1.width / d);
            int l = (int)Math.round((double)dimension1.height / d);
            // i1 and j1 are the index of the last tile. The loops include them, so a partly filled
            // last tile is printed too.
            int i1 = dimension.width / k;
            int j1 = dimension.height / l;
            // Tiles are visited in reverse when the job asks for the last page first.
            if(printjob.lastPageFirst()) {
                for(int k1 = j1; k1 >= 0; k1--) {
                    for(int l1 = i1; l1 >= 0; l1--) {
                        Graphics graphics = printjob.getGraphics();
                        if(graphics != null) {
                            Rectangle rectangle = new Rectangle(l1 * dimension1.width, k1 * dimension1.height, dimension1.width, dimension1.height);
                            // Each tile is painted into its own image and then drawn onto the page.
                            BufferedImage bufferedimage1 = new BufferedImage(dimension1.width, dimension1.height, BufferedImage.TYPE_INT_ARGB);
                            Graphics2D graphics2d = bufferedimage1.createGraphics();
                            graphics2d.translate(-rectangle.x, -rectangle.y);
                            graphics2d.setClip(rectangle);
                            graphics2d.scale(d, d);
                            canvas.paint(graphics2d);
                            graphics2d.dispose();
                            synchronized(frame.getTreeLock()) {
                                graphics.drawImage(bufferedimage1, insets.left, insets.top, frame);
                            }
                            // Each getGraphics() call starts a new page, and dispose() finishes
                            // it.
                            graphics.dispose();
                            bufferedimage1.flush();
                        }
                    }

                }

            } else {
                for(int l2 = 0; l2 <= j1; l2++) {
                    for(int i3 = 0; i3 <= i1; i3++) {
                        Graphics graphics1 = printjob.getGraphics();
                        if(graphics1 != null) {
                            Rectangle rectangle1 = new Rectangle(i3 * dimension1.width, l2 * dimension1.height, dimension1.width, dimension1.height);
                            BufferedImage bufferedimage2 = new BufferedImage(dimension1.width, dimension1.height, BufferedImage.TYPE_INT_ARGB);
                            Graphics2D graphics2d1 = bufferedimage2.createGraphics();
                            graphics2d1.translate(-rectangle1.x, -rectangle1.y);
                            graphics2d1.setClip(rectangle1);
                            graphics2d1.scale(d, d);
                            canvas.paint(graphics2d1);
                            graphics2d1.dispose();
                            synchronized(frame.getTreeLock()) {
                                graphics1.drawImage(bufferedimage2, insets.left, insets.top, frame);
                            }
                            graphics1.dispose();
                            bufferedimage2.flush();
                        }
                    }

                }

            }
            printjob.end();
        }
        frame.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
    }

}
