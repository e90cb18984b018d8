package prineto.client;

import com.sun.media.JMFSecurityManager;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.security.Policy;

import javax.swing.JDialog;
import javax.swing.KeyStroke;
import javax.swing.Timer;

import prineto.app.basic.BasicFrame;
import prineto.gfx.PrinetoMainFrame;
import prineto.util.ErrorMessage;
import prineto.util.OS;

import unnamed.CommandLineOptions;
import unnamed.CommunicationsException;
import unnamed.ChatFrame;
import unnamed.ChatMain;
import unnamed.CorridorFrame;
import unnamed.GlobalFlag;
import unnamed.HandCursor;
import unnamed.IconFrame;
import unnamed.MediaPermission;
import unnamed.Messages;
import unnamed.NetUtil;
import unnamed.PortalConnector;
import unnamed.PreferenceStore;
import unnamed.ProcessorFactory;
import unnamed.RejoinListener;
import unnamed.RtpConstants;
import unnamed.SandboxPolicy;
import unnamed.SandboxSecurityManager;
import unnamed.SessionDescription;
import unnamed.SessionException;
import unnamed.SessionLauncher;
import unnamed.SipAgent;
import unnamed.SipCall;
import unnamed.SipSessionHandler;
import unnamed.SrmController;
import unnamed.StartupWizard;
import unnamed.SyncPair;
import unnamed.TimeBomb;
import unnamed.UiStrings2;
import unnamed.VideoFrame;
import unnamed.VideoManager;
import unnamed.WebSessionManager;
import unnamed.WhiteboardFrame;
import unnamed.WhiteboardLauncher;
import unnamed.DialogPositioner;
import unnamed.AudioAgentWrapper;
import unnamed.AvControl;
import unnamed.ClientFrame;

public class ProClient implements UiStrings2, RejoinListener, SipSessionHandler, ActionListener 
{
   /**
    * These are indices into the options array shown by showLeaveNewInstanceDialog. JOIN_OPTION_NEW
    * exists only when three choices are offered.
    */
   private static final int JOIN_OPTION_LEAVE = 0;
   private static final int JOIN_OPTION_NEW = 1;
   private static final int JOIN_OPTION_CANCEL = 2;
   

   /*
    * The web viewer (browser) window.
    */
   private ClientFrame browser;
   /*
    * The whiteboard window.
    */
   private WhiteboardFrame whiteboard;   
   /*
    * A Singleton handles session management.
    */
   private SessionLauncher launcher;
   /*
    * Used to connect to media sessions through the portal.
    */
   private PortalConnector portalConnector;
   /**
    * Synchronization between audio & video
    */
   private SyncPair mediaSyncHandler;   
  
   /*
    * A session description of the session to join after
    * completing a SIP call.
    */
   private SessionDescription sipsession;
   
   /**
    * Message dialog used while notifying time remaining warning state.
    */
   private JDialog evalMessage;
   
   /**
    * Timer for detecting when the evaluation has entered the
    * warning state.
    */
   private Timer timerWarn;
   
   /**
    * Timer for detecting when the evaluation will expire.
    */
   private Timer timerExit;

   /**
    * Starts the client on the main thread: the first-run wizard blocks until it closes.
    */
   public static void main(String[] args)
   {
      HandCursor.installHandCursor();
      ClientUtils.setupLookAndFeel();
      new ProClient(args);
   }

