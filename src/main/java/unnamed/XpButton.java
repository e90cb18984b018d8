/*
 * A toggle button that paints a background bitmap from one of three size tiers behind a centered
 * icon. Class loading reads all bitmaps once. setIcon picks the tier by comparing the icon with
 * the regular and small bitmaps, and paint chooses background and icon variants from the inherited
 * enabled, selected, pressed, hovered and filled state. getPreferredSize reports the tier's bitmap
 * size while the border is painted.
 */
package unnamed;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;

import prineto.util.OS;

/**
 * This class implements variable sized buttons in XP-style that use the background images fitting a given icon size.
 */
public class XpButton extends ImageToggleButton {

    /**
     * Shared bitmaps in three size tiers (regular, large, small), each with normal, selected, down
     * and default images; all stay null until the static block assigns them.
     */
    private static Image normalImage;

    private static Image selectedImage;

    private static Image defaultImage;

    private static Image downImage;

    private static Image largeNormalImage;

    private static Image largeSelectedImage;

    private static Image largeDownImage;

    private static Image largeDefaultImage;

    private static Image smallNormalImage;

    private static Image smallSelectedImage;

    private static Image smallDefaultImage;

    private static Image smallDownImage;

    /**
     * Background of the chosen tier; only its width and height are used, for the preferred size.
     */
    private Image currentImage;

    /**
     * Static initialization finishes before any instance exists, so this starts as the loaded
     * regular down image, matching the constructor's regular tier.
     */
    private Image pressedImage = downImage;

    private Image hoverImage;

    /**
     * Despite its name, paint draws this as the hover background of an unselected filled button;
     * it is never drawn for the disabled state.
     */
    private Image disabledImage;

    static {
        // If any load throws, a message is printed and the images not yet assigned stay null.
        try {
            if ( OS.isWindowsXPTheme( ) ) {
                normalImage = ImageLoader.getResourceImage( "prineto/img/xpbutton21x21.jbm" );

                selectedImage = ImageLoader.getResourceImage( "prineto/img/xpbutton21x21_selected.jbm" );

                defaultImage = ImageLoader.getResourceImage( "prineto/img/xpbutton21x21.jbm" );

                downImage = ImageLoader.getResourceImage( "prineto/img/xpbutton21x21_down.jbm" );

                largeNormalImage = ImageLoader.getResourceImage( "prineto/img/xpbutton42x42.jbm" );

                largeSelectedImage = ImageLoader.getResourceImage( "prineto/img/xpbutton42x42_selected.jbm" );

                largeDownImage = ImageLoader.getResourceImage( "prineto/img/xpbutton42x42_down.jbm" );

                largeDefaultImage = ImageLoader.getResourceImage( "prineto/img/xpbutton42x42.jbm" );

                smallNormalImage = ImageLoader.getResourceImage( "prineto/img/xpbutton15x15.jbm" );

                smallSelectedImage = ImageLoader.getResourceImage( "prineto/img/xpbutton15x15_selected.jbm" );

                smallDownImage = ImageLoader.getResourceImage( "prineto/img/xpbutton15x15_down.jbm" );

                smallDefaultImage = ImageLoader.getResourceImage( "prineto/img/xpbutton15x15.jbm" );

            } else {
                normalImage = ImageLoader.getResourceImage( "prineto/img/xpbutton21x21.jbm" );

                selectedImage = ImageLoader.getResourceImage( "prineto/img/xpbutton21x21_selected.jbm" );

                downImage = ImageLoader.getResourceImage( "prineto/img/xpbutton21x21_down.jbm" );

                defaultImage = ImageLoader.getResourceImage( "prineto/img/xpbutton21x21.jbm" );

                largeNormalImage = ImageLoader.getResourceImage( "prineto/img/xpbutton42x42.jbm" );

                largeSelectedImage = ImageLoader.getResourceImage( "prineto/img/xpbutton42x42_selected.jbm" );

                largeDownImage = ImageLoader.getResourceImage( "prineto/img/xpbutton42x42_down.jbm" );

                largeDefaultImage = ImageLoader.getResourceImage( "prineto/img/xpbutton42x42.jbm" );

                smallNormalImage = ImageLoader.getResourceImage( "prineto/img/xpbutton15x15.jbm" );

                smallSelectedImage = ImageLoader.getResourceImage( "prineto/img/xpbutton15x15_selected.jbm" );

                smallDownImage = ImageLoader.getResourceImage( "prineto/img/xpbutton15x15_down.jbm" );

                smallDefaultImage = ImageLoader.getResourceImage( "prineto/img/xpbutton15x15.jbm" );
            }
        } catch ( Exception error ) {
            System.err.println( "XPButton failed loading images." );
        }
    } // static

    /**
     * The shorter constructors delegate to the three-argument one, filling icon and tip with null
     * and, where not given, the shadow flag with true.
     */
    public XpButton( ) {
        this( true, null, null );
    } // XpButton()

    public XpButton( Image icon ) {
        this( true, icon, null );
    } // XpButton( Image )

    public XpButton( boolean useShadow, Image icon ) {
        this( useShadow, icon, null );
    } // XpButton( boolean, Image )

    public XpButton( boolean useShadow ) {
        this( useShadow, null, null );
    } // XpButton( boolean )

