/*
 * A modal dialog for choosing a copy mode (continuous or single), an image quality and a copy
 * interval. Callers set the starting values with the setters, show the dialog with setVisible, and
 * once that returns read isConfirmed and the getters. Ok sets confirmed, Cancel and closing the
 * window clear it, and each of these disposes the dialog. The sliders update their labels live
 * through stateChanged. The interval slider works in tenths of a second, and the accessors convert
 * to and from milliseconds.
 */
package unnamed;

import java.awt.BorderLayout;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JSlider;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class SharedWindowSettingsDialog extends JDialog implements ActionListener, ChangeListener, WindowListener
{
  public JButton okButton;
  public JButton cancelButton;
  public JLabel qualityLabel;
  public JLabel intervalLabel;
  public JSlider qualitySlider;
  public JSlider intervalSlider;
  public JRadioButton continuousRadio;
  public JRadioButton singleRadio;
  /**
   * Stays false until Ok is pressed, and is false again after Cancel or closing the window.
   */
  public boolean confirmed;

  public SharedWindowSettingsDialog(Frame parent)
  {
    super(parent, "Shared Window Settings", true);

    JPanel mode = new JPanel();
    mode.setBorder(BorderFactory.createTitledBorder(" Copy Mode "));
    continuousRadio = new JRadioButton("Continuous Copy");
    singleRadio = new JRadioButton("Single Copy");
    ButtonGroup group = new ButtonGroup();
    group.add(continuousRadio);
    group.add(singleRadio);

    JPanel quality = new JPanel();
    quality.setBorder(BorderFactory.createTitledBorder(" Quality "));
    // The range is 1 to 100, starting at 75; the label repeats the start value because no change
    // event has fired yet.
    qualitySlider = new JSlider(JSlider.HORIZONTAL, 1, 100, 75);
    qualityLabel = new JLabel(String.valueOf(75));

    JPanel interval = new JPanel();
    interval.setBorder(BorderFactory.createTitledBorder(" Interval "));
    intervalSlider = new JSlider(JSlider.HORIZONTAL, 5, 100, 40);
    // The slider runs from 5 to 100 tenths, that is 0.5 s to 10.0 s; the "4.0 s" text matches the
    // start value 40 because stateChanged has not run.
    intervalLabel = new JLabel("4.0 s");

    JPanel buttons = new JPanel();
    okButton = new JButton("  Ok  ");
    cancelButton = new JButton("Cancel");

    continuousRadio.setToolTipText("Selects continuous copy mode");
    singleRadio.setToolTipText("Selects single copy mode");
    qualitySlider.setToolTipText("Controls the image quality");
    intervalSlider.setToolTipText("Controls the interval for continuous copy");

    mode.setLayout(new BorderLayout(5, 0));
    mode.add(singleRadio, BorderLayout.WEST);
    mode.add(continuousRadio, BorderLayout.EAST);

    quality.setLayout(new BorderLayout(5, 0));
    quality.add(qualitySlider, BorderLayout.WEST);
    quality.add(qualityLabel, BorderLayout.EAST);

    interval.setLayout(new BorderLayout(5, 0));
    interval.add(intervalSlider, BorderLayout.WEST);
    interval.add(intervalLabel, BorderLayout.EAST);

    buttons.add(okButton);
    buttons.add(cancelButton);

    JPanel cc = new JPanel();
    cc.setLayout(new BorderLayout());
    cc.add(mode, BorderLayout.NORTH);
    cc.add(quality, BorderLayout.CENTER);
    cc.add(interval, BorderLayout.SOUTH);

    getContentPane().add(cc, BorderLayout.CENTER);
    getContentPane().add(buttons, BorderLayout.SOUTH);
    pack();

    // Listeners are added after the start values are set, so a later setQuality or setInterval
    // that changes a value fires stateChanged and refreshes the label.
    qualitySlider.addChangeListener(this);
    intervalSlider.addChangeListener(this);

    okButton.addActionListener(this);
    cancelButton.addActionListener(this);
    addWindowListener(this);
  }

  public boolean isConfirmed()
  {
    return confirmed;
  }

  public int getQuality()
  {
    // Caps the value at 98 even though the slider reaches 100; for example, 100 gives 98 and 75
    // stays 75.
    return (qualitySlider.getValue() > 98) ? 98 : qualitySlider.getValue();
  }

  public void setQuality(int quality)
  {
    qualitySlider.setValue(quality);
  }

  public int getInterval()
  {
    // Converts slider tenths to milliseconds; for example, 40 gives 4000.
    return intervalSlider.getValue() * 100;
  }

  public void setInterval(int interval)
  {
    // Converts milliseconds to tenths by integer division; for example, 2550 gives 25. JSlider
    // clamps any result outside 5 to 100.
    intervalSlider.setValue(interval / 100);
  }

  public boolean isContinuous()
  {
    return continuousRadio.isSelected();
  }

  public void setContinuous(boolean continuous)
  {
    // Both buttons are set explicitly. At construction neither is selected, so isContinuous
    // returns false until this method runs or the user clicks one.
    continuousRadio.setSelected(continuous);
    singleRadio.setSelected(!continuous);
  }

  public void actionPerformed(ActionEvent ae)
  {
    if (ae.getSource() == okButton)
    {
      confirmed = true;
      dispose();
    }
    else if (ae.getSource() == cancelButton)
    {
      confirmed = false;
      dispose();
    }
  }

  public void stateChanged(ChangeEvent ce)
  {
    if (ce.getSource() == qualitySlider)
    {
      qualityLabel.setText(String.valueOf(qualitySlider.getValue()));
    }
    else if (ce.getSource() == intervalSlider)
    {
      // Shows tenths as seconds with one decimal place; for example, 47 gives "4.7 s" and 5 gives
      // "0.5 s".
      intervalLabel.setText((intervalSlider.getValue() / 10) + "." + (intervalSlider.getValue() % 10) + " s");
    }
  }

  public void windowClosing(WindowEvent we)
  {
    // Closing the window counts as Cancel.
    if (we.getWindow() == this)
    {
      confirmed = false;
      dispose();
    }
  }

  // not interested in these though we have to implement them
  public void windowOpened(WindowEvent we)
  {
  }

  public void windowClosed(WindowEvent we)
  {
  }

  public void windowIconified(WindowEvent we)
  {
  }

  public void windowDeiconified(WindowEvent we)
  {
  }

  public void windowActivated(WindowEvent we)
  {
  }

  public void windowDeactivated(WindowEvent we)
  {
  }

  /**
   * A manual check that shows the dialog with its defaults, blocks until the dialog is closed, and
   * prints whether Ok was pressed.
   */
  static public void main(String[] args)
  {
    IconFrame f = new IconFrame();
    SharedWindowSettingsDialog d = new SharedWindowSettingsDialog(f);

    d.setVisible(true);
    System.out.println("Settings was" + (d.isConfirmed() ? " " : " not ") + "changed!");

    System.exit(0);
  }
}
