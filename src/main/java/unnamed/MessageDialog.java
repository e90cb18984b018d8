/*
 * Shows a modal information dialog with one OK button and a message wrapped to 55 columns,
 * optionally locked for a timeout. init builds the content, packs and positions the dialog, and
 * calls show, which blocks until the dialog is disposed. So the constructors and showTimedDialog
 * return only after it closes. With a positive timeout the OK button is disabled and close
 * requests are ignored until TimerService calls combine, which unlocks the dialog.
 */
package unnamed;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JRootPane;
import javax.swing.JTextArea;
import javax.swing.UIManager;

public class MessageDialog extends JDialog implements Combiner
{

	/**
	 * False while the timeout runs; the window close handler and the OK button both check it
	 * through isClosable.
	 */
	private boolean closable;
	private JButton okButton;
	
    public MessageDialog(Frame parent, String title, String message, long timeout){
    	super(parent, title, true);
        init(parent, message, timeout);
    }

    public MessageDialog(Dialog parent, String title, String message, long timeout){
    	super(parent, title, true);
        init(parent, message, timeout);
    }

   static public void showTimedDialog(Component parent, String title, String message, long timeout) {
       Window win = findWindow(parent);
       // True when findWindow had to create a new IconFrame, either because parent is null or
       // because no Frame or Dialog was found among its ancestors. That frame is disposed once the
       // modal dialog has closed.
       boolean createdOwner = parent == null || (win != parent && !win.isAncestorOf(parent));
       if(win instanceof Frame) {
           new MessageDialog((Frame)win, title, message, timeout);
       } else {
           new MessageDialog((Dialog)win, title, message, timeout);
       }
       if(createdOwner) {
           win.dispose();
       }
   }
    
    private void init(Component parent, String message, long timeout) {

        Container pane = this.getContentPane();
       
        okButton = new JButton(DialogButtons.OK_BUTTON_NAMES[0]);
       
        JTextArea jl = ClipboardTextArea.create();
        jl.setOpaque(false);
        jl.setEditable(false);
        Font f = pane.getFont();
        if(f != null) {
            jl.setFont(f);
        }
        jl.setHighlighter(null);
        setWrappedText(jl, message, 55);

        JOptionPane opPane = new JOptionPane(jl, JOptionPane.INFORMATION_MESSAGE, -1, null, new Object[] { okButton });
        pane.setLayout(new BorderLayout());
        pane.add(opPane, BorderLayout.CENTER);

        if (isDefaultLookAndFeelDecorated()) {
            boolean supportsWindowDecorations = UIManager.getLookAndFeel().getSupportsWindowDecorations();
            if (supportsWindowDecorations) {
                setUndecorated(true);
                getRootPane().setWindowDecorationStyle(JRootPane.INFORMATION_DIALOG);
            }
        }

        
        pack();
        getRootPane().setDefaultButton(okButton);
        setLocationRelativeTo(parent);
        // Closing is left to the listener below so it can be refused while the timeout runs.
        setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);

        this.addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent e) {
                if(isClosable(MessageDialog.this)) {
                    dispose();
                }
            }
        });

        
        okButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                if(isClosable(MessageDialog.this)) {
                    dispose();
                }
            }
        });

        if(timeout > 0) {
        	closable = false;
        	okButton.setEnabled(false);
        	// The timeout is narrowed to int for TimerService, and this dialog is registered as
        	// the Combiner to call when it fires.
        	TimerService.getInstance().schedule(this, "timeout", (int)timeout, true);
        } else {
        	closable = true;
        }
        // show on a modal dialog blocks here until dispose is called.
        show();
    }

    // inserts line breaks after the last whitespace once a line exceeds the given width
    private void setWrappedText(JTextArea ta, String msg, int width) {
        int col = 0;
        int lastSpace = -1;
        StringBuffer text = new StringBuffer(msg);
        for(int i = 0; i < text.length(); i++, col++) {
            if(Character.isWhitespace(text.charAt(i))) {
                if(text.charAt(i) == '\n') {
                    col = 0;
                    lastSpace = -1;
                    continue;
                }
                lastSpace = i;
            }
            // For example, with width 55, a space at index 50 and a long line: at i 56 col passes
            // 55 and a break goes in at 51. col restarts at 6, counting the characters moved to
            // the new line, and i skips the inserted character. A line with no whitespace is never
            // broken.
            if(col > width && lastSpace != -1) {
                text.insert(lastSpace + 1, '\n');
                col = i - lastSpace;
                i++;
                lastSpace = -1;
            }
        }
        ta.setText(text.toString());        
    }

    /**
     * Timer callback: unlocks closing and the OK button, and cancels any further timer calls for
     * this dialog.
     */
    public Object combine(Object o1, Object timeoutKey)  {
    	closable = true;
    	okButton.setEnabled(true);
    	TimerService.getInstance().cancel(this);
        return null;        
    }
    
    private static Window findWindow(Component comp) {
    	if(comp == null) {
    		return new IconFrame();
    	}

    	// Walks up the parent chain to the first Frame or Dialog, and creates an IconFrame if the
    	// chain ends without one.
    	if(comp instanceof Dialog || comp instanceof Frame) {
    		return (Window) comp;
    	}
    	return findWindow(comp.getParent());
    }
    
    public static boolean isClosable(MessageDialog md) {
    	return md.closable;
    }
}
