package prineto.client;

import java.io.File;

import unnamed.ExtensionFileFilter;
import unnamed.HandCursor;

/**
 * An interface and handler class for the Macintosh application listeners.
 * This class is instantiated by reflection by the Macintosh versions
 * of Pro Client.
 */
public class MacPro implements com.apple.eawt.ApplicationListener
{
   /**
    * Static so that files added by handleOpenFile after construction are still there when
    * ProClient reads them back through getArguments.
    */
   public static String[] arguments;   

   /**
    * Registers application listeners.
    */
   public MacPro(String[] args)
   {
      arguments = args;
      
      HandCursor.installHandCursor();
      ClientUtils.setupLookAndFeel();
      ClientUtils.reportStartupProgress(5);
      
      // Set the user items to become the application menu 
      com.apple.eawt.Application application = new com.apple.eawt.Application ();
      application.addApplicationListener(this);
      // Enabling the Preferences menu item is what lets handlePreferences be called.
      application.setEnabledPreferencesMenu(true);

      // If we are running in web start, set the application icon
      // to the Prineto.icns image.
      if(System.getProperty("mstar.webstart") != null)
         installApplicationIcon();
      
      String jnlpname = System.getProperty("mstar.jnlpname");
      if(jnlpname == null)
      {
         jnlpname = "prineto";
      }
      deleteTemporaryDesktopFiles(jnlpname);
   
      try 
      {
         Thread.sleep(500);
      }
      catch(Exception ignore) {}

      String[] currentArguments = arguments;
   }
   
   /**
    * Installs the icon for the application.
    */
   public void installApplicationIcon()
   {
      StringBuffer iconSpec = new StringBuffer();      
      String tmpPath = getClass().getProtectionDomain().getCodeSource().getLocation().getPath();
      
      try {
      	// The code source location is URL-encoded, so a space stays %20 until decoded. If decoding
      	// fails, the encoded path is used as is.
      	tmpPath = java.net.URLDecoder.decode(tmpPath.replace("+", "%2B"), "UTF-8");
      } catch (Exception e) {
      	e.printStackTrace();
      }
      String path = new java.io.File(tmpPath).getParent(); 
         
      iconSpec.append(path);
      iconSpec.append(File.separatorChar);
      iconSpec.append("RNicons.jar");
      iconSpec.append(File.separatorChar);
      iconSpec.append("Prineto.icns");
      // The native call gets raw bytes, so the path is ended with a NUL byte. getBytes uses the
      // platform default charset.
      iconSpec.append('\0');
      prineto.nativeinterface.Desktop.setApplicationIcon(iconSpec.toString().getBytes());
   }

   /*
    * Removes temporary .jnlp files from the desktop.
    */
   public void deleteTemporaryDesktopFiles(String  jnlpname) 
   {
      String desktop = System.getProperty("user.home") + File.separatorChar + "Desktop";
      File df = new File(desktop);
      String[] extensions = {"jnlp"};
      String description = new String("Java Web Start property file.");
      File[] jflist = df.listFiles(new ExtensionFileFilter(extensions[0], description, false));
      if(jflist == null)
         return;
      
      for(int i=0; i<jflist.length; i++) {
         // Only .jnlp files whose name contains jnlpname are deleted. With "prineto", a file
         // named prineto-42.jnlp matches.
         if(jflist[i].getName().indexOf(jnlpname) >= 0) {
            System.out.println("Found Examplecast JNLP file on desktop.");
            System.out.println("Deleting file: " + jflist[i]);
            jflist[i].delete();
         }
      }
   }

   public static void main(String[] args)
   {
      new MacPro(args);
   }
   
   public String[] getArguments()
   {
      return arguments;
   }
   
   //------------------------------------------------------------------------
   // Application listener functions
   //------------------------------------------------------------------------

   public void handleOpenApplication(com.apple.eawt.ApplicationEvent e)
   {
   }

   public void handleReOpenApplication(com.apple.eawt.ApplicationEvent e)
   {
      prineto.gfx.PrinetoMainFrame.showPendingChats();
      
      // Marking the event handled tells the system the reopen request was dealt with.
      e.setHandled(true);
   }
   
   /**
    * Handler for opening files that have been double-clicked on
    */   
   public void handleOpenFile(com.apple.eawt.ApplicationEvent event)
   {
      // Grows the array by one for each opened file and keeps the earlier entries. Two arguments
      // plus one file give three, with the file name last. This relies on the constructor having
      // set arguments.
      String[] newArgs = new String[arguments.length + 1];
      System.arraycopy(arguments, 0, newArgs, 0, arguments.length);
      newArgs[arguments.length] = new String(event.getFilename());
      arguments = newArgs;
   }
   
   public void handlePrintFile(com.apple.eawt.ApplicationEvent e)
   {      
   }

   public void handleAbout(com.apple.eawt.ApplicationEvent e)
   {
      prineto.gfx.PrinetoMainFrame.showAboutDialog(null);
      e.setHandled(true);
   }

   public void handlePreferences(com.apple.eawt.ApplicationEvent event)
   {
      prineto.gfx.PrinetoMainFrame.showOptions(null);
   }

   public void handleQuit(com.apple.eawt.ApplicationEvent event)
   {
      prineto.gfx.PrinetoMainFrame.doExit(null);
   }
}