   /**
    * Client init stuff.
    */
   public ProClient(String[] args) 
   {
      CommandLineOptions options = new CommandLineOptions(args);

      // Do some of the Macintosh specific setup
      if(OS.isMacintosh())
      {
         try
         {
            Class macProClient = Class.forName("prineto.client.MacPro");
            Object[] constructorArgument = { args };
            // MacPro is reached only by reflection, so this class never links against the Apple
            // classes on other platforms.
            Object macObjInstance = macProClient.getConstructor(args.getClass()).newInstance(constructorArgument);
            // args is replaced by MacPro's arguments, which may include double-clicked files.
            // options was parsed before this, so it still reflects the original command line.
            args = (String[])macProClient.getMethod("getArguments", null).invoke(macObjInstance, null);
            
            String jnlpname = "prineto";
            if(options.joinId != null && options.joinId.length() > 0)
            {
               jnlpname = options.joinId;
            }
            // This runs a second deletion keyed on the join id when one is given. Any failure in
            // this block is only logged, and startup continues.
            macProClient.getMethod("deleteTemporaryDesktopFiles", new Class[] { String.class }).invoke(macObjInstance, new Object[] { jnlpname });
         }
         catch(Exception ex)
         {
            System.out.println("Failed looking up MacPro class, exception: " + ex);
         }
      }

      launcher = SessionLauncher.getInstance();
      launcher.setRejoinHandler(this);
      
      ClientUtils.reportStartupProgress(5);
      
      setupSecurityManager();
      ClientUtils.reportStartupProgress(5);
      
      // Status 4 never returns, because the process exits. Status 3 skips the session copy.
      // Statuses 1 and 2 produce a notice after the agents exist.
      int homedirstatus = setupUserHomeDirectory();
      String userDir = NetUtil.getUserDirPath();

      ClientUtils.reportStartupProgress(5);
      
      // Redirect System.out & System.err to the log
      ClientUtils.redirectSystemStreamsForLogging(userDir+File.separatorChar+"log");
      
      ClientUtils.printStartMessage();
      
      // Print out what locale we use
      System.out.println("Using locale: " + Messages.getLocale());
      
      // Log command line
      if(args != null && args.length > 0)
      {
         System.out.print("Commandline arguments : ");
         for(int i=0; i<args.length; i++) {
            System.out.print(args[i]);
            System.out.print(' ');
         }
         System.out.println();
      }
      ClientUtils.reportStartupProgress(5);
      
      // Load preferences
      PreferenceStore store = PreferenceStore.getInstance();
      if (!store.fileExists()) 
      {
         StartupWizard wizard = new StartupWizard();
         wizard.setLocation(DialogPositioner.centerOnScreen(wizard.getPreferredSize()));
         
         // The progress display is hidden while the first-run wizard is up and restored
         // afterwards.
         ClientUtils.setProgressVisible(false);
         wizard.setVisible(true);
         // Wait until the wizard closes
         wizard.waitForClose();
         ClientUtils.setProgressVisible(true);
      }
      
      // Generate random cname extension
      {
         String cnExt = store.getValue("prineto.user.cname_extension");
        
         if(cnExt == null)
         {
            int rand = NetUtil.nextTimeInt();
            // Masking with a long makes the value unsigned. A random int of -1 becomes
            // "4294967295", so the stored extension is never negative.
            cnExt = String.valueOf(rand & 0xffffffffL);
            // It is saved once, so later starts reuse the same suffix instead of drawing a new
            // one.
            store.setAndSave("prineto.user.cname_extension", cnExt);
         } 
         NetUtil.setCnameSuffix(cnExt);
      }
      
      // Read the client mode
      TimeBomb.verbose = store.getBoolean("prineto.mode",true);
      
      ClientUtils.reportStartupProgress(5);
      
      synchronized(launcher) // make sure no incoming packets being processed
                             // until agents exist
      {
         // Create and register agents
         launchAgents(options);
      }
      
      // Display warnings to user if something special has been
      // done with the user's home directory.
      if (homedirstatus == NetUtil.STATUS_CREATED) 
      {
         String title = UiStrings2.userDirCreatedHeader;
         String msg = Messages.format(UiStrings2.userDirCreatedMessage, userDir);
         javax.swing.JOptionPane.showOptionDialog(new IconFrame(), msg,
               title, javax.swing.JOptionPane.DEFAULT_OPTION, javax.swing.JOptionPane.INFORMATION_MESSAGE,
               null, UiStrings2.okButton, UiStrings2.okButton[0]);
      }
      else if (homedirstatus == NetUtil.STATUS_TEMP) 
      {
         String title = UiStrings2.tempUserDirCreatedHeader;
         String msg = Messages.format(UiStrings2.tempUserDirCreatedMessage, userDir);
         javax.swing.JOptionPane.showOptionDialog(new IconFrame(), msg,
               title, javax.swing.JOptionPane.DEFAULT_OPTION, javax.swing.JOptionPane.WARNING_MESSAGE,
               null, UiStrings2.okButton, UiStrings2.okButton[0]);
      }

      ClientUtils.reportStartupProgress(5);
      
      // Join portal session
      portalConnector = new PortalConnector();
      launcher.setPortalSession(portalConnector);
      
      ClientUtils.reportStartupProgress(100);
      
      //
      // If SRM debugging is enabled, register a ProcessorFactory.
      // 
      String debugSrm = System.getProperty("mstar.srmdebug"); 
      if(debugSrm != null && debugSrm.indexOf("gui") != -1)
      {
         SrmController.setFactory(new ProcessorFactory());
      }

      handleOptions(options);
   }
   
