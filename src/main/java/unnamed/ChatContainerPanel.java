/*
 * Lays out a transparent panel with a bevelled header row holding an optional component above a
 * full-width InfoButtonPanel built from a message and a click listener. The constructors build the
 * grid once. After that the header component can be swapped, and the info panel can be removed and
 * put back in its original cell. Most other public methods pass a flag or text on to that info
 * panel. The preferred width follows the header row alone, and each setBounds call widens the info
 * panel's preferred size to the new width before the normal layout runs.
 */
package unnamed;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionListener;
import java.awt.event.MouseListener;

import javax.swing.JPanel;
import javax.swing.border.BevelBorder;

/**
 * Content panel for private media: a header component above an info panel
 */
public class ChatContainerPanel extends JPanel {
    
    /**
     * Bordered row at grid cell (0,0) that holds the header component.
     */
    private JPanel headerPanel;
    private Component headerComponent;
    private InfoButtonPanel inputComposer;

    /**
     * Copy of the row 1 constraints, kept so that setInputVisible(true) can put the info panel
     * back with horizontal fill after it was removed.
     */
    private GridBagConstraints inputConstraints;

    /**
     * Builds the panel with an empty header row; setHeaderComponent can fill it later.
     */
    public ChatContainerPanel(String infoMessage, ActionListener clickListener){
        this(null, infoMessage, clickListener);
    }

    public ChatContainerPanel(Component header, String infoMessage, ActionListener clickListener){
        this.setOpaque(false);

        this.headerComponent = header;
        this.inputComposer = new InfoButtonPanel(infoMessage, clickListener);

        this.buildLayout();
    }

    private void buildLayout(){
        GridBagLayout layout = new GridBagLayout();
        GridBagConstraints constraints = new GridBagConstraints();

        this.setLayout(layout);

        // Left-aligned flow with zero gaps, so the header component sits flush inside the bevelled
        // row.
        this.headerPanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
        this.headerPanel.setBorder(new BevelBorder(BevelBorder.LOWERED));
        constraints.anchor = GridBagConstraints.NORTHWEST;
        constraints.weightx = 0.0; constraints.weighty = 0.0;
        constraints.gridwidth = 1; constraints.gridheight = 1;
        constraints.gridx = 0; constraints.gridy = 0;
        layout.setConstraints(this.headerPanel, constraints);

        this.add(this.headerPanel);

        if(this.headerComponent != null){
            this.headerPanel.add( this.headerComponent );
        }

        // The same constraints object is reused for row 1; only gridy, fill and anchor change, so
        // the info panel keeps zero weights and a one-cell span.
        constraints.gridy = 1;
        constraints.fill = GridBagConstraints.HORIZONTAL;
        constraints.anchor = GridBagConstraints.NORTHWEST;
        layout.setConstraints( this.inputComposer, constraints );
        // Cloned after setConstraints, so later re-adds use an independent copy of the row 1
        // settings.
        this.inputConstraints = (GridBagConstraints)constraints.clone();
        this.add( this.inputComposer );
    }

    public void setInputVisible(boolean flag){
        if(flag){
            // Re-adds only when the info panel is not already a child. remove() drops a
            // component's entry from the GridBagLayout, so the constraints are set again before
            // adding.
            if(this.inputComposer != null && this.inputComposer.getParent() != this){
                ((GridBagLayout)this.getLayout()).setConstraints(this.inputComposer, this.inputConstraints);
                this.add(this.inputComposer);
            }
        } else{
            this.remove(this.inputComposer);
        }
    }

    public Dimension getPreferredSize(){
        Dimension dim = super.getPreferredSize();
        // Height comes from the normal grid calculation, but width is taken from the header row
        // alone, so a wide info panel does not widen this panel.
        dim.width = this.headerPanel.getPreferredSize().width;

        return dim;
    }

    /**
     * Minimum equals preferred, so a layout cannot shrink the panel below the header's width.
     */
    public Dimension getMinimumSize(){
        return this.getPreferredSize();
    }

    /**
     * Before the bounds change, the info panel's preferred width is set to the new full width
     * while it keeps its own preferred height, so the next layout sizes it to the panel.
     */
    public void setBounds(int x, int y, int width, int height){
        if(this.inputComposer != null){
            Dimension dim = new Dimension(width, this.inputComposer.getPreferredSize().height);
            this.inputComposer.setPreferredSize(dim);
        }

        super.setBounds(x, y, width, height);
    }

    /**
     * Swaps the header: the old component leaves the header row and loses ml, then comp is added
     * and gains ml. The same listener instance should therefore be passed each time, and comp must
     * not be null.
     */
    public void setHeaderComponent(Component comp, MouseListener ml){
        if( this.headerComponent != null ){
            this.headerPanel.remove( this.headerComponent );
            this.headerComponent.removeMouseListener(ml);
        }

        this.headerComponent = comp;
        this.headerPanel.add( comp );
        this.headerComponent.addMouseListener(ml);
    }

    public InfoButtonPanel getInputField(){
        return this.inputComposer;
    }

    public void showInput(){
        this.inputComposer.setVEnabled(true);
    }

    public void hideInput(){
        this.inputComposer.setVEnabled(false);
    }

    public void enableInput(){
        this.inputComposer.setAEnabled(true);
    }

    public void disableInput(){
        this.inputComposer.setAEnabled(false);
    }

    public void onOpened(){
        // do nothing
    }

    public void onClosed(){
        // do nothing
    }

    public boolean isActive(){
        return false;
    }

    public void onStatusChanged(String s){
        // do nothing
    }

    public void setInputEditable(boolean editable){
        this.inputComposer.setHighlighted(editable);
    }

    public void setInputText(String text){
        this.inputComposer.setText(text);
    }

}
