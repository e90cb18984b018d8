package unnamed;

import java.awt.Canvas;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.Toolkit;
import java.awt.image.MemoryImageSource;
import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Extends Canvas so it can supply a Toolkit and act as the MediaTracker's component. A single
 * instance is created lazily by the static methods.
 */
public class ImageLoader extends Canvas {
    private static ImageLoader instance;
    private static Toolkit toolkit;

    /**
     * toolkit is static but set only here, so decodeImage depends on an instance having been
     * constructed first. Every static entry point ensures that.
     */
    private ImageLoader() {
	toolkit = getToolkit();
    }

    /**
     * The names are plain file-system paths, resolved against the working directory rather than
     * the class path.
     */
    private Image[] loadImagesFromFiles(String[] imgNames) throws IOException {
    	Image[] imgs = new Image[imgNames.length];
	    for(int i=0; i<imgNames.length; i++) {
		BufferedInputStream is = new BufferedInputStream( new FileInputStream( imgNames[i] ));
		byte[] b = new byte[is.available()];
		is.read( b );
		is.close();
		imgs[i] = decodeImage( b );
	    }
	    return imgs;
    }

    private Image[] loadImagesFromClassPath(String path, String[] imgNames) throws IOException {
	if(path == null) {
	    return loadImages(imgNames);
	} else {
	    if(path.startsWith("/"))
		    path = path.substring(1);

	    String classPath = System.getProperty("java.class.path");
	    StringTokenizer st = new StringTokenizer(classPath, File.pathSeparator);
	    File dir = null;
	    String s = null;
	    Vector v = new Vector();

	    while(st.hasMoreTokens() ) {
		s = st.nextToken();
		File f = new File(s);

		if(f.isDirectory()) {
		    f = new File(f, path);
		    if(f.isDirectory()) {
			dir = new File(s, path);
			break;
		    }
		} else if(f.isFile()) {
		    if(s.endsWith(".jar") ||
		       s.endsWith(".zip")) {
			v.addElement(s);
		    }
		}
	    }

                Image[] imgs = new Image[imgNames.length];
	    if(dir != null) {
		for(int i=0; i<imgNames.length; i++) {
		    File f = new File(dir, imgNames[i]);
		    if(f.isFile()) {
			BufferedInputStream is = new BufferedInputStream( new FileInputStream( f ));
			byte[] b = new byte[is.available()];
			is.read( b );
			is.close();
				imgs[i] = decodeImage(b);
		    }
		}
	    } else {
		for(int i=0; i<v.size(); i++) {
		    String jarName = (String)v.elementAt(i);
		    ZipFile zip = new ZipFile(jarName);
		    if(zip != null) {
			ZipEntry zipEntry = zip.getEntry(path + '/' + imgNames[0]);
			if(zipEntry != null) {
			    for(int j=0; j<imgNames.length; j++) {
				zipEntry = zip.getEntry(path + '/' + imgNames[j]);
				if( zipEntry != null ) {
				    BufferedInputStream is = new BufferedInputStream( zip.getInputStream( zipEntry ));
				    byte[] b = new byte[is.available()];
				    is.read( b );
				    is.close();
				    imgs[j] = decodeImage(b);
				}
			    }
			    zip.close();
			    return imgs;
			} else
			    zip.close();
		    }
		}
	    }
	    return imgs;
	}
    }