   /**
    * Set up the security environment.
    * First the global MediaPermission handler is setup.
    * Then, a new SecurityPolicy is set. The old policy is re-used to keep
    * the inherited system permissions. 
    */
   private void setupSecurityManager()
   {
      // Constructed only for its side effects; the instance is not kept.
      new MediaPermission("/", "read");
      
      try
      {
         JMFSecurityManager.getJMFSecurity();
      }
      catch(Exception ignore) 
      {
      }
      
      // The policy is installed before the security manager, so the manager checks against the
      // wrapped policy from its first check.
      Policy.setPolicy(new SandboxPolicy(Policy.getPolicy()));
      System.setSecurityManager(new SandboxSecurityManager());
   }

   /**
    * Checks so we have a home directory. Creates one if we don't.
    * 
    * @return  the status of the user's home directory
    */
   private int setupUserHomeDirectory() 
   {
      String userDir = NetUtil.getUserDirPath();
      int homedirstatus = NetUtil.getUserDirStatus();
      // Status 4: no usable home directory
      if (homedirstatus == NetUtil.STATUS_UNAVAILABLE) 
      {
         ErrorMessage.showErrorMessage(null, UiStrings2.fatalErrorHeader, UiStrings2.workingDirNotFoundMessage, "");
         System.exit(1);
      }

      // A home directory was discovered. If it was not an existing directory
      // then we install the pre-defined personal sessions.
      if (homedirstatus != NetUtil.STATUS_FOUND) 
      {
         try 
         {
            String home = System.getProperty("mstar.home");
            if (home != null) 
            {
               File src = new File(home + File.separatorChar + "sessions" + File.separatorChar + "private");
               if (src.exists()) 
               {
                  File dst = new File(userDir + File.separatorChar + "sessions" + File.separatorChar + "private");
                  dst.mkdirs();
                  File[] sdpfiles = src.listFiles();
                  // Every file in the source directory is copied byte for byte, and files of the
                  // same name in the destination are overwritten. One failure stops the remaining
                  // copies but not startup.
                  for (int i = 0; i < sdpfiles.length; i++) 
                  {
                     FileInputStream in = new FileInputStream(sdpfiles[i]);
                     byte[] temp = new byte[in.available()];
                     in.read(temp);
                     in.close();
                     FileOutputStream out = new FileOutputStream(new File(dst, sdpfiles[i].getName()));
                     out.write(temp);
                     out.flush();
                     out.close();
                  }
               }
            }
         }
         catch (Exception ex) 
         {
            System.err.println("Error installing default private sessions. <" + ex + ">");
         }
      }
      return homedirstatus;
   }

