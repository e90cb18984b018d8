package unnamed;

import java.awt.FileDialog;
import java.awt.Frame;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ResourceBundle;

/**
 * Will do the job of distribution of a file for another system
 * component. The component should map this file to itself and
 * await its availability.
 * <pre>
 * URL Format:
 * http://mweb/&lt;cname&gt;/&lt;encoded file path&gt;
 * </pre>
 */
public class FileDistributor2 implements Runnable {

  private static final boolean debug=false;

  // The string contains the host, see below.
  private static final String receivedHeader;

  // The string contains the host, see below.
  private static final String saveHeader;

  /**
   * Non-null once distribution has started, so startDistribution starts at most one thread per
   * instance.
   */
  private Thread thread=null;
  private Combiner listener;
  private Object context;
  private byte[] data;
  /**
   * Stays -2 until a file has been read.
   */
  private int fileSize=-2;
  private String url="";
  private String filePath="";
  private boolean isSender=true;
  private volatile boolean cancelled;

  private volatile Transfer activeFile;

  static {
    ResourceBundle bundle = Messages.getBundle();
    receivedHeader = bundle.getString("receivedFileHeader");
    saveHeader = bundle.getString("saveFileHeader");
  }

  public FileDistributor2(Combiner listener, Object context)
  {
    this.listener = listener;
    this.context = context;
    this.isSender = true;
  }

  /**
   * Use only for installing files.
   * Not useful if you want a callback when something is finished.
   */
  public FileDistributor2()
  {
    // Receiver mode: run waits for a transfer instead of reading a file, and listener stays null.
    this.isSender = false;
  }

  /* ###################### sender ################### */

  /** Start reading / transferring the file. Only
    * valid if this class was initialized with the
    * constructor that supplies a listener
    * and a context.
    */
  public void startDistribution(String filePath){
    this.filePath = filePath;
    if (thread==null && filePath!=null){
      thread = ThreadUtil.createThread(this, "FileDistributor");
      thread.start();
    }
  }

  /** Stop reading / transferring the file.
    */
  public void stopDistribution() {
    // Only clears the reference. Nothing in run checks it, so a running read is not stopped.
    thread = null;
  }

  /**
    * When started, reads a file and
    * transfers it through the caller
    * passed to the constructor.
    */
  public void run() {
    // For a receiver, filePath holds the distribution URL.
    if(isSender)
      readFileForDistribution(filePath);
    else
      receiveDistributedFile(filePath);
  }

  /**
   * Returns the distributed file's URL, if any.
   */
  public String getUrl() {
    return url;
  }

  /**
   * Returns the the data that is/has been/should be distributed.
   */
  public byte[] getData() {
    return data;
  }

  /**
   * Should not be called if the data is normal web traffic.
   */
  public int getFileSize() {
    return fileSize;
  }

  public String getContentType() {
    return "application/octet-stream";
  }


  /* ###################### receiving ################### */

  /** Writes the received data to a file.
    */
  private void saveBytesToFile(byte[] data, String filePath) {

    FileOutputStream ostream = null;
    try {
      ostream = new FileOutputStream(filePath);
      BufferedOutputStream bos = new BufferedOutputStream(ostream);
      bos.write(data,0,data.length);
      bos.flush();
      bos.close();
      bos=null;
    }
    catch (Exception e) {
      System.err.println("Error saving file "+e);
      throw new RuntimeException("Error saving file "+filePath, e);
    }
    finally {
      if (ostream != null) {
        try {
          ostream.close();
        }
        catch (IOException e) {
        }
      }
    }

    return;
  }