    /**
     * For each name, class-path directories are tried first, then jar and zip files in class-path
     * order, and finally readResource. readResource throws IOException if it finds nothing.
     */
    private Image[] loadImages(String[] imgNames) throws IOException {
	String classPath = System.getProperty("java.class.path");
	StringTokenizer st = new StringTokenizer(classPath, File.pathSeparator);
	Vector directories = new Vector();
	Vector archives = new Vector();

	while(st.hasMoreTokens() ) {
	    String s = st.nextToken();
	    File f = new File(s);
	    if(f.isDirectory()) {
		directories.addElement(s);
	    }
	    if(f.isFile()) {
		if(s.endsWith(".jar") ||
		s.endsWith(".zip")) {
		    archives.addElement(s);
		}
	    }
	}

	Image[] imgs = new Image[imgNames.length];
	for(int j=0; j<imgNames.length; j++) {

	    boolean hit = false;

	    for(int i=0; !hit && i<directories.size(); i++) {
		String s = (String)directories.elementAt(i);
		s += File.separator + imgNames[j];

		File f = new File(s);
		if(f != null && f.exists()) {
		    hit = true;
		    BufferedInputStream is = new BufferedInputStream( new FileInputStream( s ));
		    byte[] b = new byte[is.available()];
		    is.read( b );
		    imgs[j] = decodeImage(b);
		    is.close();
		}
	    }

	    for(int i=0; !hit && i<archives.size(); i++) {
		ZipFile zip = new ZipFile((String)archives.elementAt(i));
		// Zip entry names have no leading "/"
		if (imgNames[j].startsWith ("/")) { imgNames[j] = imgNames[j].substring (1, imgNames[j].length ()); }				
		// The leading '/' stripped just above is written back into imgNames. For
		// getResourceImages, that array belongs to the caller.
		ZipEntry zipEntry = zip.getEntry(imgNames[j]);
		if(zipEntry != null) {
		    hit = true;
		    BufferedInputStream is = new BufferedInputStream( zip.getInputStream( zipEntry ));
		    byte[] b = new byte[is.available()];
		    is.read( b );
		    imgs[j] = decodeImage(b);
		    is.close();
		}
		if(zip != null) zip.close();
	    }

	    if(!hit) {
		imgs[j] = loadImage(imgNames[j]);
	    }
	}
	return imgs;
    }

    private Image loadImage( String imgName ) throws IOException {
	return decodeImage( readResource( imgName ));
    }

    /**
       Reads the image from the file <code>imgName</code>.

       @param imgName The path of the image file to be loaded.
    */
    public static Image getImage(String imgName) throws IOException {
	if(instance == null)
	    instance = new ImageLoader();

	String[] imgNames = new String[1];
	imgNames[0] = imgName;
	return instance.loadImagesFromFiles(imgNames)[0];
    }

    /**
       Reads the images from the files in <code>imgNames</code>.

       @param imgNames An array of the paths of the image files to be loaded.
    */
    public static Image[] getImages( String[] imgNames ) throws IOException {
        if(instance == null)
            instance = new ImageLoader();

        return instance.loadImagesFromFiles(imgNames);
    }

    /**
        Reads the image from the file <code>imgName</code>. The ImageLoader looks
        for this file first in the directories of the class path, and - if the
        file is not found - attempts to load it from the JAR or ZIP files in the
        class path, and finally as a class loader resource.

        @param imgName The image to be loaded. Note that if the file was in a
                        subdir to the class path, the name should be
                        something like "em/super.gif".
    */
    public static Image getResourceImage(String imgName) throws IOException {
        if(instance == null)
            instance = new ImageLoader();

        String[] imgNames = new String[1];
        imgNames[0] = imgName;
        return instance.loadImages(imgNames)[0];
    }

    /**
       Reads the images from the files in <code>imgNames</code>. The ImageLoader
       looks for these files first in the directories of the class path, and -
       if any of the files is not found - attempts to load it from the JAR or
       ZIP files in the class path, and finally as a class loader resource.

       @param imgNames An array of the images to be loaded. Note that if the
       file was in a subdir to the class path, the names should be something
       like "em/super.gif".
    */
    public static Image[] getResourceImages(String[] imgNames) throws IOException {
        if(instance == null)
            instance = new ImageLoader();

        return instance.loadImages(imgNames);
    }

    /**
       Reads the images in the dir <code>dirName</code> and with the name
       indicated in <code>imgNames</code>, searched for in the same way as
       {@link #getResourceImages(String[])}.

       @param dirName   The name of the directory of the images.
       @param imgNames An array of the images to be loaded. The filenames
                        shouldn't be in a subdir to the class path, so
                        something like "super.gif" is OK, and not
                        "em/super.gif".
    */
    public static Image[] getImagesInDirectory(String dirName, String[] imgNames) throws IOException {
        if(instance == null)
            instance = new ImageLoader();

        // Joins with '/'. Example: "em" and "super.gif" give "em/super.gif".
        String[] s = new String[imgNames.length];
        for(int i = 0; i < imgNames.length; i++)
            s[i] = dirName + '/' + imgNames[i];

        return instance.loadImages(s);
    }