   /**
    * This will create all the agents and register them to the launcher.
    */
   private void launchAgents(CommandLineOptions options) 
   {
      //Add my tabs to PrinetoMainFrame
      PrinetoMainFrame.addPrefTab(generalPrefTitle);
      PrinetoMainFrame.addPrefTab(viewerPrefTitle);
      PrinetoMainFrame.addPrefTab(audioPrefTitle);
      PrinetoMainFrame.addPrefTab(participantsPrefTitle);
      PrinetoMainFrame.addPrefTab(vncPrefTitle);
      PrinetoMainFrame.addPrefTab(privatePrefTitle);
      PrinetoMainFrame.addPrefTab(chatPrefTitle);
      PrinetoMainFrame.addPrefTab(videoPrefTitle);
      
      ClientUtils.reportStartupProgress( 5 );
      
      PrinetoMainFrame.addSecurityPanel();
      
      ClientUtils.reportStartupProgress( 5 );
      
      // Create the main frame
      BasicFrame mainFrame = new BasicFrame(videoToolName, chatToolName, whiteboardToolName, participantsToolName, viewerToolName);
      
      //
      // Create web handler
      //
      browser = ClientFrame.create(options.url == null);
      ClientUtils.reportStartupProgress(5);
      PrinetoMainFrame.addFrame(browser, 
                                  ClientFrame.toolImage, viewerToolName, 
                                  KeyStroke.getKeyStroke(NetUtil.controlToMeta(viewerToolAccelerator)), viewerToolMnemonic);

      launcher.registerAgent(RtpConstants.MEDIA_WEB, browser);
      ClientUtils.reportStartupProgress(5);

      // Create whiteboard
      whiteboard = WhiteboardLauncher.createWhiteboard();
      ClientUtils.reportStartupProgress(5);
      PrinetoMainFrame.addFrame(whiteboard, 
                                  WhiteboardFrame.toolImage, whiteboardToolName,
                                  KeyStroke.getKeyStroke(NetUtil.controlToMeta(whiteboardToolAccelerator)), whiteboardToolMnemonic);
      
      // The same whiteboard serves both the reliable and the best-effort media types.
      launcher.registerAgent(RtpConstants.MEDIA_WB_RELIABLE, whiteboard);
      launcher.registerAgent(RtpConstants.MEDIA_WB_BEST_EFFORT, whiteboard);
      ClientUtils.reportStartupProgress(5);

      // Create chat and view;
      ChatMain mainchat = new ChatMain(false);
      ClientUtils.reportStartupProgress(5);
      PrinetoMainFrame.addFrame(mainchat.getFrame(),
                                  ChatFrame.chatToolImage, chatToolName,
                                  KeyStroke.getKeyStroke(NetUtil.controlToMeta(chatToolAccelerator)), chatToolMnemonic);
      launcher.registerAgent(RtpConstants.MEDIA_MSTAR_CONTROL, mainchat);
      
      ClientUtils.reportStartupProgress(5);
      // Create Corridor Frame
      CorridorFrame corridor = new CorridorFrame();
      // Let the corridor act as media controller
      launcher.setMediaController(corridor);
      
      ClientUtils.reportStartupProgress(5);
      // Add tabbed buttons
      PrinetoMainFrame.addFrame(corridor.getVideoFrame(), VideoFrame.toolImage, videoToolName, 
                   KeyStroke.getKeyStroke(NetUtil.controlToMeta(videoToolAccelerator)), videoToolMnemonic);
      PrinetoMainFrame.addFrame(corridor, CorridorFrame.toolImage, participantsToolName, 
                   KeyStroke.getKeyStroke(NetUtil.controlToMeta(participantsToolAccelerator)), participantsToolMnemonic);

      ClientUtils.reportStartupProgress(5);

      // Create audio and video handlers and register
      AudioAgentWrapper audio = null;
      VideoManager video = null;
      
      try
      {
         audio = AvControl.getAudioAgent();
         // With no capture device, audio stays null and is neither registered nor synchronized,
         // and audio is switched off in AvControl.
         if(audio != null)
         {
            // Update audio default value
            audio.setAutoSendAudio(options.sendAudio);
            launcher.registerAgent(RtpConstants.MEDIA_AUDIO, audio);
         }
         else
         {
            // No capture devices available
            AvControl.refreshAvailability(false);
            // Update default audio value
            AvControl.onPrivateAudioChanged(false);
         }
      }
      catch(Exception ex) 
      {
         // Failed loading the audio agent
         javax.swing.JOptionPane.showOptionDialog(new IconFrame(), audioDeviceErrorMessage,
               audioDeviceErrorHeader, javax.swing.JOptionPane.DEFAULT_OPTION, javax.swing.JOptionPane.ERROR_MESSAGE,
               null, UiStrings2.okButton, UiStrings2.okButton[0]);
         // After a load failure audio is switched off, just as when no device exists.
         AvControl.refreshAvailability(false);
         AvControl.onPrivateAudioChanged(false);      
      }
      
      video = AvControl.getVideoAgent();
      video.setVideoListener(corridor);
      
      video.setVideoEnabled(options.sendVideo);
      launcher.registerAgent(RtpConstants.MEDIA_VIDEO, video);
      
      // Synchronizing media just once
      mediaSyncHandler = new SyncPair(audio, video, mainchat);

      mainFrame.setInputHandler(whiteboard.getActionController());
      mainFrame.setChat(mainchat);
      mainFrame.setVideoDisplay(corridor.getVideoFrame());
      mainFrame.setCorridor(corridor);
      mainFrame.setBrowser(browser);
      KeyStroke mainKs = KeyStroke.getKeyStroke(NetUtil.controlToMeta(basicToolAccelerator)); //MAIN_PANEL
      PrinetoMainFrame.addFrame(mainFrame, null, basicToolName, mainKs, basicToolMnemonic, false);
      PrinetoMainFrame.setBasicFrame(mainFrame);
   
      // Normal mode when TimeBomb.verbose is set, otherwise expert mode. The flag comes from the
      // "prineto.mode" preference, which defaults to true.
      PrinetoMainFrame.setMode(TimeBomb.verbose ? PrinetoMainFrame.NORMAL_MODE : PrinetoMainFrame.EXPERT_MODE);
      
      if(GlobalFlag.getValue())
      {
         try
         {
            // The SIP agent is created only when GlobalFlag is set. A failure to create it is
            // logged, and startup continues.
            new SipAgent(this);
         }
         catch(CommunicationsException ex)
         {
            ex.printStackTrace();
         }
      }

      PrinetoMainFrame.initiatePushToTalk();
      PrinetoMainFrame.enableTools(participantsToolName, true);
      PrinetoMainFrame.enableTools(viewerToolName, true);
   }

