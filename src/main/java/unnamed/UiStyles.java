/*
 * Creates Swing components styled per platform. On Macintosh, and mostly under the Windows XP
 * theme, it returns stock components; elsewhere it applies custom UI delegates, bevel borders and
 * one shared background colour. That colour is chosen once at class load and also served through
 * getBackgroundFor, which LevelMeter2 uses when painting. The remaining helpers detect popup
 * triggers, register mouse listeners recursively and turn keystrokes into text.
 */
package unnamed;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Insets;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComboBox;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.JSlider;
import javax.swing.JSplitPane;
import javax.swing.JToolBar;
import javax.swing.KeyStroke;
import javax.swing.ScrollPaneConstants;
import javax.swing.border.AbstractBorder;
import javax.swing.border.BevelBorder;
import javax.swing.border.LineBorder;
import javax.swing.plaf.basic.BasicSplitPaneUI;

import prineto.util.OS;

/**
 * This Class holds usefull methods for the general program Styles
 */

public class UiStyles {
   /**
    * Set once in the static initializer, white under the XP theme and gray 208 otherwise, and
    * never changed afterwards.
    */
   private static Color backgroundColor;

   static {
      if (OS.isWindowsXPTheme())
         backgroundColor = Color.white;
      else
         backgroundColor = new Color(208, 208, 208);
   }

   private UiStyles() {/* EMPTY */
   }

   /**
    * Returns a non default border for the given OS - XPTheme runs with default on Win
    */
   public static AbstractBorder createBevelBorder() {
      // The highlight colours are one and two steps brighter than the background, and the shadow
      // colours are two and one steps darker.
      if (OS.isMacintosh() || OS.isWindowsXPTheme())
         return new BevelBorder(BevelBorder.LOWERED);
      else
         return new BevelBorder(BevelBorder.LOWERED, backgroundColor.brighter(),
               backgroundColor.brighter().brighter(), backgroundColor.darker().darker(),
               backgroundColor.darker());
   }

   /**
    * Returns a non default line border for the given OS - XPTheme runs with default on Win
    */
   public static AbstractBorder createLineBorder() {
      if (OS.isWindowsXPTheme())
         return new LineBorder(new Color(128, 128, 128), 1);
      else
         return new LineBorder(new Color(105, 105, 105), 1);
   }

   /*
    * Give scroll bar appearance other than win default
    */
   public static void applyScrollBarStyle(JScrollBar scrollBar) {
      if (!OS.isMacintosh() && !OS.isWindowsXPTheme())
         scrollBar.setUI(new ColoredScrollBarUI());
   }

   /*
    * Creates a scroll bar with a color schema other than the win default
    */
   public static JScrollBar createScrollBar(int orientation) {
      if (OS.isMacintosh() || OS.isWindowsXPTheme())
         return new JScrollBar(orientation);
      else {
         JScrollBar s = new JScrollBar(orientation);
         s.setUI(new ColoredScrollBarUI());
         return s;
      }
   }

   /*
    * Return a scroll pane using nonDefault border and ScrollBar-UI
    */
   public static JScrollPane createScrollPane(Container c) {
      // Both scroll bars are always shown. On Macintosh and XP the pane has no border; elsewhere
      // the bars get the coloured UI and the pane gets a bevel border.
      if (OS.isMacintosh() || OS.isWindowsXPTheme()) {
         JScrollPane ret = new JScrollPane(c,
               ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS,
               ScrollPaneConstants.HORIZONTAL_SCROLLBAR_ALWAYS);
         ret.setBorder(null);
         return ret;
      }

      JScrollPane ret = new JScrollPane(c,
            ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS,
            ScrollPaneConstants.HORIZONTAL_SCROLLBAR_ALWAYS);
      ret.getVerticalScrollBar().setUI(new ColoredScrollBarUI());
      ret.getHorizontalScrollBar().setUI(new ColoredScrollBarUI());
      ret.setBackground(backgroundColor);
      ret.setBorder(createBevelBorder());
      return ret;
   }

