/*
 * Asks the user, on a thread the constructor starts, whether to answer, proxy into the current
 * session, or reject an incoming SipCall, and passes the choice to the SipAgent.
 */
package unnamed;

import java.awt.Component;

import javax.swing.JOptionPane;

public class IncomingCallDialog implements Runnable
  {
  public static final int RESULT_ANSWER = 0;
  public static final int RESULT_PROXY = 1;
  public static final int RESULT_REJECT = 2;

  private Thread thread;
  private SipAgent listener;
  private Component parent;
  private SipCall call;

  public IncomingCallDialog(final SipCall call, final Component parent, final SipAgent listener)
    {
    this.call = call;
    this.listener = listener;
    this.parent = parent;
    thread = new Thread(this);
    thread.start();
    }

  public void run()
    {
    // The option order fixes the result values: index 0 answers, 1 proxies and 2 rejects, matching
    // the RESULT_ constants.
    String[] options = { "Answer?", "Proxy into Current?", "Reject?" } ;
    String title = "Incoming call received";
    String message = "Incoming call received from " +
        call.getDisplayName() +
        " <" + call.getUri() + ">\n";
    int result = JOptionPane.showOptionDialog(parent, message, title, JOptionPane.YES_NO_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE, null, options, options[0]);
    System.out.println("result = "+result);
    // interpret the user's response
    switch (result)
      {
      case RESULT_ANSWER:
        listener.acceptCall(call, false);
        break;
      case RESULT_PROXY:
        listener.acceptCall(call, true);
        break;
      case RESULT_REJECT:
        listener.hangUp(call);
        break;
      // Closing the dialog without choosing returns JOptionPane.CLOSED_OPTION (-1), which leaves
      // the call untouched.
      default:
        break;
      }
    }
  }
