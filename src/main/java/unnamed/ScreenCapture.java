/*
 * Lets the user press a toggle button, drag onto another native window and release to pick it,
 * using native calls to find, raise and grab that window. A pick gets a new id and is reported to
 * registered DataSink listeners, or, with no listeners, starts a low priority thread at once. The
 * thread raises the window, waits, grabs a frame, lowers it again, brings this program's window
 * back to front and passes the frame on, repeating while captureThread still names it. Frames go
 * to listeners with their index, or are framed with an 11 byte header and sent over the
 * DatagramSession in numbered chunks of at most 1200 bytes. The listeners vector, captureThread
 * and the id counter are read and changed under the object or class lock, shared between the event
 * thread and the capture thread.
 */
package unnamed;

import com.sun.media.util.WindowUtil;

import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ResourceBundle;
import java.util.Vector;

import javax.swing.JOptionPane;

import prineto.nativeinterface.ScreenCaptureNative;
import prineto.util.OS;

/**
 * Captures a native window as JPEG images and hands them to the registered
 * listeners, or sends them over the connection when there are none.
 */
public class ScreenCapture extends ScreenCaptureNative
        implements MouseListener, MouseMotionListener, Runnable {
    private static final String captureInstructions;
    private static final String shareButtonTooltip;
    private static final String invisibleWindowMessage;
    private static final String invisibleWindowHeader;

    static {
        ResourceBundle bundle = Messages.getBundle();
        captureInstructions = bundle.getString("captureInstructions");
        shareButtonTooltip = bundle.getString("shareButtonTooltip");
        invisibleWindowMessage = bundle.getString("invisibleWindowMessage");
        invisibleWindowHeader = bundle.getString("invisibleWindowHeader");
    }

    /**
     * Chunk payload size in bytes for sendImage; each packet adds a 20 byte header.
     */
    private static final int defaultFlag = 1;
    private static final int chunkSize = 1200;
    private static final String instructions = captureInstructions;
    public String crosshairPath = "prineto/img/screencap_crosshair.jbm";
    public String crosshairCursorPath = "prineto/img/screencap_crosshair_cursor.jbm";
    public String crosshairCursor16Path = "prineto/img/screencap_crosshair_cursor_16.jbm";
    public Image cursorImage;
    private static final String selectCommand = "SELECT";
    public int jpegQuality;
    private int delayMillis;
    /**
     * Shared by all instances and only advanced inside the synchronized nextId, so ids start at 0
     * and are not reused within one run.
     */
    private static volatile int idCounter = 0;
    private DatagramSession connection;
    private Thread captureThread;
    /**
     * Null whenever there are no listeners; notifyWindowCaptured and notifyFrame use that null to
     * choose between listeners and sending over the connection.
     */
    private Vector listeners;
    /**
     * Screen position of the button at press time; drag coordinates are relative to the button and
     * are added to it.
     */
    private int mouseStartX;
    private int mouseStartY;
    private int scratchValue;
    private int scratchValue2;
    /**
     * The window captured last, restored as the target when a drag ends over this program's own
     * window.
     */
    private int lastCaptureWindow;
    private int captureWindow;
    private boolean windowChanged;
    private int sessionId;
    /**
     * Built once by writeHeader; sendImage rewrites its length field for every image.
     */
    private byte[] headerBytes;
    private byte[] lastFrame;
    /**
     * Set by startCapture so the first pass after a start falls back to lastFrame when the grab
     * returns null.
     */
    private boolean forceFrame;

    public Integer windowId;
    private int frameIndex;
    private int sequenceNumber;

    /**
     * Static so the custom cursor is built once and shared by every instance.
     */
    private static Cursor crossHairCursor;
    private Cursor savedCursor;
    public ImageToggleButton captureComponent;

    {
        sequenceNumber = 0;
    }

    public ScreenCapture() {
        this(null);
    }

    public ScreenCapture(DatagramSession c) {
        // first of all be sure not to crash java if native dll not
        // loaded

        if (!ScreenCaptureNative.loaded) {
            System.err.println("ScreenCapture native library not loaded");
        }

        connection = c;

        // Without a connection sessionId stays 0 and sendImage sends nothing.
        if (connection != null)
            sessionId = connection.configId;

        try {

            cursorImage = ImageLoader.getResourceImage(crosshairPath);
            if (crossHairCursor == null) {
                // A 32 by 32 cursor image with its hot spot at 15, 15 is used when the platform
                // supports that size, otherwise the 16 by 16 image with its hot spot at 7, 7.
                Dimension d = java.awt.Toolkit.getDefaultToolkit().getBestCursorSize(32, 32);
                if (d.width == 32 && d.height == 32) {
                    crossHairCursor = Toolkit.getDefaultToolkit().createCustomCursor(
                            ImageLoader.getResourceImage(crosshairCursorPath),
                            new Point(15, 15), "crossHair");
                } else {
                    //cursor 16 * 16
                    crossHairCursor = Toolkit.getDefaultToolkit().createCustomCursor(
                            ImageLoader.getResourceImage(crosshairCursor16Path),
                            new Point(7, 7), "crossHair");
                }
            }

        } catch (Exception e) {
            System.err.println("Error: '" + e + "'");
            // When an image fails to load the constructor returns here, so the button is never
            // created and getComponent returns null, with quality and delay left at 0.
            return;
        }

        jpegQuality = 75;
        delayMillis = 2000;
        frameIndex = 0;

        // Initialize the button
        if (OS.isMacintosh()) {
            captureComponent = new MacButton(false);
        } else {
            captureComponent = new XpButton(false);
        }
        captureComponent.setIcon(cursorImage);
        captureComponent.setToolTipText(shareButtonTooltip);
        captureComponent.setFocusable(false);
        captureComponent.setMargin(new Insets(0, 0, 0, 0));
        // The same object listens to presses, drags and releases on the button, which drives the
        // window picking.
        captureComponent.addMouseListener(this);
        captureComponent.addMouseMotionListener(this);
    }

    public ScreenCapture(String address, int port, int ttl, int sendBufSize, int recBufSize, String mediaType) {
        this(createConnection(address, port, ttl, sendBufSize, recBufSize, mediaType));
    }

    public ImageToggleButton getComponent() {
        return captureComponent;
    }

    private static DatagramSession createConnection(String address, int port, int ttl, int sendBufSize, int recBufSize, String mediaType) {
        DatagramSession c = null;
        try {
            // Any failure while opening is printed and null is returned, giving a ScreenCapture
            // that can pick windows but cannot send.
            c = NetControl.getInstance().openSession(
                    new Mailbox(), new Mailbox(),
                    address, port, (byte) ttl, sendBufSize, recBufSize, mediaType, false);
        } catch (Exception e) {
            System.err.println("Couldn't create connection : " + e);
        }
        return c;
    }

    public static boolean isNativeLoaded() {
        return ScreenCaptureNative.loaded;
    }

    private void writeHeader() throws IOException {
        ByteArrayOutputStream objectBuffer = new ByteArrayOutputStream();
        DataOutputStream docDataBuffer = new DataOutputStream(objectBuffer);
        // Eleven bytes in all: one marker byte, a four byte length at offset 1, the four byte
        // session id and two zero bytes; sendImage relies on that offset and on the total of 11.
        docDataBuffer.write(161);
        docDataBuffer.writeInt(0); // overwritten with the length in sendImage()
        docDataBuffer.writeInt(sessionId);
        docDataBuffer.writeShort(0);
        headerBytes = objectBuffer.toByteArray();
    }

    public synchronized void addListener(DataSink listener) {
        if (listener == null)
            return;
        // The vector is created lazily on the first listener.
        if (listeners == null)
            listeners = new Vector();
        listeners.addElement(listener);
    }

    public synchronized void removeListener(DataSink listener) {
        if (listener == null)
            return;
        if (listeners == null)
            return;
        listeners.removeElement(listener);
        // Dropping the vector when it empties makes frames go over the connection again.
        if (listeners.isEmpty())
            listeners = null;
    }


    public synchronized void notifyStarted() {
        if (listeners != null) {
            // Each listener is told the current windowId when the capture thread starts, and the
            // same id is removed in notifyStopped when it ends.
            for (int i = 0; i < listeners.size(); i++)
                ((DataSink) listeners.elementAt(i)).deliverObject(windowId);
        }
    }

    public synchronized void notifyStopped() {
        if (listeners != null) {
            for (int i = 0; i < listeners.size(); i++)
                ((DataSink) listeners.elementAt(i)).removeObject(windowId);
        }
    }

    public synchronized void notifyWindowCaptured(int modifiers) {
        // Each pick gets a new id, even if the same window is picked again.
        windowId = new Integer(nextId());
        if (listeners != null) {
            for (int i = 0; i < listeners.size(); i++) {
                ((DataSink) listeners.elementAt(i)).sendNotification(
                        ScreenCaptureNative.getWindowTitle(captureWindow), modifiers);
            }
        } else {
            // Standalone, with no listener to start it, the picked window is sent at once and
            // then every delay until another window is picked.
            startCapture();
        }
    }

    /**
     * Listeners get each frame with its running index; without listeners the bytes are sent
     * directly.
     */
    public synchronized void notifyFrame(byte[] d, int imageLoc) {
        if (listeners != null) {
            for (int i = 0; i < listeners.size(); i++) {
                ((DataSink) listeners.elementAt(i)).sendBytes(windowId, d, imageLoc);
            }
        } else {
            sendImage(d);
        }
    }

    /**
     * Get capture delay (ms).
     *
     * @return delay
     */
    public int getDelay() {
        return delayMillis;
    }

    /**
     * Set capture delay (ms).
     *
     * @param delay delay time (ms)
     */
    public void setDelay(int delay) {
        delayMillis = delay;
    }

    /**
     * Set JPEG quality.
     *
     * @param n quality value
     */
    public void setQuality(int n) {
        jpegQuality = n;
    }

    public void mouseClicked(MouseEvent event) {
    }

    public void mouseMoved(MouseEvent event) {
    }

    public void mouseEntered(MouseEvent event) {
    }

    public void mouseExited(MouseEvent event) {
    }

    /**
     * Pressing stops any running capture so the old loop ends after its current pass, and on
     * Windows sends this program's window back so windows under it can be pointed at.
     */
    public void mousePressed(MouseEvent event) {
        if (captureComponent.isEnabled()) {
            Point location = event.getComponent().getLocationOnScreen();
            mouseStartX = location.x;
            mouseStartY = location.y;
            savedCursor = captureComponent.getCursor();
            captureComponent.setCursor(crossHairCursor);
            stopCapture();
            if (OS.isWindows()) {
                ScreenCaptureNative.toBack(com.sun.media.util.WindowUtil.getWindowHandle(
                        captureComponent.getTopLevelAncestor()));
            }
        }
    }

    public void mouseDragged(MouseEvent event) {
        if (ScreenCaptureNative.loaded && captureComponent.isEnabled()) {
            // The button relative drag position plus the press position gives the screen point
            // passed to the native lookup, which returns the handle under it.
            int win = setCaptureWindow(event.getX() + mouseStartX, event.getY() + mouseStartY);
            // Pointing at this program's own window is not a pick: the target reverts to the last
            // captured window and the release starts nothing.
            if (win != com.sun.media.util.WindowUtil.getWindowHandle(captureComponent.getTopLevelAncestor())) {
                windowChanged = true;
                captureWindow = win;
            } else {
                windowChanged = false;
                captureWindow = lastCaptureWindow;
            }
        }
    }

    public void mouseReleased(MouseEvent event) {
        if (captureComponent.isEnabled()) {
            captureComponent.setCursor(savedCursor);
            // Only a drag that ended over another window reports a pick; otherwise on Windows this
            // program's window is brought back to front.
            if (windowChanged) {
                notifyWindowCaptured(event.getModifiers());
            } else {
                if (OS.isWindows()) {
                    ScreenCaptureNative.toFront(com.sun.media.util.WindowUtil.getWindowHandle(
                            captureComponent.getTopLevelAncestor()),
                            com.sun.media.util.WindowUtil.getWindowHandle(
                                    captureComponent.getTopLevelAncestor()));
                }
            }
            windowChanged = false;
        }
    }


    /**
     * starts capturing the Window.
     */
    public synchronized void startCapture() {
        // A zero handle means no window has been picked, so nothing starts.
        if (captureWindow != 0) {

            setWindowOnTop(captureWindow, true);

            lastCaptureWindow = captureWindow;
            forceFrame = true;
            // Only one capture thread exists at a time; a second start while it runs just
            // retargets it and forces a frame.
            if (captureThread == null) {
                captureThread = ThreadUtil.createThread(this, "mStar - ScreenCapture");
                captureThread.setPriority(Thread.MIN_PRIORITY);
                captureThread.start();
            }
        }
    }

    /**
     * stops capturing
     */
    public synchronized void stopCapture() {
        // Clearing the field is the stop signal; the running thread sees it at the end of its
        // current pass and leaves the loop.
        captureThread = null;
    }

    public void run() {
        if (ScreenCaptureNative.loaded) {
            notifyStarted();

            frameIndex = 0;
            boolean inThread;
            // With the default delay each pass takes about 3 seconds: 1 second after raising the
            // window, the grab, then the 2000 ms delay.
            do {
            setWindowOnTop(captureWindow, true);
            try {

                if (!isWindowShowing(captureWindow)) {
                    JOptionPane.showOptionDialog(captureComponent.getTopLevelAncestor(),
                            invisibleWindowMessage, invisibleWindowHeader,
                            JOptionPane.DEFAULT_OPTION, JOptionPane.ERROR_MESSAGE, null,
                            DialogButtons.OK_BUTTON_NAMES,
                            DialogButtons.OK_BUTTON_NAMES[0]);
                    synchronized (this) {
                        // The field is only cleared if it still names this thread, so a thread
                        // started in the meantime is not stopped.
                        if (captureThread == Thread.currentThread()) {
                            captureThread = null;
                        }
                    }
                    break;
                }
                // Waits a second after raising the window before the grab.
                Thread.sleep(1000);
                byte[] newFrame = getWindowAsJpeg(captureWindow, jpegQuality);
                if (captureWindow != 0) {
                    setWindowOnTop(captureWindow, false);
                }
                // bring our own top-level window back to the front
                Component c = captureComponent;
                // Walks up to the outermost container, which is raised again after the grab so
                // this program is not left behind the captured window.
                while (c.getParent() != null) {
                    c = c.getParent();
                }
                if (c instanceof Window) {
                    if (OS.isWindows()) {
                        ScreenCaptureNative.toFront(com.sun.media.util.WindowUtil.getWindowHandle((Window) c), 0);
                    } else {
                        ((Window) c).toFront();
                    }
                }

                // Right after a start, a failed grab resends the last frame so receivers still get
                // one.
                if (newFrame == null && forceFrame)
                    newFrame = lastFrame;

                forceFrame = false;

                if (newFrame != null) {
                    notifyFrame(newFrame, frameIndex);
                    lastFrame = newFrame;
                    frameIndex++;
                }
                try {
                    Thread.sleep(delayMillis);
                } catch (InterruptedException ie) {
                }

            } catch (Throwable t) {
                System.err.println("ScreenCapture error:");
                t.printStackTrace();
            }
            // Continuous capture goes on until stopCapture() clears the thread; a snapshot stops
            // at once, so it takes one frame.
            synchronized (this) {
                inThread = captureThread != null &&
                        captureThread == Thread.currentThread();
            }
            } while (inThread);

            // Runs however the loop ended, including the invisible window case.
            notifyStopped();
        }
    }

    public void sendImage(byte[] image) {
        if (image != null && connection != null) {
            if (headerBytes == null) { // initialize
                try {
                    writeHeader();
                } catch (IOException e) {
                    System.err.println("Error when initializing ImagePage header.");
                    System.err.println(e);
                }
            }

            byte[] docData = image;
            int block = chunkSize;

            // The length field at offset 1 receives the image length plus the 11 header bytes,
            // which is the full length of the framed buffer.
            ByteUtils.writeInt(docData.length + 11, headerBytes, 1);

            byte[] headerAndData = new byte[docData.length + headerBytes.length];

            System.arraycopy(headerBytes, 0, headerAndData, 0, headerBytes.length);
            System.arraycopy(docData, 0, headerAndData, headerBytes.length, docData.length);

            docData = headerAndData;
            int docDataLength = docData.length;
            // For a 5000 byte image the framed length is 5011, giving 4 full chunks of 1200 and a
            // fifth chunk of 211 bytes.
            int pkgNbr = docDataLength / block;
            boolean rest = docDataLength % block > 0;

            if (rest)
                pkgNbr++;

            String storeCommand = "Image";
            byte[] docPageorder = new byte[]{2};

            try {
                for (int i = 0; i < pkgNbr; i++) {
                    boolean last = (i == pkgNbr - 1);
                    int bytesSize;

                    if (last)
                        bytesSize = docDataLength - block * (pkgNbr - 1);
                    else
                        bytesSize = block;

                    // The 20 extra bytes hold the packet header written next: marker 1, session 4,
                    // stream 1, sequence 4, total length 4, chunk size 2 and chunk index 4.
                    BufferOutputStream bufferOut = connection.allocateBuffer(bytesSize + 20);
                    DataOutputStream buffer = new DataOutputStream(bufferOut);

                    buffer.writeByte(184);
                    buffer.writeInt(sessionId);  // connectionId
                    buffer.writeByte(0);		   // streamId

                    // Every chunk of one image carries the same sequence number and the full
                    // length, so a receiver can group the chunks and place each one at index times
                    // chunk size.
                    buffer.writeInt(sequenceNumber);
                    buffer.writeInt(docDataLength);
                    buffer.writeShort(block);

                    buffer.writeInt(i);

                    buffer.write(docData, i * block, bytesSize);
                    connection.transport.push(bufferOut);

                    // Pauses 50 ms at chunks 0, 5, 10 and so on to spread the packets out.
                    if (i % 5 == 0) {
                        try {
                            Thread.sleep(50);
                        } catch (Exception e) {
                            System.err.println(" " + e);
                        }
                    }
                }
            } catch (Exception e) {
                System.err.println("Document video error: couldn't send image" + e);
            }
            // The sequence number advances once per image, even when sending failed part way.
            sequenceNumber++;
        }
    }

    /**
     * Static synchronized, so the read and increment of the counter happen under one class lock.
     */
    synchronized public static int nextId() {
        return idCounter++;
    }

    public static void printUsage() {
        System.out.println(
                "" +
                        "Usage: java prineto.app.screencap.ScreenCapture [-h] [-g <group>] [-p <port>] [-t TTL]\n" +
                        "\t-h         Shows this help\n" +
                        "\t-g <group> Sets the multicast group\n" +
                        "\t-p <port>  Sets the port number\n" +
                        "\t-t <TTL>   Sets the TTL to use\n" +
                        "\t-f <delay> Sets the delay in ms between updates\n" +
                        "\n" +
                        "The default group values are:  229.29.29.29/4444/3\n" +
                        "The default delay between updates is 2000ms\n\n");
    }


    public static void main(String args[]) {
        IconFrame frame = new IconFrame("ScreenCap");

        // default values
        String ip = "229.29.29.29";
        int port = 4444;
        int ttl = 3;
        int delay = 2000;
        // Options g, p and t take an argument and h does not; f, the delay, also takes an
        // argument.
        OptionParser parser = new OptionParser(args, "g:p:t:hf:");
        char opt = '\0';

        try {
            while ((opt = parser.nextOption()) != 0) {
                switch (opt) {
                    case 'g':
                        ip = parser.getOptionArgument();
                        break;
                    case 'p':
                        port = Integer.parseInt(parser.getOptionArgument());
                        break;
                    case 't':
                        ttl = Integer.parseInt(parser.getOptionArgument());
                        break;
                    case 'h':
                        // Printing help ends the program, so this case needs no break.
                        printUsage();
                        System.exit(0);
                    case 'f':
                        delay = Integer.parseInt(parser.getOptionArgument());
                        break;
                }
            }
        } catch (Exception oe) {
            // A bad number or option value prints the usage text and exits with status 1.
            System.err.println(oe);
            printUsage();
            System.exit(1);
        }
        // The button is shown in a frame and no listener is added, so each picked window is
        // captured and sent over the connection every delay.
        ScreenCapture capture = new ScreenCapture(ip, port, ttl, 0, 90, RtpConstants.MEDIA_WB_RELIABLE);
        capture.setDelay(delay);
        frame.getContentPane().add(capture.getComponent());
        frame.pack();
        frame.setVisible(true);
    }
}
