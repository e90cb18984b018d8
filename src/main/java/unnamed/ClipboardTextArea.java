/*
 * A JTextArea that, on Unix, installs its own Ctrl+C, Ctrl+V and Ctrl+X bindings, copies the
 * selection on a left-button release and swallows middle-button clicks while editable. The static
 * create methods each mirror one constructor and return this subclass only when OS.isUnix() is
 * true, otherwise a plain JTextArea built from the same arguments. Every constructor ends by
 * calling bindClipboardKeys, so the bindings exist before the component is shown.
 */
package unnamed;

import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;

import javax.swing.JTextArea;
import javax.swing.KeyStroke;
import javax.swing.text.DefaultEditorKit;
import javax.swing.text.Document;

import prineto.util.OS;

/**
 * ClipboardTextArea binds the clipboard keys and copies the
 * selection when the left mouse button is released.
 */
public class ClipboardTextArea extends JTextArea
{
 /**
  * Each constructor passes its arguments to the matching JTextArea constructor and then installs
  * the key bindings.
  */
 public ClipboardTextArea()
 {
  super();
  bindClipboardKeys();
 } // end constructor

 public ClipboardTextArea(Document document, String s, int i , int j)
 {
  super(document, s, i, j);
  bindClipboardKeys();
 } // end constructor

 public ClipboardTextArea(Document document)
 {
  super(document);
  bindClipboardKeys();
 } // end constructor

 public ClipboardTextArea(int i, int j)
 {
  super(i, j);
  bindClipboardKeys();
 } // end constructor

 public ClipboardTextArea(String s)
 {
  super(s);
  bindClipboardKeys();
 } // end constructor


 public ClipboardTextArea(String s, int i, int j)
 {
  super(s, i, j);
  bindClipboardKeys();
 } // end constructor

 public static JTextArea create()
 {
  if (OS.isUnix())
   return new ClipboardTextArea();
  return new JTextArea();
 } // end copy/paste create

 public static JTextArea create(Document document, String s, int i , int j)
 {
  if (OS.isUnix())
   return new ClipboardTextArea(document, s, i, j);
  return new JTextArea(document, s, i, j);
 } // end copy/paste create

 public static JTextArea create(Document document)
 {
  if (OS.isUnix())
   return new ClipboardTextArea(document);
  return new JTextArea(document);
 } // end copy/paste create

 public static JTextArea create(int i, int j)
 {
  if (OS.isUnix())
   return new ClipboardTextArea(i,j);
  return new JTextArea(i,j);
 } // end copy/paste create

 public static JTextArea create(String s)
 {
  if (OS.isUnix())
   return new ClipboardTextArea(s);
  return new JTextArea(s);
 } // end copy/paste create


 public static JTextArea create(String s, int i, int j)
 {
  if (OS.isUnix())
   return new ClipboardTextArea(s, i, j);
  return new JTextArea(s, i, j);
 } // end copy/paste create

 public void bindClipboardKeys()
 {
  // Copy fires when the key is pressed, while paste and cut are bound with onKeyRelease true and
  // so fire when the key is released.
  this.getKeymap().addActionForKeyStroke(KeyStroke.getKeyStroke(KeyEvent.VK_C,
     KeyEvent.CTRL_MASK, false), new javax.swing.text.DefaultEditorKit.CopyAction());
  this.getKeymap().addActionForKeyStroke(KeyStroke.getKeyStroke(KeyEvent.VK_V,
     KeyEvent.CTRL_MASK, true), new javax.swing.text.DefaultEditorKit.PasteAction());
  this.getKeymap().addActionForKeyStroke(KeyStroke.getKeyStroke(KeyEvent.VK_X,
     KeyEvent.CTRL_MASK, true), new javax.swing.text.DefaultEditorKit.CutAction());
 } // end bindClipboardKeys

 @Override
 public void processMouseEvent(MouseEvent me)
 {
  // Masks are compared with ==, so a click with a modifier key held, such as Ctrl plus the middle
  // button, matches neither branch.
  if (me.getID() == MouseEvent.MOUSE_PRESSED)
  {
   if (me.getModifiers() == InputEvent.BUTTON2_MASK && isEditable())
    me.consume();
  }
  else if (me.getID() == MouseEvent.MOUSE_RELEASED)
  {
   // On release, a middle click is consumed only when the area is editable, and a plain
   // left-button release copies the current selection.
   if (me.getModifiers() == InputEvent.BUTTON2_MASK)
   {
    if (isEditable())
     me.consume();
   }
   else if (me.getModifiers() == InputEvent.BUTTON1_MASK)
    this.copy();
  }

  // Consumed or not, the event still reaches super.processMouseEvent and its listeners.
  super.processMouseEvent(me);
 } // end processMouseEvent

}  // end ClipboardTextArea class