    public XpButton( boolean useShdw, Image ic, String tip ) {
        super( useShdw, ic, tip );

        // Start in the regular tier; setIcon re-chooses the tier only when an icon is supplied.
        currentImage = normalImage;
        hoverImage = selectedImage;
        disabledImage = defaultImage;
        if ( ic != null ) {
            setIcon( ic );
        }
    } // XpButton( boolean, Image, String )

    @Override
    public void setIcon( Image icon ) {
        super.setIcon( icon );
        if ( icon != null ) {
            // An icon wider or taller than the regular normal bitmap gets the large set. One that
            // fits but is narrower or shorter than the small bitmap gets the small set, and any
            // other icon gets the regular set. With 21x21 and 15x15 bitmaps, 16x16 stays regular,
            // 20x10 goes small and 24x16 goes large. A size not yet known reads as -1 and lands in
            // the small tier.
            if ( icon.getWidth( this ) <= normalImage.getWidth( this )
                    && icon.getHeight( this ) <= normalImage.getHeight( this ) ) {

                if ( icon.getWidth( this ) >= smallNormalImage.getWidth( this )
                        && icon.getHeight( this ) >= smallNormalImage.getHeight( this ) ) {
                    currentImage = normalImage;
                    hoverImage = selectedImage;
                    disabledImage = defaultImage;
                    pressedImage = downImage;
                } else {
                    currentImage = smallNormalImage;
                    hoverImage = smallSelectedImage;
                    disabledImage = smallDefaultImage;
                    pressedImage = smallDownImage;
                } // else

            } else {
                currentImage = largeNormalImage;
                hoverImage = largeSelectedImage;
                disabledImage = largeDefaultImage;
                pressedImage = largeDownImage;
            }
        } // if
    } // setIcon( Image )

    @Override
    public void setBorderPainted( boolean b ) {
        super.setBorderPainted( b );
    } // setBorderPainted()

    public void paint( Graphics g ) {
        // The icon is centered with integer division: a 16x16 icon in a 21x21 button is drawn at
        // (2, 2).
        Dimension iconSize = icon == null ? new Dimension( )
                : new Dimension( icon.getWidth( this ), icon.getHeight( this ) );
        Rectangle bounds = getBounds( );
        Point imagePoint = new Point( ( bounds.width - iconSize.width ) / 2,
                ( bounds.height - iconSize.height ) / 2 );

        // Backgrounds are drawn unscaled at the origin, and only when the border is painted and
        // the button is enabled.
        if ( borderPainted && isEnabled( ) ) {

            if ( selected ) {
                // A selected button shows the pressed image only while pressed under the pointer,
                // when selectable and with releaseMode 0; otherwise it shows the hover image.
                if ( selectable && pressed && hovered && releaseMode == 0 ) {
                    g.drawImage( pressedImage, 0, 0, this );
                } else {
                    g.drawImage( hoverImage, 0, 0, this );
                } // else

            } else if ( pressed && hovered ) {
                // An unselected button shows the pressed image while pressed under the pointer,
                // and the fill image while merely hovered if filled; otherwise no background is
                // drawn.
                g.drawImage( pressedImage, 0, 0, this );

            } else if ( hovered && !selected && filled ) {
                g.drawImage( disabledImage, 0, 0, this );
            }
        } // if

        // Paint icon or shadow.
        if ( icon != null ) {

            // A disabled button draws disabledSelectedIcon when selected and a selected icon is
            // set, and disabledIcon otherwise.
            if ( !isEnabled( ) ) {
                if ( selected && selectedIcon != null ) {
                    g.drawImage( disabledSelectedIcon, (int) imagePoint.getX( ), (int) imagePoint.getY( ), this );
                } else {
                    g.drawImage( disabledIcon, (int) imagePoint.getX( ), (int) imagePoint.getY( ), this );
                }
            } else {

                // Enabled icons follow the background rules: rolloverIcon gives the pressed look,
                // selectedIcon marks selection, rolloverSelectedIcon marks an unselected filled
                // hover, and the plain icon covers every other case.
                if ( selected && selectedIcon != null ) {
                    if ( selectable && pressed && hovered && releaseMode == 0 ) {
                        g.drawImage( rolloverIcon, (int) imagePoint.getX( ), (int) imagePoint.getY( ), this );
                    } else {
                        g.drawImage( selectedIcon, (int) imagePoint.getX( ), (int) imagePoint.getY( ), this );
                    }

                } else if ( rolloverIcon != null && pressed && hovered ) {
                    g.drawImage( rolloverIcon, (int) imagePoint.getX( ), (int) imagePoint.getY( ), this );

                } else if ( hovered && !selected && filled && rolloverSelectedIcon != null ) {
                    g.drawImage( rolloverSelectedIcon, (int) imagePoint.getX( ), (int) imagePoint.getY( ), this );

                } else {
                    g.drawImage( icon, (int) imagePoint.getX( ), (int) imagePoint.getY( ), this );
                }
            }
        } // if
    } // paint( Graphics )

    public Dimension getPreferredSize( ) {
        // With a border, the size is the current tier's background bitmap, so calling setIcon can
        // change it.
        if ( borderPainted ) {
            return new Dimension( currentImage.getWidth( this ), currentImage.getHeight( this ) );
        } else {
            return super.getPreferredSize( );
        }
    } // getPreferredSize()

    public static void main( String args[] ) {
    } // main( String[] )

} // XpButton
