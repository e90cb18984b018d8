/*
 * Side panel listing wizard steps as labels, each with an icon cell to its left, in a two-column
 * GridBag grid with one row per step. setSelectedIndex tells the WizardFrame to show the step. It
 * then highlights the step's label with the arrow icon, marks earlier steps with the cont image
 * and clears later ones. Releasing the mouse on a label selects its step while clickable is true.
 */
package unnamed;

import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Image;
import java.awt.Insets;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.Enumeration;
import java.util.Vector;

import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.EtchedBorder;

public class NavigatorPanel extends JPanel implements MouseListener
{
    public GridBagLayout layout;
    public GridBagConstraints constraints;
    /**
     * Parallel to labels: icons[i] sits in column 0 of row i, beside label i.
     */
    public JLabel[] icons;
    public Image arrowImage, contImage;
    /**
     * Step labels in order; a label's index here is its step number.
     */
    public Vector labels;
    public WizardFrame navigator;
    public Color selectedBackground = new Color(0, 0, 132);
    public Color normalBackground = new Color(0, 130, 132);
    public Color textColor = Color.white;
    public boolean clickable = true;

    public NavigatorPanel(String[] labelContent, WizardFrame theNavigator)
    {
        navigator = theNavigator;
        layout = new GridBagLayout();
        constraints = new GridBagConstraints();
        labels = new Vector();

        try
        {
            arrowImage = ImageLoader.getResourceImage("prineto/img/navigator_arrow.jbm");
            contImage = ImageLoader.getResourceImage("prineto/img/navigator_cont.jbm");
        }
        catch (Exception ex)
        {
            System.out.println("Error loading image: " + ex.toString());
        }

        setBackground(normalBackground);
        setBorder(new EtchedBorder(EtchedBorder.LOWERED));

        icons = new JLabel[labelContent.length];
        int i = 0;
        // One constraints object is reused for every row, so values set for one row carry into the
        // rows after it.
        constraints.anchor = GridBagConstraints.NORTHWEST;
        constraints.weighty = 0;
        for (i = 0; i < labelContent.length; i++)
        {
            JLabel theLabel = new JLabel(labelContent[i]);
            theLabel.addMouseListener(this);
            theLabel.setOpaque(true);
            theLabel.setForeground(textColor);
            labels.addElement(theLabel);
            icons[i] = new JLabel("");
            // The first step starts highlighted without a call to showStep.
            if (i == 0)
            {
                theLabel.setBackground(selectedBackground);
                icons[i].setIcon(new ImageIcon(arrowImage));
            }
            else
            {
                theLabel.setBackground(normalBackground);
            }

            // The last row takes the remaining height and all extra vertical space, so with anchor
            // NORTHWEST the rows stay packed at the top-left. With three steps, row 2 gets weighty
            // 1.
            if (i == (labelContent.length - 1))
            {
                constraints.gridheight = GridBagConstraints.REMAINDER;
                constraints.weighty = 1;
                constraints.fill = GridBagConstraints.NONE;
            }
            constraints.gridy = i;
            constraints.gridx = 0;
            layout.setConstraints(icons[i], constraints);
            add(icons[i]);
            constraints.gridx = 1;
            layout.setConstraints(theLabel, constraints);
            add(theLabel);
        }
        setLayout(layout);
    }

    public void mouseEntered(MouseEvent e)
    {

    }

    public void mouseExited(MouseEvent e)
    {

    }

    public void mousePressed(MouseEvent e)
    {

    }

    public void setSelectedIndex(int index)
    {
        Enumeration theEnum = labels.elements();
        int i = 0;
        // The frame switches step before the panel repaints. Example with four steps and index 2:
        // rows 0 and 1 get the cont image, row 2 gets the arrow and highlight, and row 3 gets no
        // icon. An index of -1 clears every row.
        navigator.showStep(index);
        while (theEnum.hasMoreElements())
        {
            JLabel currentLabel = (JLabel) theEnum.nextElement();
            i = labels.indexOf(currentLabel);
            if (i == index)
            {
                currentLabel.setBackground(selectedBackground);
                icons[i].setIcon(new ImageIcon(arrowImage));
            }
            else if (i < index)
            {
                icons[i].setIcon(new ImageIcon(contImage));
                currentLabel.setBackground(normalBackground);
            }
            else
            {
                icons[i].setIcon(null);
                currentLabel.setBackground(normalBackground);
            }
        }
        repaint();
    }

    public void mouseReleased(MouseEvent e)
    {
        if (clickable)
        {
            JLabel theLabel = (JLabel) e.getSource();
            int index = labels.indexOf(theLabel);
            // The listener is only added to step labels, so the source is always one of them.
            setSelectedIndex(index);
        }
    }

    public void mouseClicked(MouseEvent e)
    {

    }


    @Override
    public Insets getInsets()
    {
        // Fixed 10-pixel margins on every side, in place of the etched border's own insets.
        return new Insets(10, 10, 10, 10);
    }

    public void setClickable(boolean isClickable)
    {
        clickable = isClickable;
    }

}