   /**
    * Called by the session launcher when the current session is to be
    * replaced.
    * @see RejoinListener
    */
   public boolean handleRejoin(SessionDescription rsdp) throws SessionException 
   {
      // A second client process is offered only outside Mac and outside web start. Otherwise the
      // user can only leave or cancel.
      boolean canLaunchNewInstance = (!OS.isMacintosh() && System.getProperty("mstar.webstart") == null);
      String msg = null;
      SessionDescription lsdp = launcher.getSDP();
      // For the same origin, a higher origin version means the session was updated; an equal or
      // lower version counts as a re-announcement.
      if (rsdp.getOriginAddress().equals(lsdp.getOriginAddress())) 
      {
         // Same origin: tell whether a newer version has been announced.
         if (rsdp.originObject.getVersion() > lsdp.originObject.getVersion()) 
         {
            msg = rejoinUpdatedSessionMessage;
         }
         else 
         {
            msg = rejoinSessionMessage;
         }
      }
      else 
      {
         msg = Messages.format((canLaunchNewInstance ? UiStrings2.joinLeaveSessionMessage : UiStrings2.joinLeaveSessionMessageMac), lsdp.sessionName);
      }
   
      int option = -1;
      String[] options;
      if (canLaunchNewInstance) 
      {
      	options = new String[] { leaveButtonName, newButtonName, cancelButtonName };
      }
      else 
      {
      	options = new String[] { leaveButtonName, cancelButtonName };
      }
   
      option = showLeaveNewInstanceDialog(Messages.format(UiStrings2.joinLeaveSessionHeader, lsdp.sessionName),
                                          msg, options);
   
      // Without the new-instance choice, index 1 is Cancel, and closing the dialog returns -1.
      // Both map to cancel here. With three choices, -1 falls through to the default case and
      // aborts the join.
      if (!canLaunchNewInstance && option != JOIN_OPTION_LEAVE) 
      {
      	option = JOIN_OPTION_CANCEL;
      }
   
      switch (option) 
      {
         case JOIN_OPTION_LEAVE:
            // Leave is the only choice that returns false. A new instance returns true. Every
            // other outcome throws, and the caller sees the join as aborted.
            return false;
         case JOIN_OPTION_NEW:
         {
            if(launchNewInstance(rsdp)) 
            {
               browser.openLaunchingSession(rsdp);
            }
            else 
            {
               throw new SessionException("Failed to create new instance.");
            }
         } 
         break;
         default:
            throw new SessionException("Join aborted by user.");
      }
   
      return true;
   }