   /*
    * Creates ComboBox with NonDefault-UI
    */
   public static JComboBox createComboBox() {
      if (OS.isMacintosh() || OS.isWindowsXPTheme()) {
         JComboBox combo = new JComboBox();
         combo.setFocusable(false);

         // On Jaguar the combo gets a fully transparent background, since the alpha is 0.
         if (OS.isJaguar()) {
            combo.setBackground(new Color(0, 0, 0, 0));
         }
         return combo;
      }

      JComboBox combo = new JComboBox();
      combo.setFocusable(false);
      combo.setUI(new StyledComboBoxUI());
      combo.setBorder(createBevelBorder());
      return combo;
   }

   /*
    * Creates JMenuBar with NonDefault-UI
    */
   public static JMenuBar createMenuBar() {
      // Unix is tested before Macintosh. Every other platform, XP theme included, gets a bar with
      // the shared background.
      if (OS.isUnix())
         return new UnixMenuBar();
      else if (OS.isMacintosh())
         return new JMenuBar();

      JMenuBar menu = new JMenuBar();
      menu.setBackground(backgroundColor);
      return menu;
   }

   public static JToolBar createToolBar() {
      JToolBar toolBar;

      // Non-Macintosh bars are always made non-opaque, so OpaqueToolBar skips its background until
      // something calls setOpaque(true).
      if (OS.isMacintosh()) {
         toolBar = new MacToolBar();
         if (OS.isJaguar())
            toolBar.setOpaque(false);
      } else {
         toolBar = new OpaqueToolBar();
         toolBar.setOpaque(false);
      }

      toolBar.setMargin(new Insets(0, 0, 0, 0));
      toolBar.setBorder(null);
      toolBar.setFloatable(false);

      return toolBar;
   }

   /*
    * Creates JSplitPane with NonDefault-UI
    */
   public static JSplitPane createSplitPane(int orientation, Container left,
                                            Container right) {
      if (OS.isMacintosh()) {
         JSplitPane pane = new JSplitPane(orientation, left, right);
         pane.setBorder(null);
         pane.setContinuousLayout(true);

         if (OS.isJaguar())
            pane.setOpaque(false);

         return pane;
      }

      JSplitPane pane = new JSplitPane(orientation, left, right);
      pane.setBorder(null);
      ((BasicSplitPaneUI) pane.getUI()).getDivider().setBackground(
            getBackgroundFor(pane));
      pane.setContinuousLayout(true);
      return pane;
   } // createSplitPane(...)

   /*
    * Creates JMenu with NonDefault-UI
    */
   public static JMenu createMenu(String text) {
      if (OS.isMacintosh()) {
         JMenu menu = new JMenu(text);
         // Disabling lightweight popups makes the menu open in a heavyweight window, so it can
         // appear over heavyweight AWT components.
         menu.getPopupMenu().setLightWeightPopupEnabled(false);
         return menu;
      }

      JMenu menu = new JMenu(text);
      menu.setBackground(backgroundColor);
      menu.getPopupMenu().setLightWeightPopupEnabled(false);
      menu.getPopupMenu().setBorder(
            new BevelBorder(BevelBorder.RAISED, backgroundColor
                  .brighter(), backgroundColor.brighter().brighter(),
                  backgroundColor.darker().darker(), backgroundColor.darker()));
      return menu;
   }

   /**
    * Only a MOUSE_PRESSED event can be a trigger, and the modifier mask must match exactly, so a
    * right press while holding a modifier key is not a trigger. On Macintosh a left press with
    * Ctrl also counts.
    */
   public static boolean isPopupTrigger(MouseEvent e) {
      // check explicit for mac right click
      int right = InputEvent.BUTTON3_DOWN_MASK;

      if (e.getID() == MouseEvent.MOUSE_PRESSED) {
         int mask = e.getModifiersEx();

         if (OS.isMacintosh())
            return mask == right || mask == (InputEvent.BUTTON1_DOWN_MASK | InputEvent.CTRL_DOWN_MASK);
         else return mask == right;
      } else return false;
   } // isPopupTrigger(...)

   /*
    * Creates JPopupMenu
    */
   public static JPopupMenu createPopupMenu() {
      return new JPopupMenu();
   }

   /*
    * Creates JMenuItem with NonDefault-UI
    */
   public static JMenuItem createMenuItem(String text) {
      if (OS.isMacintosh()) {
         JMenuItem item = new JMenuItem(text);
         return item;
      }

      JMenuItem item = new JMenuItem(text);
      item.setBackground(backgroundColor);
      return item;
   }

