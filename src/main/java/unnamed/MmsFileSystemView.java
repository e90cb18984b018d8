package unnamed;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.Enumeration;
import java.util.ResourceBundle;
import java.util.Vector;

import javax.swing.Icon;
import javax.swing.JOptionPane;
import javax.swing.filechooser.FileSystemView;
import javax.swing.filechooser.FileView;

/**
 * This class is responsible for reading the declaration of media server sessions, reading the document structure
 * for a specific media server, and integrating media server hierarchy with the default file system.
 */
public class MmsFileSystemView extends FileSystemView implements Runnable, SessionListener {

    private static final String fileNotFoundHeader;

    private static final String remoteFileNotFoundMessage;

    private static final String localFileNotFoundMessage;

    private static final String serverNotFoundHeader;

    private static final String serverNotFoundMessage;

    static {
        ResourceBundle resources = Messages.getBundle();

        fileNotFoundHeader = resources.getString( "fileNotFoundHeader" );

        remoteFileNotFoundMessage = resources.getString( "remoteFileNotFoundMessage" );

        localFileNotFoundMessage = resources.getString( "localFileNotFoundMessage" );

        serverNotFoundHeader = resources.getString( "serverNotFoundHeader" );

        serverNotFoundMessage = resources.getString( "serverNotFoundMessage" );
    } // static

    /**
     * Name of root of hierarchy.
     */
    private static final String SCHEME = "MMS";

    /**
     * Shared instance of this view.
     */
    private static FileSystemView defaultView;

    /**
     * Stores default file system view.
     */
    private static FileSystemView nativeView;

    /**
     * File icon provider that allocates icons relative to file types.
     */
    private static FileView fileIcons;

    private static Vector mediaServers = new Vector( );

    private static Vector mediaEntries = new Vector( );

    private static VirtualFile rootDir = new VirtualFile( SCHEME );

    private SdpCache source;

    private boolean started;

    /**
     * Creates a new view, stores the native file system view and the media file view.
     */
    private MmsFileSystemView( ) {
        nativeView = FileSystemView.getFileSystemView( );
        fileIcons = MediaFileView.getInstance( );
    } // MmsFileSystemView()

    public static String addServer( String name, String host, int port ) {
        MediaServerClient entry = new MediaServerClient( host, port, name );
        String result = null;

        if ( entry.isAlive( ) ) {
            // 1. Check if we already have this one.
            synchronized ( mediaServers ) {
                int index = indexOfServer( host, port );
                if ( index != -1 ) {
                    VirtualFile vfile = new VirtualFile( rootDir.getPath( ) + '/' + name );
                    mediaServers.setElementAt( vfile, index );
                    result = name;
                    System.out.println( "Updated Acme Media Server: " + name );
                } else {
                    VirtualFile vfile = new VirtualFile( rootDir.getPath( ) + '/' + name );
                    mediaServers.addElement( vfile );
                    mediaEntries.addElement( entry );
                    result = name;
                    System.out.println( "Added Acme Media Server: " + result );
                }
            }
        }
        return result;
    } // addServer( String, String, int )

    public static void removeServer( String name ) {
        synchronized ( mediaServers ) {
            int index = mediaServers.indexOf( new VirtualFile( rootDir.getPath( ) + '/' + name ) );
            if ( index != -1 ) {
                mediaServers.removeElementAt( index );
                MediaServerClient entry = (MediaServerClient) mediaEntries.remove( index );
                if ( entry != null ) {
                    entry.closeLoginDialog( );
                }
            }
        }
    } // removeServer( String )

    private static int indexOfServer( String host, int port ) {
        for ( int i = 0; i < mediaEntries.size( ); i++ ) {
            MediaServerClient entry = (MediaServerClient) mediaEntries.elementAt( i );
            try {
                if ( entry != null && port == entry.getPort( ) ) {
                    if ( NetUtil.isSameHost( host, entry.getHost( ) ) ) {
                        return i;
                    }
                }
            } catch ( Exception error ) {
                // Try next
            }
        }

        return -1;
    } // indexOfServer( String, int )

