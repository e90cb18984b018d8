/*
 * Frame showing bandwidth figures pushed in through BandwidthListener calls: a status line on top,
 * a horizontal level meter in the middle and ten label/value rows below. Each int setter writes
 * its figure plus " bps" into one value label, and setMaxBps fills the status line. setCcRatio
 * keeps a running average of every ratio received and moves the meter. reset blanks the labels and
 * meter but keeps that average.
 */
package unnamed;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.GridLayout;

import javax.swing.JLabel;
import javax.swing.JPanel;

public class StatsWindow extends IconFrame implements BandwidthListener
{
  public JLabel statusLabel;
  /**
   * Running total and number of ratios passed to setCcRatio; reset leaves them alone, so the
   * average spans the window's whole life.
   */
  public double sum;
  public double count;
  public JLabel spareLabel;
  public JLabel averageRateLabel;
  public JLabel averageRateValue;
  public JLabel sessionLimitLabel;
  public JLabel sessionLimitValue;
  public JLabel remainingBwLabel;
  public JLabel remainingBwValue;
  public JLabel shareLimitLabel;
  public JLabel shareLimitValue;
  public JLabel uplinkLimitLabel;
  public JLabel uplinkLimitValue;
  public JLabel desiredBwLabel;
  public JLabel desiredBwValue;
  public JLabel ccLimitLabel;
  public JLabel ccLimitValue;
  public JLabel srmBwLabel;
  public JLabel srmBwValue;
  public JLabel allowedBwLabel;
  public JLabel allowedBwValue;
  public JLabel myBwLabel;
  public JLabel myBwValue;
  public LevelMeter3 bwGauge;
  public String name;

  public StatsWindow(String name) {

    
      

    this.name = name;

    System.out.println("new BWInfoGUI(" + name + ")");

    this.setTitle(name + " bw management info");
    this.setResizable(false);
    // The pack at the end of the constructor resizes the frame to fit its contents, replacing this
    // size.
    this.setSize(new Dimension(400, 200));

    Container c = getContentPane();
    BorderLayout bl = new BorderLayout();
    c.setLayout(bl);

    JPanel labels = new JPanel();
    c.add(labels, BorderLayout.SOUTH);
    // Ten rows of two columns, one row for each label/value pair added below.
    labels.setLayout(new GridLayout(10, 2));

    statusLabel = new JLabel("No reports received");
    c.add(statusLabel, BorderLayout.NORTH);

    bwGauge = new LevelMeter3(50, 5, 10, 1, LevelMeter3.HORIZONTAL);
    bwGauge.setRedRatio(0D);
    c.add(bwGauge, BorderLayout.CENTER);

    averageRateLabel = new JLabel("Average send rate for all packets: ");
    averageRateValue = new JLabel(" ");
    labels.add(averageRateLabel);
    labels.add(averageRateValue);

    sessionLimitLabel = new JLabel("Session BW Limit:");
    sessionLimitValue = new JLabel(" ");
    labels.add(sessionLimitLabel);
    labels.add(sessionLimitValue);

    remainingBwLabel = new JLabel("BW left for me:");
    remainingBwValue = new JLabel(" ");
    labels.add(remainingBwLabel);
    labels.add(remainingBwValue);

    shareLimitLabel = new JLabel("Share BW Limit:");
    shareLimitValue = new JLabel(" ");
    labels.add(shareLimitLabel);
    labels.add(shareLimitValue);

    uplinkLimitLabel = new JLabel("Uplink BW Limit:");
    uplinkLimitValue = new JLabel(" ");
    labels.add(uplinkLimitLabel);
    labels.add(uplinkLimitValue);

    desiredBwLabel = new JLabel("Desired BW:");
    desiredBwValue = new JLabel(" ");
    labels.add(desiredBwLabel);
    labels.add(desiredBwValue);

    ccLimitLabel = new JLabel("CC BW Limit:");
    ccLimitValue = new JLabel(" ");
    labels.add(ccLimitLabel);
    labels.add(ccLimitValue);

    srmBwLabel = new JLabel("SRM BW used by me:");
    srmBwValue = new JLabel(" ");
    labels.add(srmBwLabel);
    labels.add(srmBwValue);

    allowedBwLabel = new JLabel("Allowed BW:");
    allowedBwValue = new JLabel(" ");
    labels.add(allowedBwLabel);
    labels.add(allowedBwValue);

    myBwLabel = new JLabel("My BW:");
    myBwValue = new JLabel(" ");
    labels.add(myBwLabel);
    labels.add(myBwValue);

    sum = 0.0d;
    count = 0.0d;

    this.pack();
  }

 

  /**
   * Clears only what is shown; sum and count carry into the next setCcRatio.
   */
  public void reset() {
    statusLabel.setText("No reports received");
    bwGauge.setLevel(0);
    averageRateValue.setText(" ");
    sessionLimitValue.setText(" ");
    remainingBwValue.setText(" ");
    shareLimitValue.setText(" ");
    uplinkLimitValue.setText(" ");
    desiredBwValue.setText(" ");
    ccLimitValue.setText(" ");
    srmBwValue.setText(" ");
    allowedBwValue.setText(" ");
    myBwValue.setText(" ");
  }



  public void setMaxBps(int newMax) {
    String worst = new String();
	// The status line shows ChannelRegistry's description of the value for this window's name, not
	// the number itself.
	worst = ChannelRegistry.describe(new Integer(newMax), name, true);
   
    statusLabel.setText("Worst-case receiver: " + worst);
  }

  public void setCcRatio(double ratio) {
    sum += ratio;
    count += 1.0d;

    // Truncates the mean to two decimals: ratios 0.5 and 0.25 average 0.375, which scales to 3750
    // and shows as "37.5%".
    Double percent = new Double((int) ((sum / count * 10000)) / 100D);
    averageRateValue.setText(percent.toString() + "%");

    updateGauge(ratio);
  }



            /**
             * Update the level meter
             * @param desired
             */

  private void updateGauge(double desired) {
     // Maps a 0..1 ratio onto 0..255 with truncation: 0.5 gives 127.
     bwGauge.setLevel((int) (desired * 255));
  }

  /**
   * Setter names differ from row captions: setTarget fills Session BW Limit, setRemaining BW left
   * for me, setPerUserShare Share BW Limit and setCap Uplink BW Limit.
   */
  public void setTarget(int bps) {
    sessionLimitValue.setText(String.valueOf(bps) + " bps");
  }

  public void setRemaining(int bps) {
    remainingBwValue.setText(String.valueOf(bps) + " bps");
  }

  public void setPerUserShare(int bps) {
    shareLimitValue.setText(String.valueOf(bps) + " bps");
  }

  public void setCap(int bps) {
    uplinkLimitValue.setText(String.valueOf(bps) + " bps");
  }

  /**
   * setPriorityLimit fills Desired BW, setCcLimit CC BW Limit, setOverhead SRM BW used by me,
   * setAllocation Allowed BW and setCurrentUse My BW.
   */
  public void setPriorityLimit(int bps) {
    desiredBwValue.setText(String.valueOf(bps) + " bps");
  }

  public void setCcLimit(int bps) {
    ccLimitValue.setText(String.valueOf(bps) + " bps");
  }

  public void setOverhead(int bps) {
    srmBwValue.setText(String.valueOf(bps) + " bps");
  }

  public void setAllocation(int bps) {
    allowedBwValue.setText(String.valueOf(bps) + " bps");
  }
  public void setCurrentUse(int bps) {
    myBwValue.setText(String.valueOf(bps) + " bps");
  }

  public static void main(String[] args) {
    StatsWindow gui = new StatsWindow("Test");
    
  }
}