    /**
       Creates and returns a image from an array of bytes.
     */
    public static Image getImageFromBytes( byte[] imgBytes )
    {
        if( instance == null ) instance = new ImageLoader();
        return instance.decodeImage( imgBytes );
    }

    /**
       Decodes the image. The actual conversion of the byte array is done
       either using AWT's conversion functions (for for example JPEG or GIF),
       or by decoding 4 bytes into one pixel for a "raw image".
       @param img An array of bytes
     */
    private Image decodeImage( byte[] img ) {
        // Check if the first 4 bytes of the data array contains the
        // signature for a "raw image".
        if(img[0] == 0x4d && img[1] == 0x4a && img[2] == 0x42 && img[3] == 0x4d) {
            return decodeRawImage(img);
        }
        // The data must hold at least 4 bytes, since the signature check reads them. Non-raw data
        // is decoded by the toolkit.
        Image image = toolkit.createImage(img);

        MediaTracker tracker = new MediaTracker(this);
        try {
            tracker.addImage(image, 0);
            // Blocks until the toolkit finishes loading the image. An interruption is only
            // printed, and the image is returned as it stands.
            tracker.waitForID(0);
        } catch (Exception e) {
            System.err.println(" " + e);
        }
        return image;
    }

    /**
       Decodes the raw image in data. Bytes 5 and 6 contain the width of the
       image, bytes 7 and 8 its height. The rest of the bytes is decoded
       (4 bytes per pixel) to an integer array, which is used by the
       toolkit to create an image.
       @param data an array of bytes
     */
    private Image decodeRawImage(byte[] data)
    {
        // Layout: 4 signature bytes, then width and height as big-endian 16-bit values, then 4
        // bytes per pixel, high byte first. Example: width bytes 0x01 0x40 give 256 + 64 = 320.
        // Trailing bytes beyond a multiple of 4 are ignored.
        int dataIndex = 8, width, height;
        width = ((data[dataIndex - 4] & 0xff) << 8) +
                 (data[dataIndex - 3] & 0xff);
        height = ((data[dataIndex - 2] & 0xff) << 8) +
                  (data[dataIndex - 1] & 0xff);
        int pixels[] = new int[(data.length-dataIndex)/ 4];
        int ptr = dataIndex;

        for (int c = 0; c < pixels.length; c++) {
            pixels[c] = (data[ptr+0] & 0xff) << 24;
            pixels[c] |= (data[ptr+1] & 0xff) << 16;
            pixels[c] |= (data[ptr+2] & 0xff) << 8;
            pixels[c] |= (data[ptr+3] & 0xff);
            ptr +=4;
        }
        // The pixel ints are read in the default ARGB color model. Each row is width pixels long.
        MemoryImageSource mis = new MemoryImageSource(width, height,
                pixels, 0, width);
        return toolkit.createImage(mis);
    }
    /**
       Read resource by name.
       The method will throw IOException if resource doesn't exist,
       or if the resource can't be read.
       @param name Name of resource; leading slashes are removed
       @return Data from the resource file
    */
    public static byte[] readResource(String name) throws IOException {
        // Remove prefix slash
        while (name.startsWith("/")) {
            // Class-loader resource names take no leading slash.
            name = name.substring(1);
        }
        // ImageLoader's own loader is tried first, then the system loader.
        ClassLoader ecl = ImageLoader.class.getClassLoader();
        ClassLoader scl = ClassLoader.getSystemClassLoader();
        InputStream is = ecl.getResourceAsStream(name);
        if (is == null) {
            is = scl.getResourceAsStream(name);
            if (is == null) {
                throw new IOException("Couldn't find file '"+name+"'");
            }
        }
        BufferedInputStream bis = new BufferedInputStream(is);
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        int n;
        while ((n = bis.read(buf)) != -1) {
            bos.write(buf, 0, n);
        }
        bis.close();
        return bos.toByteArray();
    }
}