    /**
     * Works like <code>File( parentDir, fileName )</code> and returns a <code>File</code> object. A
     * <code>VirtualFile</code> is allocated and returned if the <code>fileName</code> concatenated to
     * <code>parentDir</code> is below root file scheme, i.e. it has to start with 'MMS'. Otherwise the concatenated
     * path is resolved by <code>createFileObject( String )</code>.
     *
     * @param parentDir
     *            The parent directory.
     *
     * @param fileName
     *            A file name, relative to <code>parentDir</code>.
     *
     * @return A descriptor of file presumably named by the <code>fileName</code>.
     */
    public File createFileObject( File parentDir, String fileName ) {
        if ( parentDir == null ) {
            parentDir = new File( "." );
        }

        String parentPath = parentDir.getPath( ).replace( File.separatorChar, '/' );
        String filePath = fileName.replace( File.separatorChar, '/' );

        while ( parentPath.endsWith( "/" ) ) {
            parentPath = parentPath.substring( 0, parentPath.length( ) - 1 );
        } // while

        while ( filePath.startsWith( "/" ) ) {
            filePath = filePath.substring( 1 );
        } // while

        return createFileObject( parentPath + '/' + filePath );
    } // createFileObject( File, String )

    /**
     * Works like <code>File( pathname )</code> and returns a <code>File</code> object. A <code>VirtualFile
     * </code> is allocated and returned if the <code>pathname</code> is below root file scheme, i.e. it has to start
     * with 'MMS', or if it has the form <code>host:port/path</code> of a media server. Otherwise <code>new
     * File( pathname )</code> is returned.
     *
     * @param pathname
     *            A file path.
     *
     * @return A descriptor of the file named by the supplied pathname.
     *
     * @throws IllegalArgumentException
     *             If the parent directory of the supplied pathname is not present, or the server is not found.
     */
    public File createFileObject( String pathname ) {
        if ( pathname.startsWith( SCHEME ) ) {
            return new VirtualFile( pathname.replace( File.separatorChar, '/' ) );
        } else {
            String[] parts = parseServerPath( pathname );
            if ( parts != null ) {
                String host = parts[ 0 ];
                int port = Integer.parseInt( parts[ 1 ] );
                VirtualFile root = null;
                synchronized ( mediaServers ) {
                    int index = indexOfServer( host, port );
                    if ( index != -1 ) {
                        root = (VirtualFile) mediaServers.elementAt( index );
                    }
                }
                if ( root != null ) {
                    return new VirtualFile( root.getPath( ) + parts[ 2 ] );
                } else {
                    String name = "mms@" + host + ":" + port;
                    String result = addServer( name, host, port );
                    if ( result != null ) {
                        VirtualFile vfile = new VirtualFile( rootDir.getPath( ) + '/' + result + parts[ 2 ] );
                        File parent = vfile.getParentFile( );
                        if ( parent == null || parent.exists( ) ) {
                            return vfile;
                        } else {
                            String message = Messages.format( remoteFileNotFoundMessage, pathname );

                            JOptionPane.showOptionDialog( new IconFrame( ), message, fileNotFoundHeader,
                                    JOptionPane.DEFAULT_OPTION, JOptionPane.ERROR_MESSAGE, null,
                                    DialogButtons.OK_BUTTON_NAMES, DialogButtons.OK_BUTTON_NAMES[ 0 ] );

                            throw new IllegalArgumentException( "Parent directory not found: "
                                    + vfile.getParentFile( ) );
                        }
                    } else {
                        Vector formatArgs = new Vector( );
                        formatArgs.add( host );
                        formatArgs.add( String.valueOf( port ) );

                        String message = Messages.format( serverNotFoundMessage, formatArgs );

                        JOptionPane.showOptionDialog( new IconFrame( ), message, serverNotFoundHeader,
                                JOptionPane.DEFAULT_OPTION, JOptionPane.ERROR_MESSAGE, null,
                                DialogButtons.OK_BUTTON_NAMES, DialogButtons.OK_BUTTON_NAMES[ 0 ] );

                        throw new IllegalArgumentException( "Server not found: " + name );
                    }
                }
            } else {
                File file = new File( pathname );
                File parent = file.getParentFile( );
                if ( parent == null || parent.exists( ) ) {
                    return file;
                } else {
                    String message = Messages.format( localFileNotFoundMessage, pathname );

                    JOptionPane.showOptionDialog( new IconFrame( ), message, fileNotFoundHeader,
                            JOptionPane.DEFAULT_OPTION, JOptionPane.ERROR_MESSAGE, null,
                            DialogButtons.OK_BUTTON_NAMES, DialogButtons.OK_BUTTON_NAMES[ 0 ] );

                    throw new IllegalArgumentException( "Parent directory not found: " + file.getParentFile( ) );
                }
            }
        }
    } // createFileObject( String )