   /**
    * "Join" has been executed, so try and pop up transitive/persistent agents.
    *
    * @param joinMode The join mode the session was activated with.
    */
   public void joinedSession(int joinMode) 
   {
      // Join mode 3 only brings up the viewer and leaves the media sync state untouched.
      if (joinMode == 3) 
      {
         showViewer();
         return;
      }
   
      boolean foundAudio = false, foundVideo = false, foundCtrl = false;
   
      if(!PrinetoMainFrame.anyToolsVisible()) 
      {
         // The viewer is shown only when no tool is visible and either verbose mode is off or the
         // basic frame is hidden.
         if (!TimeBomb.verbose || !BasicFrame.getInstance().isVisible())
         {
            showViewer();
         }
      }
      
      //
      // Synchronize audio and video
      //
      if(mediaSyncHandler != null)
      {
         // For join mode 2 the SDP is not scanned, so audio and video are both reported as
         // absent.
         if (joinMode != 2) 
         {
            SessionDescription sdp = launcher.getSDP();
            for (int i = 0; i < sdp.mediaDescriptions.length; i++) 
            {
               if (RtpConstants.MEDIA_AUDIO.equals(sdp.mediaDescriptions[i].getProtocol())) 
               {
                  foundAudio = true;
               }
               else if (RtpConstants.MEDIA_VIDEO.equals(sdp.mediaDescriptions[i].getProtocol())) 
               {
                  foundVideo = true;
               }
               else if (RtpConstants.MEDIA_MSTAR_CONTROL.equals(sdp.mediaDescriptions[i].getProtocol())) 
               {
                  // Control media is not synchronized
               }
            }
         }
   
         mediaSyncHandler.updateEnabled(foundAudio, foundVideo, foundCtrl);
      }
   } 

   /**
    * Shows the web viewer if it is not already showing.
    */
   private void showViewer() 
   {
      if (!browser.isShowing()) 
      {
         browser.fixGeometry();
         browser.setVisible(true);
      }
   }

   /**
    * Handles the evaluation warning and expiry timers.
    */
   public void actionPerformed(ActionEvent e)
   {
      // Each timer acts only once: it is stopped and detached before any dialog is shown. The
      // warning dialog is non-modal, so the session keeps running.
      if(e.getSource() == timerWarn)
      {
         timerWarn.stop();
         timerWarn.removeActionListener(this);
         String msg = evaluationWillExpireMessage;
         javax.swing.JOptionPane pane = new javax.swing.JOptionPane(msg, javax.swing.JOptionPane.INFORMATION_MESSAGE,
               javax.swing.JOptionPane.DEFAULT_OPTION, null, UiStrings2.okButton);
         evalMessage = pane.createDialog(browser.getTopFrame(), evaluationWillExpireHeader);
         evalMessage.setModal(false);
         evalMessage.setVisible(true);
      }
      else if(e.getSource() == timerExit)
      {
         timerExit.stop();
         timerExit.removeActionListener(this);
         // On expiry the session is left first. Then any warning still showing is closed, and the
         // process exits with status 0 once the notice is acknowledged.
         launcher.leaveSession();
         String msg = evaluationExpiredMessage;
         if(evalMessage != null && evalMessage.isVisible())
         {
            evalMessage.setVisible(false);
            evalMessage.dispose();
         }
         javax.swing.JOptionPane.showOptionDialog(browser.getTopFrame(), msg,
               evaluationExpiredHeader, javax.swing.JOptionPane.DEFAULT_OPTION, javax.swing.JOptionPane.INFORMATION_MESSAGE,
               null, UiStrings2.okButton, UiStrings2.okButton[0]);
         System.exit(0);
      }
   }

   private int showLeaveNewInstanceDialog(String title, String msg,
         String[] options) 
   {
      // When a custom options array is given, the result is the index of the chosen string, or -1
      // if the dialog is closed.
      return javax.swing.JOptionPane.showOptionDialog(browser.getTopFrame(), msg,
            title, javax.swing.JOptionPane.YES_NO_CANCEL_OPTION,
            javax.swing.JOptionPane.QUESTION_MESSAGE, null, options,
            options[0]);
   }

