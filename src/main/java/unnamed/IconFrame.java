package unnamed;

import java.awt.Image;
import java.io.IOException;

import javax.swing.JFrame;

/**
 * Trivial extension to JFrame which sets said program's icon.
 */
public class IconFrame extends JFrame {

	private static final String iconPath = "prineto/img/frameicon16.jbm";
    /**
     * Shared by all frames and loaded once, by the first constructor whose load succeeds.
     */
    private static Image icon;

	public IconFrame() {
		loadIcon();
        if (icon != null)
			setIconImage(icon);
	}

    /**
     * Create new IconFrame with <code>title</code> in its titlebar
     */
    public IconFrame(String title) {
        super(title);
		// Closing must be handled by the caller. The no-argument constructor keeps JFrame's
		// default close operation.
		setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
        loadIcon();
        if (icon != null)
            setIconImage(icon);
    }

   /**
    * Loads the icon image. If this fails for whatever reason, 'icon'
    * stays null.
    */
    private static synchronized void loadIcon() {
		// synchronized keeps concurrent constructors from loading twice. A failed load leaves icon
		// null, and the next frame tries again.
		if (icon != null) return;
        try {
            icon = ImageLoader.getResourceImage(iconPath);
        } catch (IOException e) {}
    }
}
