package prineto.nativeinterface;

import java.awt.Color;
import java.awt.EventQueue;
import java.awt.Graphics;
import java.awt.GraphicsEnvironment;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.awt.geom.Area;
import java.io.File;
import java.util.Vector;
import java.util.concurrent.TimeUnit;

import javax.swing.JWindow;
import javax.swing.event.MouseInputAdapter;

/**
 * Stand-in for the "mVNC" native library: it starts and stops the VNC server program it is
 * given (on Linux Debian's x11vnc, on this display, on loopback only, with the password file it
 * is given) and shows the window selector, a hollow frame around the area to share that is moved
 * by dragging its border and resized by dragging its lower right corner. Each change of the area
 * is reported to windowChanged.
 */
public class VNCServerNative {

    public static boolean loaded = true;

    private static final int BORDER = 4;
    private static final int TITLE = 16;

    private Process server;
    private JWindow selector;

    /** Told the area to share, in screen coordinates, each time it changes. */
    public void windowChanged(int x, int y, int width, int height) {
    }

    /** Shows the selector around the area; -1 for x and y centres it on the first screen. */
    public boolean initServer(int x, int y, int width, int height, int quality, final String title) {
        if (x < 0 || y < 0) {
            Rectangle screen = GraphicsEnvironment.isHeadless() ? new Rectangle(0, 0, width * 2, height * 2)
                : GraphicsEnvironment.getLocalGraphicsEnvironment().getMaximumWindowBounds();
            x = screen.x + (screen.width - width) / 2;
            y = screen.y + (screen.height - height) / 2;
        }
        windowChanged(x, y, width, height);
        if (GraphicsEnvironment.isHeadless()) {
            return true;
        }
        final Rectangle area = new Rectangle(x, y, width, height);
        EventQueue.invokeLater(new Runnable() {
            public void run() {
                showSelector(area, title);
            }
        });
        return true;
    }

    public boolean closeServer() {
        EventQueue.invokeLater(new Runnable() {
            public void run() {
                if (selector != null) {
                    selector.dispose();
                    selector = null;
                }
            }
        });
        return true;
    }

    /** Both strings end in a NUL; the password argument is the path of the password file. */
    public void startServer(byte[] exe, int port, byte[] passwordArg) {
        Vector command = new Vector();
        command.addElement(cString(exe));
        command.addElement("-rfbport");
        command.addElement(Integer.toString(port));
        command.addElement("-localhost");
        command.addElement("-shared");
        command.addElement("-forever");
        command.addElement("-q");
        String password = cString(passwordArg);
        if (password.length() > 0) {
            command.addElement("-rfbauth");
            command.addElement(password);
        } else {
            command.addElement("-nopw");
        }
        try {
            ProcessBuilder builder = new ProcessBuilder(command);
            builder.redirectErrorStream(true);
            builder.redirectOutput(new File(System.getProperty("java.io.tmpdir"), "x11vnc.log"));
            synchronized (this) {
                stopServer();
                server = builder.start();
            }
        } catch (Exception e) {
            System.err.println("VNC server could not be started: " + e);
        }
    }

    public synchronized void stopServer() {
        if (server != null) {
            // x11vnc at times holds off SIGTERM; it is killed if it does not end by itself
            server.destroy();
            try {
                if (!server.waitFor(2, TimeUnit.SECONDS)) {
                    server.destroyForcibly().waitFor();
                }
            } catch (InterruptedException e) {
            }
            server = null;
        }
    }

    private static String cString(byte[] bytes) {
        int n = 0;
        while (n < bytes.length && bytes[n] != 0) {
            n++;
        }
        return new String(bytes, 0, n);
    }

    private void showSelector(Rectangle area, final String title) {
        if (selector != null) {
            selector.dispose();
        }
        selector = new JWindow() {
            public void paint(Graphics g) {
                g.setColor(Color.red);
                g.fillRect(0, 0, getWidth(), getHeight());
                g.setColor(Color.white);
                g.drawString(title, BORDER, TITLE - 4);
            }
        };
        selector.setAlwaysOnTop(true);
        MouseInputAdapter dragger = new MouseInputAdapter() {
            private int lastX, lastY;
            private boolean resizing;

            public void mousePressed(MouseEvent e) {
                lastX = e.getXOnScreen();
                lastY = e.getYOnScreen();
                resizing = e.getX() > selector.getWidth() - 16 && e.getY() > selector.getHeight() - 16;
            }

            public void mouseDragged(MouseEvent e) {
                Rectangle r = selector.getBounds();
                if (resizing) {
                    r.width = Math.max(r.width + e.getXOnScreen() - lastX, 64);
                    r.height = Math.max(r.height + e.getYOnScreen() - lastY, 64);
                } else {
                    r.translate(e.getXOnScreen() - lastX, e.getYOnScreen() - lastY);
                }
                lastX = e.getXOnScreen();
                lastY = e.getYOnScreen();
                placeSelector(r);
            }

            public void mouseReleased(MouseEvent e) {
                Rectangle r = selector.getBounds();
                windowChanged(r.x + BORDER, r.y + TITLE, r.width - 2 * BORDER, r.height - TITLE - BORDER);
            }
        };
        selector.addMouseListener(dragger);
        selector.addMouseMotionListener(dragger);
        placeSelector(new Rectangle(area.x - BORDER, area.y - TITLE,
            area.width + 2 * BORDER, area.height + TITLE + BORDER));
        selector.setVisible(true);
    }

    /** Gives the selector the bounds and, where the display can, a hole over the shared area. */
    private void placeSelector(Rectangle r) {
        selector.setBounds(r);
        try {
            Area ring = new Area(new Rectangle(0, 0, r.width, r.height));
            ring.subtract(new Area(new Rectangle(BORDER, TITLE, r.width - 2 * BORDER, r.height - TITLE - BORDER)));
            selector.setShape(ring);
        } catch (UnsupportedOperationException e) {
        }
    }
}