   /**
    * Start a new instance of the client.
    * Used as a callback function.
    * @param sdp The session to be joined by the new instance.
    * @return true if successful in launching a new instance, false otherwise.
    */
   public boolean launchNewInstance(SessionDescription sdp) 
   {
      String sdpFilePath = null;
      // Save the session to a temporary file for the new instance.
      if (sdp != null) 
      {
         try 
         {
            // The attribute is added only for the serialized copy and removed right after, so the
            // caller's sdp is left as it was.
            sdp.addAttribute("temporary_file");
            String tmpsdp = sdp.toString();
            sdp.removeAttribute("temporary_file");
            File lf = File.createTempFile("mpro_save", ".sdp");
            FileWriter writer = new FileWriter(lf);
            writer.write(tmpsdp);
            writer.close();
            sdpFilePath = lf.getPath();
         }
         catch (Exception ex) 
         {
            // If writing fails, sdpFilePath stays null and the new process is started without a
            // session file.
            System.err.println("Error writing tmp file " + ex);
            String brand = Messages.format(UiStrings2.startupErrorHeader, "Examplecast");
            ErrorMessage.showErrorMessage(browser.getTopFrame(), brand, UiStrings2.startupErrorMessage, "");
         }
      }
   
   
      // Spawn a new client process.
      try 
      {
         String exe = System.getProperty("mstar.exe");
         String cfg = null;
         String arg = null;
         if (exe != null) 
         {
            cfg = exe;
         }
         if (cfg != null) 
         {
            // Surrounding whitespace is trimmed from the executable path before it is run.
            exe = cfg.trim();
            int count = 1;
            if (sdpFilePath != null) 
            {
               arg = sdpFilePath;
               count = 2;
            }
            // The command is either {exe} or {exe, sdp file path}. Passing an array keeps a path
            // containing spaces as a single argument.
            String[] tocmd = new String[count];
            tocmd[0] = exe;
            if (arg != null) 
            {
               tocmd[1] = arg;
            }
            Runtime.getRuntime().exec(tocmd);
         }
         else 
         {
            String title = Messages.format(UiStrings2.noInfoAboutExecHeader, "Examplecast");
            String brand = Messages.format(UiStrings2.noInfoAboutExecMessage, "Examplecast");
            javax.swing.JOptionPane.showOptionDialog(browser.getTopFrame(), brand,
                  title, javax.swing.JOptionPane.DEFAULT_OPTION,
                  javax.swing.JOptionPane.ERROR_MESSAGE, null, UiStrings2.okButton, UiStrings2.okButton[0]);
            return false;
         }
      }
      catch (Exception ex) 
      {
         System.err.println("Failed to start new instance. <" + ex + ">");
         String brand = Messages.format(UiStrings2.startupErrorHeader, "Examplecast");
         ErrorMessage.showErrorMessage(browser.getTopFrame(), brand, UiStrings2.startupErrorMessage, "");
         return false;
      }
   
      return true;
   } 

   /**
    * (sipInterfaceImpl)
    * 
    * @see SipSessionHandler
    */
   public java.awt.Component getSIPParentComponent() 
   {
       return browser;
   }

   /**
    * (sipInterfaceImpl)
    * 
    * @see SipSessionHandler
    */
   public void joinSIPSession(SessionDescription sdp, SipCall call) 
   {
      try 
      {
         // This is a reference comparison, so only the very SDP object the launcher already holds
         // counts as the current session.
         if (sdp == launcher.getSDP()) 
         {
            sipsession = null;
            return;
         }
         else 
         {
            launcher.activateSession(sdp, 0, false, false);
            sipsession = sdp;
         }  
      }
      catch (Exception e) 
      {
         System.out.println("Join failed, " + e);
         e.printStackTrace();
         // After any join failure sipsession is cleared, so leaveSIPSession will not report a call
         // ending for it.
         sipsession = null;
      }
   }

   /**
    * (sipInterfaceImpl)
    * 
    * @see SipSessionHandler
    */
   public void leaveSIPSession(SipCall call) 
   {
      // Nothing happens while the call is still active. The notice is shown only if the SIP-joined
      // session is still current, and the client always falls back to a netless session.
      if (!call.isActive()) 
      {
         if (sipsession == launcher.getSDP()) 
         {
            String title = sessionSipTerminatedHeader;
            String brand = sessionSipTerminatedMessage;
            javax.swing.JOptionPane.showOptionDialog(browser.getTopFrame(), brand,
                  title, javax.swing.JOptionPane.DEFAULT_OPTION,
                  javax.swing.JOptionPane.INFORMATION_MESSAGE, null, UiStrings2.okButton, UiStrings2.okButton[0]);
         }
         launcher.joinNetless();
         browser.openSessionDirectory();
         sipsession = null;
      }
   }