    private String[] parseServerPath( String pathname ) {
        int index = pathname.indexOf( ':' );
        if ( index == -1 ) {
            return null;
        }

        try {
            String host = pathname.substring( 0, index ).trim( );
            String file = "/";

            int slash = pathname.indexOf( '/' );

            int port;
            if ( slash != -1 ) {
                port = Integer.parseInt( pathname.substring( index + 1, slash ) );
                file = pathname.substring( slash ).trim( );
            } else {
                port = Integer.parseInt( pathname.substring( index + 1 ).trim( ) );
            }

            return new String[] { host, String.valueOf( port ), file };
        } catch ( Exception error ) {
            return null;
        }
    } // parseServerPath( String )

    /**
     * @param containingDir
     *            The directory containing the new directory.
     *
     * @return A descriptor of the new directory.
     *
     * @throws IOException
     *             If a unique directory could not be created.
     */
    public File createNewFolder( File containingDir ) throws IOException {
        if ( containingDir instanceof VirtualFile ) {
            VirtualFile newFolder = (VirtualFile) createFileObject( containingDir, "new_folder" );

            for ( int i = 1; ( newFolder.exists( ) ) && ( i < 10 ); i++ ) {
                newFolder = (VirtualFile) createFileObject( containingDir, "new_folder." + i );
            }

            if ( newFolder.exists( ) ) {
                throw new IOException( "Directory already exists: " + newFolder.getPath( ) );
            }

            newFolder.mkdirs( );

            return newFolder;
        } else {
            return nativeView.createNewFolder( containingDir );
        }
    } // createNewFolder( File )

    /**
     * @return The files and directories in the given directory.
     */
    public File[] getFiles( File directory, boolean useFileHiding ) {
        if ( directory instanceof VirtualFile ) {
            return directory.listFiles( );
        } else {
            return nativeView.getFiles( directory, useFileHiding );
        }
    } // getFiles( File, boolean )

    /**
     * @return An initialized API.
     */
    public static FileSystemView getFileSystemView( ) {
        if ( defaultView == null ) {
            defaultView = new MmsFileSystemView( );
        }
        return defaultView;
    } // getFileSystemView()

    /**
     * @param descriptor
     *            A descriptor of the file.
     *
     * @return The name of the file, as with <code>File.getName()</code>, if <code>descriptor</code> is a virtual
     *         file, otherwise the system display name of the native view.
     */
    public String getSystemDisplayName( File descriptor ) {
        if ( descriptor instanceof VirtualFile ) {
            return descriptor.getName( );
        } else {
            return nativeView.getSystemDisplayName( descriptor );
        }
    } // getSystemDisplayName( File )

    /**
     * @param descriptor
     *            A descriptor of the file.
     *
     * @return A representational icon.
     */
    public Icon getSystemIcon( File descriptor ) {
        Icon icon = fileIcons.getIcon( descriptor );
        if ( icon == null && !( descriptor instanceof VirtualFile ) ) {
            icon = nativeView.getSystemIcon( descriptor );
        }

        return icon;
    } // getSystemIcon( File )

    /**
     * @param descriptor
     *            A descriptor of a file.
     *
     * @return The type from the MediaFileView if it has one, otherwise the native file system view type descriptor.
     */
    public String getSystemTypeDescription( File descriptor ) {
        String description = fileIcons.getTypeDescription( descriptor );
        if ( description == null ) {
            description = nativeView.getSystemTypeDescription( descriptor );
        }

        return description;
    } // getSystemTypeDescription( File )

    /**
     * @return A descriptor of the user's home directory.
     */
    public File getHomeDirectory( ) {
        return nativeView.getHomeDirectory( );
    } // getHomeDirectory()

    /**
     * @return The parent of the directory. Or returns the directory if the directory is a root.
     */
    public File getParentDirectory( File directory ) {
        if ( directory == null ) {
            return null;
        } else if ( isRoot( directory ) ) {
            return directory;
        } else {
            return directory.getParentFile( );
        }
    } // getParentDirectory( File )

