package prineto.nativeinterface;

/**
 * Stand-in for the whiteboard's native library: the bridge to the system clipboard's bitmaps,
 * metafiles and whiteboard data, and the engine that renders office documents and PDF files into
 * page images. No such library exists here: the probes report no office suite and no PDF support,
 * the clipboard bridge reports that it does not handle the clipboard (the whiteboard then uses
 * the Java clipboard), and no document opens.
 */
public class WhiteboardNative {

	public static boolean isLoaded() {
		return false;
	}

	public static boolean isWordInstalled() {
		return false;
	}

	public static boolean isPowerPointInstalled() {
		return false;
	}

	public static boolean isPDFSupported() {
		return false;
	}

	public boolean handlesClipboard() {
		return false;
	}

	public boolean isClipboardWBOps() {
		return false;
	}

	public boolean isClipboardBitmap() {
		return false;
	}

	public boolean isClipboardMetafile() {
		return false;
	}

	public byte[] getClipboardWBOps() {
		return null;
	}

	public byte[] getClipboardBitmapAsJPEG(int quality) {
		return null;
	}

	public byte[] getClipboardMetafileAsJPEG(int quality) {
		return null;
	}

	public void setClipboardBitmap(int[] argb, int width, int height, boolean clear) {
	}

	public void setClipboardWBOps(byte[] ops, int length, boolean clear) {
	}

	/** Opens a document for rendering; returns its page count, or -1 when it cannot be opened. */
	public int openDocument(String path) {
		return -1;
	}

	/** Renders a page (from 1) of the open document as a JPEG, within maxWidth x maxHeight when set. */
	public byte[] renderPage(int page, int quality, double scale, int maxWidth, int maxHeight) {
		return null;
	}

	public void closeDocument() {
	}
}