   /*
    * Creates JCheckBoxMenuItem with NonDefault-UI
    */
   public static JCheckBoxMenuItem
         createCheckBoxMenuItem(String text) {
      if (OS.isMacintosh()) {
         JCheckBoxMenuItem item = new JCheckBoxMenuItem(text);
         return item;
      }

      JCheckBoxMenuItem item = new JCheckBoxMenuItem(text);
      item.setBackground(backgroundColor);
      return item;
   }

   /*
    * Creates JRadioButtonMenuItem with NonDefault-UI
    */
   public static JRadioButtonMenuItem createRadioButtonMenuItem(String text) {
      if (OS.isMacintosh()) {
         JRadioButtonMenuItem item = new JRadioButtonMenuItem(text);
         return item;
      }

      JRadioButtonMenuItem item = new JRadioButtonMenuItem(text);
      item.setBackground(backgroundColor);
      return item;
   }

   /*
    * Creates JSlider with NonDefault-UI
    */
   public static JSlider createSlider(int orientation, int min, int max,
                                      int value) {
      if (OS.isMacintosh() || OS.isWindowsXPTheme()) {
         return new JSlider(orientation, min, max, value);
      } else {
         // Only this branch clamps: with range 0..100, 150 becomes 100. The stock constructor in
         // the branch above throws IllegalArgumentException for such a value.
         if (value > max) {
            value = max;
         } else if (value < min) {
            value = min;
         }

         JSlider slider = new JSlider(orientation, min, max, value);
         slider.setUI(new StyledSliderUI(slider));
         return slider;
      }
   }

   /*
    * Get the correct background color for the given components OS
    */
   public static Color getBackgroundFor(Component c) {
      // Macintosh keeps the component's own color. ZipperSplitPaneDivider under the XP theme gets a fixed
      // blue.
      if (OS.isMacintosh()) {
         return c.getBackground();
      } else if (c instanceof ZipperSplitPaneDivider && OS.isWindowsXPTheme()) {
         return new Color(49, 105, 198);
      } else {
         return backgroundColor;
      }
   }

   // === MouseListener handling ======================================================================================
   /*
    * Add a Mouse Listener to a Component and recursively to all nested Components
    */
   public static void addMouseListenerRecursively(MouseListener l, Component c) {
      // Works depth-first, and the container itself is registered after its children. Removing the
      // listener before adding it keeps one registration per component even when this is called
      // again on the same tree.
      if (c != null) {
         if (c instanceof Container) {
            Component[] comps = ((Container) c).getComponents();

            for (int i = 0; i < comps.length; ++i) {
               if (comps[i] instanceof Container)
                  addMouseListenerRecursively(l, (Container) comps[i]);
               else {
                  comps[i].removeMouseListener(l);
                  comps[i].addMouseListener(l);
               }
            }
         }

         c.removeMouseListener(l);
         c.addMouseListener(l);
      }
   }

   /*
    * Remove a Mouse Listener from a Component and recursively from all nested Components
    */
   public static void removeMouseListenerRecursively(MouseListener l,
                                                     Component c) {
      // Mirrors addMouseListenerRecursively, and a null component is ignored.
      if (c != null) {
         if (c instanceof Container) {
            Component[] comps = ((Container) c).getComponents();

            for (int i = 0; i < comps.length; ++i) {
               if (comps[i] instanceof Container)
                  removeMouseListenerRecursively(l, (Container) comps[i]);
               else comps[i].removeMouseListener(l);
            }
         }

         c.removeMouseListener(l);
      }
   }

   /**
    * Create a displayble String for the given keyStroke e.g. for MenuItems
    */
   public static String keyStrokeToText(KeyStroke key) {
      // Returns an empty string for null. Otherwise it joins the platform's modifier text and a
      // dash, when any modifier is set, with the key name, or with the typed character when the
      // key code is VK_UNDEFINED.
      String keyStr = "";

      if (key == null)
         return keyStr;

      int modifier = key.getModifiers();
      if (modifier > 0) {
         keyStr += KeyEvent.getKeyModifiersText(modifier) + "-";
      }

      int code = key.getKeyCode();
      if (code != KeyEvent.VK_UNDEFINED) {
         keyStr += KeyEvent.getKeyText(code);
      } else {
         keyStr += key.getKeyChar();
      }

      return keyStr;
   }
}
