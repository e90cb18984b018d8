/*
 * Implements a java.io.File for entries in the media server tree: path, attributes and child list
 * are kept in its own fields, and the name, parent, type and listing methods work from them rather
 * than the local disk. Questions about existence, renaming and folder creation, and the filling of
 * the child list, are handed to a shared MmsFileSystemView. writeObject and readObject let a
 * directory travel with one level of children, and readObject puts the server root's path in front
 * of each child path.
 */
package unnamed;

import java.io.File;
import java.io.FileFilter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Vector;

public class VirtualFile extends File {

	public static final String SEPARATOR = "|";

	/**
	 * One view instance is fetched when the class loads and shared by every VirtualFile.
	 */
	private static MmsFileSystemView fileSystemView = (MmsFileSystemView) MmsFileSystemView.getFileSystemView();
	private String path;
	private int attributes;
	/**
	 * Cached hash of path, recomputed by setPath on every path change.
	 */
	private int hash;
	private Vector children;


	public VirtualFile(VirtualFile parent, String name) {
		this(parent.getPath() + '/' + name);
	}

	public VirtualFile(String path, int attributes) {
		this(path);
		this.attributes = attributes;
	}


	public VirtualFile(String path) {
		this();

		setPath(path);
		// Every path-based constructor starts with these default attribute bits; the two-argument
		// constructor then overwrites them.
		attributes = 457;
		children = new Vector();
	}

	private VirtualFile() {
		// File's own path is fixed at "/"; every path query used here is overridden to read the
		// path field.
		super("/");
	}


	public int getAttributes() {
		return attributes;
	}

	private void setPath(String path) {
		this.path = path;
		hash = computeHash(path);
	}

	// XORs the path bytes together in 4-byte words, the trailing bytes forming one last word
	private int computeHash(String s) {
		int hash = 1234321;
		
		byte[] bytea = s.getBytes();
		int i = 0;
		// The condition i + 4 < length leaves the final 1 to 4 bytes for the tail: an 8-byte path
		// XORs the word at 0 here, and bytes 4 to 7 go to the tail.
		for(; i + 4 < bytea.length; i += 4) {
			hash ^= ByteUtils.readInt(bytea, i);
		}

		if(i < bytea.length) {
			int l = 0;
			// The tail is packed with its first byte highest: for a 6-byte path, the tail is byte4
			// << 8 plus byte5.
			for(int k = bytea.length -1 - i; k >= 0; k--) {
				l += (bytea[i] & 0xff) << k * 8;
				i++;
			}
			
			hash ^= l;
		}
			
		return hash;
	}

	public int compareTo(File file) {
		return path.compareTo(file.getPath());
	}

	public File getAbsoluteFile() {
		return new VirtualFile(getAbsolutePath());
	}

	public String getAbsolutePath() {
		return getPath();
	}

	public File getCanonicalFile() {
		return new VirtualFile(getCanonicalPath());
	}

	public String getCanonicalPath() {
		return getPath();
	}

	/**
	 * "/srv/rec|show" gives "show": the text after the last '/' is cut again after its first '|'.
	 * A path without '/' gives "".
	 */
	public String getName() {
		int i = path.lastIndexOf('/');
		if(i == -1)
			return "";
		String s = path.substring(i + 1);
		int j = s.indexOf("|");
		if(j != -1)
			s = s.substring(j + 1);
		return s;
	}

	/**
	 * Returns null for a root, as judged by the view, or when the path has no '/'; otherwise
	 * everything before the last '/'.
	 */
	public String getParent() {
		if(fileSystemView.isRoot(this))
			return null;
		int i = path.lastIndexOf('/');
		if(i == -1)
			return null;
		else
			return path.substring(0, i);
	}

	public File getParentFile() {
		String s = getParent();
		if(s == null)
			return null;
		else
			return new VirtualFile(s);
	}

	public String getPath() {
		return path;
	}

	public boolean isAbsolute() {
		return true;
	}

	// bit 0x200 of the attributes marks a file, otherwise the entry is a directory
	public boolean isDirectory() {
		return (attributes & 0x200) == 0;
	}

	public boolean isFile() {
		return (attributes & 0x200) != 0;
	}

	public boolean isHidden() {
		return false;
	}

	public boolean canRead() {
		return false;
	}

	public boolean canWrite() {
		return false;
	}

