/*
 * Shows two vertical sliders running from 0 to 255, one for microphone input gain and one for
 * speaker output gain, each with an icon beneath it, and keeps them in step with a MixerControl in
 * both directions. The constructor registers the panel as the mixer's gain listener and then
 * builds the layout. Slider moves are sent to the mixer with the panel as origin, and mixer
 * notifications from any other origin move the matching slider. After release() drops the mixer,
 * slider moves are no longer forwarded. The microphone slider is created disabled, so the user can
 * drag only the speaker slider.
 */
package unnamed;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Image;
import java.awt.Insets;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.SwingConstants;
import javax.swing.border.TitledBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import prineto.agent.audio.device.MixerControl;
import prineto.agent.audio.event.GainControlListener;

/**
 * Serves as the ChangeListener for both of its sliders and as the mixer's GainControlListener, so
 * every gain change in either direction passes through this one object.
 */
public class GainSliderPanel 
extends JPanel
implements ChangeListener, GainControlListener
{
    /****************************************/
    /*               Variables              */
    /****************************************/
    /** Path to microphone icon. */
    private static final String MIC_ICON_PATH =
            "prineto/img/microphone_up_small.jbm";
    /** Path to speaker icon. */
    private static final String SPEAKER_ICON_PATH =
            "prineto/img/speaker_volume_icon.jbm";
    /** The mixer to use. */
    private MixerControl mixer;
    /** Holds the microphone icon. */
    private ImageIcon micIcon;
    /** Holds the speaker icon. */
    private ImageIcon speakerIcon;
    /** The loaded mic image. */
    private Image micImage;
    /** The loaded speaker image. */
    private Image speakerImage;
    /** Label holding the microphone icon. */
    private JLabel micLabel;
    /** Label holding the speaker icon. */
    private JLabel speakerLabel;
    
    /** Slider that controls microphone. */
    private JSlider micSlider;
    /** Slider that controls the speaker. */
    private JSlider speakerSlider;
    
    /** A panel for the sliders and icons to fit into. */
    private JPanel slidersPanel;
    
    /****************************************/
    /*              Constructor             */
    /****************************************/
    public GainSliderPanel(MixerControl mixer)
    {
        // This background lasts only until buildLayout replaces it with the slider's background.
        setBackground(UiStyles.getBackgroundFor(this));
        this.mixer = mixer;
        // Registration happens before the sliders exist, so a notification that arrives before
        // buildLayout finishes is ignored by the null checks in inputGainChanged and
        // outputGainChanged. The mixer is dereferenced here, so it must not be null, although
        // later code still checks for null.
        mixer.addGainControlListener(this);
        // Build our new layout
        buildLayout();
    }

    /**
     * Detaches the listener and clears the mixer, after which stateChanged forwards nothing. A
     * second call does nothing, because the mixer is already null.
     */
    public void release()
    {
        if (mixer != null)
        {
            mixer.removeGainControlListener(this);
        }
        mixer = null;
    }

    /****************************************/
    /*               Methods                */
    /****************************************/
    public Insets getInsets() {
        // A fixed 4-pixel inset on every side keeps the child panel clear of the bevel lines that
        // paint draws within the outer 2 pixels.
        return (new Insets(4, 4, 4, 4));
    }
    
    /**
     * Calls paint directly, so the default clear-then-paint of update is skipped.
     */
    public void update(Graphics g) {
        paint(g);
    }
    
    /**
     * Draws a raised bevel over the children after they are painted: white lines along the top and
     * left at offset 1, black lines on the outer bottom and right edge, and a darker background
     * line just inside those. For a 70x120 panel, the black bottom line runs along y=119 and the
     * dark line along y=118.
     */
    public void paint(Graphics g) {
        super.paint(g);
        Dimension d = getSize();
        g.setColor(Color.white);
        g.drawLine(1, 1, d.width - 3, 1);
        g.drawLine(1, 1, 1, d.height - 3);
        g.setColor(Color.black);
        g.drawLine(0, d.height -1, d.width -1, d.height -1);
        g.drawLine(d.width -1, d.height -1, d.width -1, 0);
        g.setColor(getBackground().darker());
        g.drawLine(1, d.height -2, d.width -2, d.height -2);
        g.drawLine(d.width -2, d.height -2, d.width -2, 1);
    }

    /** Builds this objects Layout. */
    private void buildLayout() {
        // Setting up the icons.
        try {
            // A loading failure is only printed, and construction goes on with whatever image
            // fields were set.
            micImage = ImageLoader.getResourceImage(MIC_ICON_PATH);
            speakerImage = ImageLoader.getResourceImage(SPEAKER_ICON_PATH);
        }
        catch (Exception e) {
            System.out.println("Error loading image: "+e.toString());
        }

        micIcon = new ImageIcon(micImage);
        speakerIcon = new ImageIcon(speakerImage);

        micLabel = new JLabel("");
        micLabel.setIcon(micIcon);
        
        speakerLabel = new JLabel("");
        speakerLabel.setIcon(speakerIcon);
        
        GridBagLayout gridBag = new GridBagLayout();
        GridBagConstraints gbc = new GridBagConstraints();

        slidersPanel = new JPanel();
        slidersPanel.setBackground(UiStyles.getBackgroundFor(slidersPanel));
        
        slidersPanel.setLayout(gridBag);
        
        TitledBorder tb = BorderFactory.createTitledBorder("");
        slidersPanel.setBorder(tb);
        
        // With no mixer the slider starts at 0, and a negative reading such as -1 is also raised
        // to 0, because the slider range starts there.
        int micGain= (mixer != null ? mixer.getCurrentInputGain() : 0);
        if (micGain < 0)
        {
            micGain = 0;
        }
        micSlider = UiStyles.createSlider(SwingConstants.VERTICAL,
                                            0, 255, micGain );
        micSlider.setOpaque(false);
        micSlider.setEnabled(false);

        int speakerGain = (mixer != null ? mixer.getCurrentOutputGain() : 0);
        if (speakerGain < 0)
        {
            speakerGain = 0;
        }
        speakerSlider = UiStyles.createSlider(SwingConstants.VERTICAL,
                                              0, 255, speakerGain);
        speakerSlider.setOpaque(false);
        
        // The listeners are added only after the sliders are created with their initial values, so
        // those starting values are not sent back to the mixer.
        micSlider.addChangeListener(this);
        speakerSlider.addChangeListener(this);

        // Replaces the background set in the constructor with the slider's background.
        setBackground(micSlider.getBackground());
        micSlider.setFocusable(false);
        speakerSlider.setFocusable(false);
        
        // Placing Sliders
        gbc.gridx = 0;
        // Row 0 holds the sliders. Vertical fill with weighty 1 gives them all the spare height.
        gbc.gridy = 0;
        gbc.fill = GridBagConstraints.VERTICAL;
        gbc.weighty = 1;
        gridBag.setConstraints(micSlider, gbc);
        // Add mic slider.
        slidersPanel.add(micSlider);
        
        // Reusing the same constraints object works because GridBagLayout.setConstraints stores a
        // copy.
        gbc.gridy = 0;
        gbc.gridx = 1;
        gridBag.setConstraints(speakerSlider, gbc);
        // Add speaker slider.
        slidersPanel.add(speakerSlider);
        
        // Row 1 holds the icons. With weight 0 and no fill they keep their natural size under the
        // sliders.
        gbc.gridy = 1;
        gbc.weighty = 0;
        gbc.fill = GridBagConstraints.NONE;
        gridBag.setConstraints(speakerLabel, gbc);
        // Add speaker icon...
        slidersPanel.add(speakerLabel);

        // The microphone icon goes in column 0, under the microphone slider, and the speaker icon
        // stays in column 1.
        gbc.gridx = 0;
        gridBag.setConstraints(micLabel, gbc);
        // Add mic icon...
        slidersPanel.add(micLabel);

        // Finally, add finished panel to ourselves.
        this.setLayout(new BorderLayout());
        this.add(slidersPanel,BorderLayout.CENTER);
    }

    /****************************************/
    /*            Preferred Size            */
    /****************************************/
    /** Returns the preffered size of this JPanel. */
    public Dimension getPreferredSize()
    {
        // Always 70x120, whatever the icon and slider sizes are.
        return( new Dimension(70, 120) );
    }

    /** Called when an slider has been changed. */
    public void stateChanged(ChangeEvent event) {
        // This panel is passed as the origin, so the mixer's echo of the change is ignored in
        // inputGainChanged and outputGainChanged.
        Object source = event.getSource();
        if (source == micSlider) {
            if (mixer != null)
            {
                mixer.setCurrentInputGain(this, micSlider.getValue());
            }
        } else if (source == speakerSlider) {
            if (mixer != null)
            {
                mixer.setCurrentOutputGain(this, speakerSlider.getValue());
            }
        }
    }

    /**
     * The min and max values are ignored. Setting the slider value fires stateChanged, which sends
     * the value back to the mixer with this panel as origin. The origin check here then stops that
     * echo from going around again.
     */
    public final void inputGainChanged(
            Object origin, int min, int max, int value)
    {
        if(origin != this && micSlider != null)
        {
            micSlider.setValue(value);
        }
    }

    public final void outputGainChanged(
            Object origin, int min, int max, int value)
    {
        if(origin != this && speakerSlider != null)
        {
            speakerSlider.setValue(value);
        }
    }
}
