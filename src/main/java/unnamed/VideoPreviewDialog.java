/*
 * A modal dialog showing a live preview from a native video capture device in a fixed-size canvas,
 * with buttons to open the device's source and format dialogs and to close it. The static block
 * loads the message strings and the native library once per class. The constructor builds the
 * layout, opens the device and hands the canvas to PreviewThread, which blocks until the preview
 * is attached. Source and format actions run on a worker thread with all buttons disabled until
 * run finishes. Pressing Close or closing the window ends in releaseResources.
 */
package unnamed;

import java.awt.BorderLayout;
import java.awt.Canvas;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.util.ResourceBundle;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JPanel;

import prineto.nativeinterface.DeviceHandlerNative;
import prineto.nativeinterface.NoPreviewException;
import prineto.nativeinterface.VideoDeviceException;
import prineto.util.ErrorMessage;

/**
 *
 * Video preview dialog.
 *
 */
public class VideoPreviewDialog extends JDialog implements ActionListener,
        Runnable, WindowListener
{

    /**
     * Values for action, telling run which native dialog to open.
     */
    private static final int SOURCE_ACTION = 0;

    private static final int FORMAT_ACTION = 1;

    /**
     * True only if the native functions were successfully loaded.
     */
    private static boolean nativeLoaded = false;

    private final static String errorHeader;

    private final static String errorMessage;

    private final static String sourceButtonText;

    private final static String formatButtonText;

    private final static String closeButtonText;

    private final static String unsuitableFormatMessage;

    private final static String unsuitableFormatHeader;

    private final static String unsupportedFormatMessage;

    private final static String unsupportedFormatHeader;

    /**
     * Static, so each new dialog replaces the canvas shared by all instances.
     */
    private static Canvas previewCanvas;

    /**
     * Set by actionPerformed just before it starts the worker thread that reads it in run.
     */
    private int action;

    private JButton sourceButton;

    private JButton formatButton;

    private JButton closeButton;

    private DeviceHandlerNative deviceHandler;

    private JPanel previewPanel;

    private PreviewThread previewThread;

    private JPanel contentPanel;

    private JPanel buttonPanel;
    static
    {
        // A missing key makes getString throw during class initialization, before the library is
        // loaded.
        ResourceBundle msg = Messages.getBundle();
        errorHeader = msg.getString("videoGrabbingErrorHeader");
        errorMessage = msg.getString("videoGrabbingErrorMessage");
        sourceButtonText = msg.getString("sourceButtonName");
        formatButtonText = msg.getString("formatButtonName");
        closeButtonText = msg.getString("closeButtonName");
        unsuitableFormatMessage = msg.getString("unsuitableFormatMessage");
        unsuitableFormatHeader = msg.getString("unsuitableFormatHeader");
        unsupportedFormatMessage = msg.getString("unsupportedFormatMessage");
        unsupportedFormatHeader = msg.getString("unsupportedFormatHeader");

        try
        {
            // Caught as Throwable because a missing library raises UnsatisfiedLinkError, an Error;
            // the failure is only reported, and nativeLoaded stays false.
            System.loadLibrary("mVideo");
            nativeLoaded = true;
        }
        catch (Throwable e)
        {
            ErrorMessage.showErrorMessage(null, errorHeader, errorMessage, "");
        }
    }

    /**
     * Default contructor, uses default device.
     */
    public VideoPreviewDialog() throws VideoDeviceException, NoPreviewException
    {
        // Uses capture device 0 and no parent frame.
        this(0, null);
    }

    /**
     * Constructor, specify which capture device to use.
     */
    public VideoPreviewDialog(int captureID, JFrame parent) throws VideoDeviceException,
            NoPreviewException
    {
        super(parent);
        setTitle("Video Preview");
        GridBagLayout g = new GridBagLayout();
        GridBagConstraints c = new GridBagConstraints();

        setResizable(false);
        setModal(true);
        // Closing the window disposes it, so windowClosed releases the device.
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);

        sourceButton = new JButton(sourceButtonText);
        formatButton = new JButton(formatButtonText);
        closeButton = new JButton(closeButtonText);

        contentPanel = new JPanel();
        contentPanel.setLayout(new BorderLayout());

        buttonPanel = new JPanel();
        buttonPanel.setLayout(new FlowLayout());

        previewPanel = new JPanel();
        previewPanel.setLayout(g);

        // The panel is 4 pixels larger in each direction than the largest canvas size of 352x288,
        // which leaves a black border.
        previewPanel.setPreferredSize(new Dimension(356, 292));
        previewPanel.setBackground(Color.black);
        previewCanvas = new Canvas();
        previewCanvas.setSize(352, 288);

        // Centered with full weight, so a smaller canvas stays in the middle of the black panel.
        c.anchor = GridBagConstraints.CENTER;
        c.weightx = 1.0;
        c.weighty = 1.0;
        g.setConstraints(previewCanvas, c);
        previewPanel.add(previewCanvas);

        buttonPanel.add(sourceButton);
        buttonPanel.add(formatButton);
        buttonPanel.add(closeButton);

        contentPanel.add(previewPanel, BorderLayout.CENTER);
        contentPanel.add(buttonPanel, BorderLayout.SOUTH);

        sourceButton.addActionListener(this);
        formatButton.addActionListener(this);

        closeButton.addActionListener(this);
        addWindowListener(this);

        getContentPane().add(contentPanel);

        pack();
        
        deviceHandler = new DeviceHandlerNative();
        deviceHandler.open(captureID, "test", -1, 2,
                false);
        
        // Blocks until the preview window is attached, and throws NoPreviewException if attaching
        // failed, after the opened device is released.
        try
        {
            previewThread = new PreviewThread(deviceHandler, previewCanvas);
        }
        catch (NoPreviewException e)
        {
            // Closes the device that was just opened before the exception leaves the constructor.
            releaseResources();
            throw e;
        }

        int w = deviceHandler.getWidth();
        int h = deviceHandler.getHeight();

        // Unlike run, only the width is checked here: a width of 352 or less keeps the device
        // size, such as 320x240, while wider formats are shown at 352x288.
        if (w <= 352)
        {
            previewCanvas.setSize(w, h);
        }
        else
        {
            previewCanvas.setSize(352, 288);
        }

        previewPanel.invalidate();
        previewPanel.validate();
    }

    /**
     * Repeated calls skip the device close, because deviceHandler is set to null after the first
     * call.
     */
    public void releaseResources()
    {
        if (deviceHandler != null)
        {
            deviceHandler.close();
            deviceHandler = null;
        }
        if (previewThread != null)
        {
            previewThread = null;
        }
        removeAll();
        setVisible(false);
    }

    /**
     * Runs on the worker thread started by actionPerformed and reads the action it set. The
     * buttons are re-enabled at the end for either action.
     */
    public void run()
    {
        switch (action)
        {
            case SOURCE_ACTION:
            {
                deviceHandler.showvideosourcedialog();
                break;
            }
            case FORMAT_ACTION:
            {
                deviceHandler.showvideoformatdialog();

                int w = deviceHandler.getWidth();
                int h = deviceHandler.getHeight();

                // Formats up to 352x288 keep their size, and a narrower one such as 320x240 also
                // gets the unsuitable warning. Larger formats are shown at 352x288, and only a
                // width over 384 gets the unsupported warning, so 384x288 passes silently.
                if (w <= 352 && h <= 288)
                {

                    previewCanvas.setSize(w, h);

                    previewPanel.invalidate();
                    previewPanel.validate();

                    if (w < 352)
                    {
                        ErrorMessage.showErrorMessage(this,
                                unsuitableFormatHeader, unsuitableFormatMessage, "");
                    }
                }
                else
                {
                    previewCanvas.setSize(352, 288);

                    previewPanel.invalidate();
                    previewPanel.validate();

                    if (w > 384)
                    {
                        ErrorMessage.showErrorMessage(this,
                                unsupportedFormatHeader, unsupportedFormatMessage, "");
                    }
                }
                break;
            }
        }

        sourceButton.setEnabled(true);
        formatButton.setEnabled(true);
        closeButton.setEnabled(true);
    }

    public void actionPerformed(ActionEvent e)
    {
        // Buttons are disabled before the thread starts, so no second action can begin until run
        // re-enables them.
        if (e.getSource() == sourceButton)
        {
            formatButton.setEnabled(false);
            sourceButton.setEnabled(false);
            closeButton.setEnabled(false);
            action = SOURCE_ACTION;
            ThreadUtil.createThread(this, "mStar - Video Preview").start();
        }
        else if (e.getSource() == formatButton)
        {
            formatButton.setEnabled(false);
            sourceButton.setEnabled(false);
            closeButton.setEnabled(false);
            action = FORMAT_ACTION;
            ThreadUtil.createThread(this, "mStar - Video Preview").start();
        }
        else if (e.getSource() == closeButton)
        {
            // Close releases the device and hides the dialog without disposing it.
            releaseResources();
        }
    }

    public void windowClosing(WindowEvent e)
    {
    }

    public void windowOpened(WindowEvent e)
    {
    }

    public void windowClosed(WindowEvent e)
    {
        releaseResources();
    }

    public void windowIconified(WindowEvent e)
    {
    }

    public void windowDeiconified(WindowEvent e)
    {
    }

    public void windowActivated(WindowEvent e)
    {
    }

    public void windowDeactivated(WindowEvent e)
    {
    }

    /**
     * Opens a dialog on device 0; because it is modal, setVisible blocks until the dialog is
     * hidden.
     */
    public static void main(String args[])
    {
        Component c = null;
        try
        {
            c = new VideoPreviewDialog();
        }
        catch (Exception e)
        {
            System.err.println("" + e);
        }
        c.setVisible(true);
    }
}
