package unnamed;

import java.awt.Image;

import javax.swing.KeyStroke;

import prineto.gfx.PrinetoMainFrame;

/**
 *  A menu entry for the menu bar in a window.
 */
public class MenuEntry {
    /** The name of the menu entry. */
    public String name;
    /** The accelerator to find the menu entry, if any. */
    public KeyStroke accelerator;
    /** The mnemonic to find the menu entry, or 0 if none. */
    public char mnemonic;
    /** The icon for this menu entry, if any. */
    public Image icon;
    /** The parent frame. */
    public PrinetoMainFrame frame;
    /** Enabled or disabled? */
    public boolean enabled;

    /**
     *  Creates a new MenuEntry instance with <code>name</code> as name,
     *  <code>accelerator</code> as accelerator, <code>
     *  mnemonic</code> as mnemonic, <code> icon</code> as icon and
     *  <code>frame</code> as parent frame. If this menu entry exists
     *  purely as a structuring element without being directly clicked, <code>
     *  mnemonic</code> can be 0.
     */
    public MenuEntry(String name, KeyStroke accelerator,
                     char mnemonic, Image icon,
                     PrinetoMainFrame frame) {
        // The enabled flag is not set here, so a new entry starts disabled until setEnabled(true)
        // is called. A mnemonic of 0 means the entry has none.
        this.name = name;
        this.accelerator = accelerator;
        this.mnemonic = mnemonic;
        this.icon = icon;
        this.frame = frame;
    }

    /** 
     *  Sets the enabled status of the menu entry.
     */
    public void setEnabled(boolean enable) {
        // The fields are public, so the flag can also change without this method.
        enabled = enable;
    }

    /** 
     *  Queries the enabled status of the menu entry.
     */
    public boolean isEnabled() {
        return enabled;
    }
}