  /**
   * Waits for the distributed file, then lets the user choose an
   * external viewer or save it. With a viewer the data is written
   * to a temporary file under System.getProperty("java.io.tmpdir"),
   * otherwise the user is prompted for a file name.
   * Note that this method blocks until it is finished. However,
   * it is not guaranteed to succeed.
   */
  private void receiveDistributedFile(String url) {
    byte[] bytes = null;

    // Wait up to 5 minutes for the file to arrive.
    if(url!=null){
      // 5*60*1000 = 300000 ms.
      ObjectRegistry.await(url, 5*60*1000L, this);

      Transfer tmp=ObjectRegistry.lookup(url);

      // cancel may arrive during either wait, so the flag is checked after each one.
      if (!cancelled) {
        if(tmp==null) {
          return;
        }
        // Published so cancel can remove this waiter from the transfer.
        activeFile = tmp;
        synchronized (tmp) {
          if (!cancelled) {
            tmp.await(0, this);
          }
        }

        activeFile = null;
      }

      if(cancelled){
        return;
      }

      // tmp is non-null here, because both null paths have already returned.
      if(tmp.isAborted())
        return;

      String filePath = NetUtil.urlDecode(url);
      File fileName = new File(filePath);
      String tmpName = fileName.getName();
      int endPath = "http://mweb/".length();
      String host = filePath.substring(endPath);
      host = host.substring(0,host.indexOf('/'));

      // Always null at this point, so the chooser dialog is always shown.
      String viewer = null;

      String contentType = MediaTypes2.getMimeType(fileName, null);
      if(contentType==null)
        contentType = "application/octet-stream";

      if(viewer==null){
        Frame parentFrame = WebSessionManager.findParentFrame();

        ViewerChooserDialog tmpChooser = new ViewerChooserDialog(parentFrame, contentType, tmpName);

        String key = Messages.format(receivedHeader, host);
        tmpChooser.setTitle(key);

        tmpChooser.setVisible(true);

        // 1: open with the selected viewer, 2: save to a file, otherwise closed
        if(tmpChooser.getChoice()==1){
          viewer = tmpChooser.getSelectedPath();
          if(tmpChooser.isAlwaysDisplay()){
            try{
              ViewerTable.setViewer(contentType, viewer);
            }
            catch(IOException e) {
              System.err.println("Error when storing external viewer info. <"+e+">");
            }
          }
        }
        else if(tmpChooser.getChoice()==2){
          // Leaves viewer null so the save dialog below runs.
          tmpChooser=null;
        }
        else{ // CLOSED
          // Closing the chooser discards the transfer without saving it.
          ObjectRegistry.unregister(url);
          return;
        }
      }

      if(viewer==null) {
        filePath = Messages.format(saveHeader, host);
        FileDialog fileDialog = new FileDialog(WebSessionManager.findParentFrame(), filePath, FileDialog.SAVE);
        if(WebSessionManager.userHome!=null)
          fileDialog.setDirectory(WebSessionManager.userHome);
        fileDialog.setFile(tmpName);
        fileDialog.show();
        // Null when the user cancels the dialog. Nothing is then written, but the registry entry
        // is still removed.
        filePath = fileDialog.getFile();
        if(filePath!=null){
          WebSessionManager.userHome = fileDialog.getDirectory();
          File userFile = new File(WebSessionManager.userHome, filePath);
          filePath = userFile.getPath(); // Needed by WebSessionManager.openExternalViewer()
        }
      }
      else{
        try{
          String tmpDir = System.getProperty("java.io.tmpdir");
          if(tmpDir==null){
            tmpDir = NetUtil.getUserDirPath();
          }
          File tmpFile = File.createTempFile("mweb_", ".tmp", new File(tmpDir));
          tmpFile.deleteOnExit();
          filePath = tmpFile.getPath();
        }
        catch(Exception exc){
          System.err.println("Error creating temp file for external viewer.");
          exc.printStackTrace();
          filePath = null;
        }
      }

      if(filePath!=null){
        File theFile = new File(filePath);
        try{
          // Writes only into an existing writable file or one just created.
          if((theFile.exists() && theFile.canWrite()) || theFile.createNewFile()) {
            saveBytesToFile(tmp.data, filePath);
          }
        }
        catch(Exception e) {
          System.err.println("FileDistributor: Error when saving distributed file. <"+e+">");
          return;
        }
      }
      // Unregistered unless saving threw an error.
      ObjectRegistry.unregister(url);

      if(viewer!=null && filePath!=null) {
        WebSessionManager.openExternalViewer(viewer, filePath, contentType, false);
      }
    }
  }

  /* ##################### sender, reading ################## */

  /** Reads the file that is supposed to be distributed.
    * Called from the run loop if used as sender.
    */
  private void readFileForDistribution(String filePath) {

    byte[] buf = null;
    File theFile;

    try{
      // If we are sending, read the file
      theFile = new File(filePath);
      if (!(theFile.exists() && theFile.canRead())) {
        throw new FileNotFoundException("File '" + filePath + "' not found.");
      }
      else if (theFile.isDirectory()) {
        System.err.println("Can't distribute directories.");
        return;
      }
      else {
        // The length is cast to int, and the whole file is held in memory.
        fileSize = (int)theFile.length();
        FileInputStream istream = new FileInputStream(theFile);
        try {
          BufferedInputStream bis = new BufferedInputStream(istream);
          data = new byte[fileSize];
          bis.read(data,0,data.length);
          bis.close();
          bis=null;
        }
        finally {
          istream.close();
        }
        istream=null;
      }
    }
    catch (Exception e) {
      System.err.println("Error handling file "+e);
      return;
    }

    //urlEncode file.path
    String cleanedPath = NetUtil.urlEncode(filePath);

    //the url under which the file is distributed
    url = "http://mweb/"+NetUtil.getCname()+"/"+cleanedPath;

    // url is set before combine, so getUrl already returns it inside the listener.
    Transfer combineMe = new Transfer(data, url, "application/octet-stream");

    if(listener!=null) {
      listener.combine(combineMe, context);
    }
    // If no listener is given, someone else has to handle that
  }

  /**
   * The flag is set first so the receiving thread returns after its wait. activeFile is read once
   * because that thread may clear it meanwhile.
   */
  public void cancel() {
    cancelled = true;
    ObjectRegistry.removeWaiter(this);
    Transfer file = activeFile;
    if(file!=null) {
      file.removeWaiter(this);
    }
  }

  // Debug output is disabled.
  private static void log(Object message) {
  }

}//FileDistributor2
