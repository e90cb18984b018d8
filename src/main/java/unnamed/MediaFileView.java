/*
 * A single shared FileView that gives media files and virtual files one common icon and type
 * label. It returns null for names, descriptions and traversability, which under the FileView
 * contract leaves those to the chooser's default handling.
 */
package unnamed;

import java.awt.Image;
import java.io.File;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.filechooser.FileView;

public class MediaFileView extends FileView {

    public static final String MEDIA_TYPE_NAME = "Acme media";

    private static Icon icon;

    private static MediaFileView instance;

    private MediaFileView( ) {
        loadIcon( );
    }

    public static MediaFileView getInstance( ) {
        if ( instance == null ) {
            instance = new MediaFileView( );
        }
        return instance;
    }

    /**
     * The icon is loaded once; if loading throws or yields no image, icon stays null, so getIcon
     * then returns null for every file.
     */
    private static synchronized void loadIcon( ) {
        if ( icon == null ) {
            Image image = null;
            try {
                image = ImageLoader.getResourceImage( "prineto/img/mDeskSmall.jbm" );
            } catch ( Exception error ) {
                System.err.println( "Error loading image: <" + error + ">" );
            }

            if ( image != null ) {
                icon = new ImageIcon( image );
            }
        }
    } // loadIcon()

    public String getName( File file ) {
        return null;
    }

    public String getDescription( File file ) {
        return null;
    }

    public String getTypeDescription( File file ) {
        if ( MediaTypes.isMediaFile( file ) || ( file instanceof VirtualFile && file.isFile( ) ) ) {
            return MEDIA_TYPE_NAME;
        } else {
            return null;
        }
    }

    public Icon getIcon( File file ) {
        // && binds tighter than ||, so any media file qualifies, while a VirtualFile qualifies
        // only as a file or as a parentless root; directories below a root get no icon here.
        if ( MediaTypes.isMediaFile( file ) || file instanceof VirtualFile
                && ( file.isFile( ) || file.getParent( ) == null ) ) {
            return icon;
        } else {
            return null;
        }
    }

    public Boolean isTraversable( File file ) {
        return null;
    }

}