	public boolean exists() {
		return fileSystemView.isFolder(this);
	}

	public String[] list() {
		VirtualFile avirtualfile[] = (VirtualFile[]) listFiles();
		if(avirtualfile == null)
			return null;
		String as[] = new String[avirtualfile.length];
		for(int i = 0; i < as.length; i++)
			as[i] = avirtualfile[i].getName();

		return as;
	}

	/**
	 * Non-directories give null, as File does; restoreFileStructure runs first, and the array is a
	 * snapshot of children taken after that call.
	 */
	public File[] listFiles() {
		if(!isDirectory())
			return null;

		fileSystemView.restoreFileStructure(this);

		VirtualFile[] fileArray = new VirtualFile[children.size()];
		children.copyInto(fileArray);

		return fileArray;
	}

	public File[] listFiles(FileFilter filefilter) {
		File[] all = listFiles();
		if(all == null || filefilter == null)
			return all;
		Vector accepted = new Vector();
		for(int i = 0; i < all.length; i++)
			if(filefilter.accept(all[i]))
				accepted.addElement(all[i]);
		VirtualFile[] fileArray = new VirtualFile[accepted.size()];
		accepted.copyInto(fileArray);
		return fileArray;
	}

	public File[] listFiles(FilenameFilter filenamefilter) {
		File[] all = listFiles();
		if(all == null || filenamefilter == null)
			return all;
		Vector accepted = new Vector();
		for(int i = 0; i < all.length; i++)
			if(filenamefilter.accept(this, all[i].getName()))
				accepted.addElement(all[i]);
		VirtualFile[] fileArray = new VirtualFile[accepted.size()];
		accepted.copyInto(fileArray);
		return fileArray;
	}

	public long lastModified() {
		return 0L;
	}

	public long length() {
		return 0L;
	}

	public boolean createNewFile() throws IOException {
		return false;
	}

	public boolean delete() {
		return false;
	}

	public void deleteOnExit() {}

	public int hashCode() {
		return hash;
	}

	public boolean setReadOnly() {
		return false;
	}

	public boolean setLastModified(long l) {
		return false;
	}

	public boolean renameTo(File file) {

		// A rename goes to the view only when both paths share the same parent prefix; moving to
		// another folder returns false.
		String myParentPath = path.substring(0, path.lastIndexOf(getName()));
		if(! file.getPath().substring(0, file.getPath().lastIndexOf(file.getName())).equals(myParentPath)) {
			return false;
		}

		return fileSystemView.canRename(this, file.getName());
	}

	public boolean mkdirs() {
		return mkdir();
	}



	public boolean mkdir() {
		return fileSystemView.fileExists(this);
	}

	/**
	 * With the flag set on a directory, it writes its children count and each child without their
	 * own children, so one call covers only one level.
	 */
	public void writeObject(ObjectOutputStream objectoutputstream, boolean flag) throws IOException {
		objectoutputstream.writeObject(path);
		objectoutputstream.writeInt(attributes);
		if(flag && isDirectory()) {
			objectoutputstream.writeInt(children.size());
			for(int i = 0; i < children.size(); i++) {
				VirtualFile virtualfile = (VirtualFile) children.elementAt(i);
				virtualfile.writeObject(objectoutputstream, false);
			}

		}
	}

	public void readObject(ObjectInputStream objectinputstream, boolean flag) throws IOException, ClassNotFoundException {
		String s = (String) objectinputstream.readObject();
		// Only an object built with the private constructor has no path yet; such a path gains a
		// leading '/' if it lacks one, so "a/b" becomes "/a/b".
		if(path == null) {
			if(!s.startsWith("/"))
				s = '/' + s;
			setPath(s);
		}
		attributes = objectinputstream.readInt();
		children = new Vector();
		if(flag && isDirectory()) {
			VirtualFile virtualfile = fileSystemView.findServerRoot(this);
			int i = objectinputstream.readInt();
			for(int j = 0; j < i; j++) {
				VirtualFile file = new VirtualFile();
				file.readObject(objectinputstream, false);
				// Each child's stored path is relative to the server root, so the root's path is
				// put in front of it; setPath recomputes the hash as well.
				file.setPath(virtualfile.getPath() + file.getPath());
				addChild(file);
			}

		}
	}
	
	public void addChild(VirtualFile file) {
		children.addElement(file);
	}
	
}
