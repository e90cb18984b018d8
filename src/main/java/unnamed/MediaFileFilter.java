/*
 * Filters files for Swing file choosers and for java.io/AWT callers. The one-argument accept
 * passes directories and VirtualFile entries, and passes media files only while acceptMedia is
 * set. The name-based form checks only the VirtualFile type and the file name.
 */
package unnamed;

import java.io.File;
import java.io.FilenameFilter;

import javax.swing.filechooser.FileFilter;

public class MediaFileFilter extends FileFilter implements java.io.FileFilter, FilenameFilter
{
	private boolean acceptMedia = true;

	public static final String description = "Kestrel media (.sdp, MMS)";
	
	//***** Main methods *****

	public MediaFileFilter()
	{
		this(true);
	}
		
	public MediaFileFilter(boolean acceptMedia)
	{
		this.acceptMedia = acceptMedia;
	}
	
	
	//***** Implementation *****

	/** Javax file chooser uses this method */
	public boolean accept(File f)
	{
		if(f.isDirectory()){return true;}
		else if(f instanceof VirtualFile) { return true; }
		else if(MediaTypes.isMediaFile(f)){return acceptMedia;}
		else return false;
	}
	/** AWT file dialog uses this method */
	public boolean accept(File file, String name)
	{
		// Per the FilenameFilter contract, file is the directory holding name, so a VirtualFile
		// directory passes every name in it, and plain subdirectories are not let through here.
		return (file instanceof VirtualFile) || (acceptMedia && MediaTypes.isMediaFile(name));
   }
   
   public String getDescription() {return description;}
   public String toString(){return getDescription();}
   
   public boolean equals(Object o)
   {
	   if (o instanceof MediaFileFilter)
		   return (((MediaFileFilter)o).acceptMedia == acceptMedia);
	   return false;
   }

   public int hashCode()
   {
	   // These are the values Boolean.hashCode uses, so the hash agrees with equals, which
	   // compares only acceptMedia.
	   return acceptMedia ? 1231 : 1237;
   }
}