    /**
     * @return An array of roots of this virtual hierarchy.
     */
    public File[] getRoots( ) {
        synchronized ( mediaServers ) {
            File[] defaultRoots = nativeView.getRoots( );

            VirtualFile[] scheme = new VirtualFile[ mediaServers.size( ) ];
            mediaServers.copyInto( scheme );

            // Mount additional roots on default roots.
            File[] roots = new File[ defaultRoots.length + scheme.length ];
            System.arraycopy( defaultRoots, 0, roots, 0, defaultRoots.length );
            System.arraycopy( scheme, 0, roots, defaultRoots.length, scheme.length );

            return roots;
        }
    } // getRoots()

    /**
     * @return Returns true if the file is hidden.
     */
    public boolean isHiddenFile( File file ) {
        return file.isHidden( );
    } // isHiddenFile( File )

    /**
     * @return Returns true if the descriptor is a root of this API.
     */
    public boolean isRoot( File directory ) {
        if ( directory instanceof VirtualFile ) {
            return isServerRoot( directory );
        } else {
            return nativeView.isRoot( directory );
        }
    } // isRoot( File )

    /**
     * @return Returns true if the provided descriptor is a scheme (server) root.
     */
    public boolean isServerRoot( File descriptor ) {
        return mediaServers.contains( descriptor );
    } // isServerRoot( File )

    public synchronized boolean restoreFileStructure( VirtualFile root ) {
        try {
            byte[] buffer = getFileData( root );

            if ( buffer != null && buffer.length > 0 ) {
                ObjectInputStream objectIn = new ObjectInputStream( new ByteArrayInputStream( buffer ) );

                root.readObject( objectIn, true );

                objectIn.close( );

                return true;
            } else {
                // Fallback, in case there isn't any file server.
                return false;
            }
        } catch ( Exception e ) {
            System.err.println( "Error when restoring file structure from byte array. <" + e + ">" );

            e.printStackTrace( );
        }

        return false;
    } // restoreFileStructure( VirtualFile )

    public byte[] getFileData( VirtualFile file ) {
        MediaServerClient entry = findServerEntry( file );
        if ( entry == null ) {
            return null;
        }

        if ( entry.isAlive( ) ) {
            String path = getRelativePath( file );
            if ( path == null ) {
                return null;
            } else {
                return entry.fetch( path );
            }
        } else {
            return null;
        }
    } // getFileData( VirtualFile )

    /**
     * @return The virtual root
     */
    public VirtualFile findServerRoot( VirtualFile file ) {
        while ( !isServerRoot( file ) ) {
            VirtualFile parent = (VirtualFile) file.getParentFile( );
            if ( parent.equals( file ) ) {
                return null;
            } else {
                file = parent;
            }
        }
        return file;
    } // findServerRoot( Virtualfile )

    /**
     * @return The server entry.
     */
    public MediaServerClient findServerEntry( VirtualFile file ) {
        VirtualFile scheme = findServerRoot( file );
        if ( scheme == null ) {
            return null;
        } else {
            synchronized ( mediaServers ) {
                int index = mediaServers.indexOf( scheme );

                if ( index == -1 ) {
                    return null;
                } else {
                    return (MediaServerClient) mediaEntries.elementAt( index );
                }
            }
        }
    } // findServerEntry( VirtualFile )

    public MediaServerClient getServerEntry( String host, int port ) {
        int index = indexOfServer( host, port );
        if ( index == -1 ) {
            return null;
        } else {
            return (MediaServerClient) mediaEntries.elementAt( index );
        }
    } // getServerEntry( String, int )

    /**
     * @return The relative path.
     */
    public String getRelativePath( VirtualFile file ) {
        if ( isServerRoot( file ) ) {
            return "/";
        } else {
            VirtualFile scheme = findServerRoot( file );

            if ( scheme == null ) {
                return null;
            } else {
                int index = mediaServers.indexOf( scheme );

                if ( index == -1 ) {
                    return null;
                } else {
                    index = file.getPath( ).indexOf( scheme.getPath( ) );
                    if ( index == -1 ) {
                        return null;
                    } else {
                        return file.getPath( ).substring( index + scheme.getPath( ).length( ) );
                    }
                }
            }
        }
    } // getRelativePath( VirtualFile )

