package unnamed;

import java.awt.Frame;
import java.io.File;

import javax.swing.ProgressMonitor;

import prineto.nativeinterface.WhiteboardNative;

/**
 * Turns a Word, PowerPoint or PDF file into JPEG page images through the native engine. The user
 * picks the pages (and for documents the scale) in a PageRangeDialog; progress is shown in a
 * progress monitor that can cancel the import.
 */
public class DocumentConverter
{
	private WhiteboardNative engine;
	private File file;
	private Frame owner;
	private int pageCount;
	private int[] pageNumbers;
	private boolean cancelled;
	private ProgressMonitor monitor;

	public DocumentConverter(WhiteboardNative engine, File file, Frame owner)
	{
		this.engine = engine;
		this.file = file;
		this.owner = owner;
	}

	/** Word: the chosen pages at the chosen scale. */
	public byte[][] renderImages(int quality)
	{
		return render(quality, true, 0, 0);
	}

	/** PowerPoint: the chosen slides, each fitted into maxWidth x maxHeight. */
	public byte[][] renderImages(int maxWidth, int maxHeight)
	{
		return render(90, false, maxWidth, maxHeight);
	}

	public byte[][] renderPdfImages(int quality)
	{
		return render(quality, true, 0, 0);
	}

	/** Returns null when the file cannot be opened or rendered, or the user cancels. */
	private byte[][] render(int quality, boolean showScale, int maxWidth, int maxHeight)
	{
		if(engine == null) return null;
		pageCount = engine.openDocument(file.getPath());
		if(pageCount <= 0) return null;
		PageRangeDialog dialog = new PageRangeDialog(owner, 1, pageCount, showScale);
		dialog.setVisible(true);
		if(!dialog.isConfirmed())
		{
			cancelled = true;
			return null;
		}
		int from = dialog.getSelectedFrom() == PageRangeDialog.FROM_UNSET ? 1 : dialog.getSelectedFrom();
		int to = dialog.getSelectedTo() == PageRangeDialog.TO_UNSET ? pageCount : dialog.getSelectedTo();
		byte[][] pages = new byte[to - from + 1][];
		pageNumbers = new int[pages.length];
		for(int i = 0; i < pages.length; i++)
		{
			reportProgress(2, i, pages.length);
			if(isCancelled()) return null;
			pageNumbers[i] = from + i;
			pages[i] = engine.renderPage(from + i, quality, dialog.getSelectedScale(), maxWidth, maxHeight);
			if(pages[i] == null) return null;
		}
		return pages;
	}

	public int[] getPageNumbers()
	{
		return pageNumbers;
	}

	public int getPageCount()
	{
		return pageCount;
	}

	/** Shows how far a phase of the import has come, as step out of steps. */
	public void reportProgress(int phase, int step, int steps)
	{
		if(monitor == null) monitor = new ProgressMonitor(owner, file.getName(), null, 0, steps);
		monitor.setMaximum(steps);
		monitor.setProgress(step);
	}

	public boolean isCancelled()
	{
		return cancelled || (monitor != null && monitor.isCanceled());
	}

	public void close()
	{
		if(monitor != null) monitor.close();
		if(engine != null) engine.closeDocument();
	}
}