   /*
    * (sipInterfaceImpl)
    * 
    * @see SipSessionHandler
    */
   public void endCall(SipCall call) 
   {
      // Not implemented...
   }

   /**
    * Joins the session and opens the URL and whiteboard file given
    * on the command line.
    */
   private void handleOptions(CommandLineOptions options) 
   {
      SessionDescription sdp = null;
      boolean trans = false;
   
      // Session specified
      if (options.host != null) 
      {
         try
         {
            sdp = ClientUtils.getPeerToPeerSDP(options.host, null, null);
         } 
         catch (Exception ex) 
         {
            System.err.println("Error joining Peer-To-Peer session to '"
                  + options.host + "'. <" + ex + ">");
         }
      }
      else 
      {
         // A host option takes precedence over both packets, and portalPacket takes precedence over
         // sdpPacket. When trans is true, sdp is never null.
         trans = (options.portalPacket != null);
         sdp = trans ? options.portalPacket : options.sdpPacket;
      }
   
      // If any session is started, fix viewer in front.
      if (sdp != null) 
      {
         showViewer();
      }
   
      try 
      {
         synchronized (launcher) 
         {  
            // Join session (if any delivered)
            if (sdp != null || !SessionLauncher.isRejoinable()) 
            {
               if (trans) 
               {
                  launcher.joinPortalSession(sdp);
               }
               else 
               {
                  // Start a netless session if started without session param.
                  if (sdp == null) 
                  { 
                     sdp = ClientUtils.getNetlessSDP();
                     if (sdp == null) 
                     {
                        System.err.println("Error setting up net-less session!");
                        // The client cannot run without a session, so startup ends with status 1.
                        System.exit(1);
                     }
                  }
                  launcher.joinSession(sdp);
                  // Check if this is a recorded session.
                  if(SessionDescription.filterAttributes(sdp.attributes, "mvcr:")!=null)
                  {
                     if(TimeBomb.verbose)
                     {
                        BasicFrame.getInstance().startAutoPlayback(sdp);
                     }
                     else
                     {
                        browser.startAutoPlayback(sdp);
                     }
                  }
               }
            }
         }
         // Reached only when the join succeeded or was skipped.
         sipsession = null; // no SIP session to restart
      } 
      catch (Exception e2) 
      {
         System.err.println("Error starting up: " + e2.toString());
         if(TimeBomb.checkEnabled)e2.printStackTrace();
         try 
         {
            System.err.println("Using fallback session");
            // Fallback to a netless session. A second failure is only logged, and startup goes on
            // to the URL and whiteboard options.
            launcher.joinSession(ClientUtils.getNetlessSDP());
            browser.openSessionDirectory();
         } 
         catch (Exception e3) 
         {
            System.err.println("Error Using fallback session " + e3);
         }
      } // try sip/join
   
      // Open URL
      if (options.url != null) 
      {
         //
         // If -cookie is present, register it for the URL so future requests
         // to the same host and port will send this cookie.
         //
         try 
         {
            if (options.sessionCookie != null) 
            {
               java.net.URI uri = new java.net.URI(options.url);
               int port = uri.getPort();
               if (port <= 0) 
               {
                  port = "https".equalsIgnoreCase(uri.getScheme()) ? 443 : 80;
               }
               WebSessionManager.getInstance().registerPortal(uri.getHost(), String.valueOf(port), options.sessionCookie, null);
            }
         } 
         catch (Exception e) 
         {
            System.err.println("Failed setting session cookie for url: "
                               + options.url);
            e.printStackTrace();
         }
   
         browser.openUrl(options.url.trim());
         showViewer();
      }
   
      // Open whiteboard (file)
      if (options.mwbFile != null && whiteboard != null) 
      {
         // The whiteboard is raised only in the mode where TimeBomb.verbose is false. The file is
         // opened in either mode.
         if (!TimeBomb.verbose && !whiteboard.isVisible()) 
         {
            whiteboard.fixGeometry();
            whiteboard.setVisible(true);
         }
         whiteboard.getActionController().loadWhiteboardFiles(new File[] { options.mwbFile });
      }
   }

}