    public boolean fileExists( VirtualFile file ) {
        MediaServerClient entry = findServerEntry( file );
        if ( entry == null ) {
            return false;
        }

        String path = getRelativePath( file );
        if ( path == null ) {
            return false;
        }

        String name = file.getName( );
        int index = path.lastIndexOf( name ) - 1;
        if ( index < 1 ) {
            return false;
        }

        return entry.createDir( path.substring( 0, index ), name );
    }

    public boolean canRead( VirtualFile file, String newName ) {
        MediaServerClient entry = findServerEntry( file );
        if ( entry == null ) {
            return false;
        }

        String path = getRelativePath( file );
        if ( path == null ) {
            return false;
        }

        return entry.renameDir( path, newName );
    }

    public boolean canWrite( VirtualFile file, String newName ) {
        MediaServerClient entry = findServerEntry( file );
        if ( entry == null ) {
            return false;
        }

        String path = getRelativePath( file );
        if ( path == null ) {
            return false;
        }

        return entry.renameRecording( path, newName );
    }

    public boolean isFolder( VirtualFile file ) {
        MediaServerClient entry = findServerEntry( file );
        if ( entry == null ) {
            return false;
        }

        String path = getRelativePath( file );
        if ( path == null ) {
            return false;
        }

        return entry.dirExists( path );
    }

    public String getLinkTarget( VirtualFile file ) {
        MediaServerClient entry = findServerEntry( file );
        if ( entry == null ) {
            return null;
        }

        String path = getRelativePath( file );
        if ( path == null ) {
            return null;
        }

        return entry.getInfo( path );
    }

    public boolean canAccess( VirtualFile file, int mode ) {
        MediaServerClient entry = findServerEntry( file );
        if ( entry == null ) {
            return false;
        }

        String path = getRelativePath( file );
        if ( path == null ) {
            return false;
        }

        return entry.setMode( path, mode );
    }

    public boolean canDelete( VirtualFile file, String newUser ) {
        MediaServerClient entry = findServerEntry( file );
        if ( entry == null ) {
            return false;
        }

        String path = getRelativePath( file );
        if ( path == null ) {
            return false;
        }

        return entry.setUser( path, newUser );
    }

    public boolean canRename( VirtualFile file, String newGroup ) {
        MediaServerClient entry = findServerEntry( file );
        if ( entry == null ) {
            return false;
        }

        String path = getRelativePath( file );
        if ( path == null ) {
            return false;
        }

        return entry.setGroup( path, newGroup );
    }

    public void attachSource( SdpCache sdpCache ) {
        this.source = sdpCache;

        this.source.addListener( this );

        ThreadUtil.createThread( this, "mStar - MMS cache reader" ).start( );
    }

    public void onSessionEvent( TransitionEvent event ) {
        if ( event.getSource( ) == source ) {
            SessionEntry entry = event.getFrom( );
            String name = entry.session.sessionName;
            String host = entry.session.mediaDescriptions[ 0 ].getAddress( );
            int port = Integer.parseInt( entry.session.mediaDescriptions[ 0 ].getPortString( ) );

            if ( event.getKind( ) == 0 ) {
                addServer( name, host, port );
            } else if ( event.getKind( ) == 1 ) {
                removeServer( name );
            } else if ( event.getKind( ) == 2 ) {
                entry = event.getTo( );
                if ( entry != null ) {
                    removeServer( entry.session.sessionName );
                } else {
                    removeServer( name );
                }
                addServer( name, host, port );
            }
        }
    } // onSessionEvent( TransitionEvent )

    public void run( ) {
        if ( !started ) {
            started = true;
        } else {
            return;
        }

        try {
            Thread.sleep( 5000 );
        } catch ( InterruptedException error ) {
            // ignore
        }

        for ( Enumeration entries = source.elements( ); entries.hasMoreElements( ); ) {
            SessionEntry entry = (SessionEntry) entries.nextElement( );
            String name = entry.session.sessionName;
            String host = entry.session.mediaDescriptions[ 0 ].getAddress( );
            int port = Integer.parseInt( entry.session.mediaDescriptions[ 0 ].getPortString( ) );
            String protocol = entry.session.mediaDescriptions[ 0 ].getFormatName( );

            if ( protocol.indexOf( "MTP" ) != -1 || protocol.indexOf( "mtp" ) != -1 ) {
                addServer( name, host, port );
            } // if
        }
    } // run()

} // MmsFileSystemView
