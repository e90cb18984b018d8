package unnamed;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.Principal;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ResourceBundle;

import javax.net.ssl.HandshakeCompletedEvent;
import javax.net.ssl.HandshakeCompletedListener;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.swing.JOptionPane;

import prineto.util.ErrorMessage;

public class WebSessionManager implements Combiner, Filter, HandshakeCompletedListener, Runnable, SessionControl, SocketFactory, Constants
{
   private static final java.lang.String externalViewerFailMessage;
   private static final java.lang.String externalViewerFailHeader;
   private static final java.lang.String internalDocsMessage;
   private static final java.lang.String internalDocsHeader;
   private static final java.lang.String secureDocsMessage;
   private static final java.lang.String secureDocsHeader;
   private static final java.lang.String distributionLabel;
   private static final java.lang.String certExpMessage;
   private static final java.lang.String certExpHeader;
   private static final java.lang.String certVerFailMessage;
   private static final java.lang.String certVerFailHeader;
   private static final java.lang.String hostMismatchMessage;
   private static final java.lang.String hostMismatchHeader;
   private static final java.lang.String untrustedCaPart1Message;
   private static final java.lang.String untrustedCaPart2Message;
   private static final java.lang.String untrustedCaHeader;
   private static final java.lang.String notValidDateMessage;
   private static final java.lang.String notValidDateHeader;
   private static final java.lang.String certErrorHeader;
   private static final java.lang.String certParseErrorMessage;
   private static final java.lang.String continueCertErrorMessage;
   private static final java.lang.String[] dialogButtonNames = new String[2];
   public static final int defaultFlag = 1;

   private static final boolean verboseLogging = false;
   private static final java.lang.String displayKey = "display";
   private static final java.lang.String currentKey = "current";
   private static final java.lang.String currentAnswerKey = "currentanswer";

   private static final int defaultTimeoutMs = 5000;
   
   public java.util.Hashtable frameTargets;

   private final java.lang.Object waitLock = new java.lang.Object();
   private final java.lang.Object promptLock = new java.lang.Object();

   private static final java.lang.String requestTimerKey = "request_timer_id";
   private static final java.lang.String replyTimerKey = "reply_timer_id";

   private static final int requestTimeoutMs = 5000;
   private static final int replyTimeoutMs = 5000;
   private TimerService timerService;
   private java.lang.Object requestTimer;
   private java.lang.Object replyTimer;
   private boolean sessionActive = false;
   private java.lang.String[][] pendingUrls = null;
   public static int serverPort = -1;
   private PlayerControl settings;
   private NetControl netFactory = null;
   private DatagramSession webNet = null;
   private ControlBus callbackAgent = null;
   private FilterChain displayRegistry = null;
   private static WebPanel uiListener = null;
   private ServerSocket serverSocket = null;
   private java.util.Hashtable addressCache;
   private FileDistributor fileDistSender = null;
   private Mailbox distSink = null;
   private java.lang.Thread serverThread = null;
   private WebSender webSender;
   private Mailbox sendQueue;
   public boolean transmitting = false;
   public boolean cacheEnabled = true;
   public boolean displayPending = false;
   private ProxyConnector sessionHandler;
   private java.lang.String blockedUrl = "";
   public static java.lang.String userHome = System.getProperty("user.home");
   private final java.util.Hashtable frameUrls = new java.util.Hashtable();

   private SessionHost browserHost;
   private HtmlResourceCrawler urlResolver;
   private boolean secureCurrent = false;
   private boolean certAccepted = false;
   private long lastRequestTime;
   private long lastMessageTime;
   private int lastRequestId = -1;
   private static WebSessionManager instance;
   private final java.util.Vector pendingHandshakes = new java.util.Vector();
   private static javax.net.ssl.SSLSocketFactory sslFactory = null;
   private static KeyStoreTrustManager trustManager = null;

   static
   {
      ResourceBundle res = Messages.getBundle();
      externalViewerFailMessage = res.getString("failedExternalViewerMessage");
      externalViewerFailHeader = res.getString("failedExternalViewerHeader");
      internalDocsMessage = res.getString("sendInternalDocumentsMessage");
      internalDocsHeader = res.getString("sendInternalDocumentsHeader");
      secureDocsMessage = res.getString("sendSecureDocumentsMessage");
      secureDocsHeader = res.getString("sendSecureDocumentsHeader");
      distributionLabel = res.getString("distributionLabel");
      dialogButtonNames[0] = res.getString("yesButtonName");
      dialogButtonNames[1] = res.getString("noButtonName");
      ResourceBundle certRes = Messages.getBundle();
      certExpMessage = certRes.getString("certExpMessage");
      certExpHeader = certRes.getString("certExpHeader");
      certVerFailMessage = certRes.getString("certVerFailedMessage");
      certVerFailHeader = certRes.getString("certVerFailedHeader");
      hostMismatchMessage = certRes.getString("notMatchingHostMessage");
      hostMismatchHeader = certRes.getString("notMatchingHostHeader");
      untrustedCaPart1Message = certRes.getString("notTrustedCaPart1Message");
      untrustedCaPart2Message = certRes.getString("notTrustedCaPart2Message");
      untrustedCaHeader = certRes.getString("notTrustedCaHeader");
      notValidDateMessage = certRes.getString("notValidDateMessage");
      notValidDateHeader = certRes.getString("notValidDateHeader");
      certErrorHeader = certRes.getString("certErrorHeader");
      certParseErrorMessage = certRes.getString("certParseErrorMessage");
      continueCertErrorMessage = certRes.getString("continueCertErrorMessage");

      try
      {
         SSLContext ctx = SSLContext.getInstance("TLS");
         java.security.KeyStore keyStore = java.security.KeyStore.getInstance("JKS");
         keyStore.load(new FileInputStream(new File(System.getProperty("java.home"), "lib/security/cacerts")), null);
         trustManager = new KeyStoreTrustManager(keyStore);
         ctx.init(null, new TrustManager[] { trustManager }, RandomUtil.getSecureRandom());
         sslFactory = ctx.getSocketFactory();
      }
      catch (Exception ex)
      {
         ex.printStackTrace();
      }
   }

   private static void logDebug(java.lang.Object s)
   {
   }

   public WebSessionManager()
   {
      logDebug("Constructor");
      settings = PreferencesDialog.getInstance().getViewerPanel();

      if (settings == null)
      {
         throw new NullPointerException("No prefs object.");
      }
      
      sessionHandler = new ProxyConnector(settings, this);
      trustManager.setListener(this);
      addressCache = new java.util.Hashtable();
      timerService = TimerService.getInstance();
      frameTargets = new java.util.Hashtable();
      urlResolver = new HtmlResourceCrawler(new ResourceStoreMap());
      serverPort = startListening();
      instance = this;
   }

   public void setListener(WebPanel listener)
   {
      uiListener = listener;
   }

   public static WebSessionManager getInstance()
   {
      if (instance == null)
      {
         instance = new WebSessionManager();
      }

      return instance;
   }

   public void registerPortal(java.lang.String userName, java.lang.String portal, java.lang.String init, java.lang.String cert)
   {
      if (userName != null && portal != null && init != null)
      {
         frameUrls.put((userName + ":" + portal), init);
      }

      try
      {
         if (userName != null && cert != null)
         {
            byte[] certData = Base64.decode(cert.getBytes());
            ByteArrayInputStream bais = new ByteArrayInputStream(certData);
            CertificateFactory certFact = CertificateFactory.getInstance("X.509");
            X509Certificate cacert = (X509Certificate)certFact.generateCertificate(bais);
            
            if (cacert != null)
            {
               trustManager.trustCertificate(userName, cacert);
            }
         }
      }
      catch (Exception e)
      {
         System.err.println("Error decoding portal certificate.");
         e.printStackTrace();
      }
   }

   public java.lang.String lookupFrameUrl(java.lang.String userName, java.lang.String portal)
   {
      java.lang.String str = null;
      if (userName != null && portal != null)
      {
         str = (java.lang.String)frameUrls.get(userName + ":" + portal);
      }
      return str;
   }

   public java.lang.String removeFrameUrl(java.lang.String userName, java.lang.String portal)
   {
      java.lang.String str = null;
      if (userName != null && portal != null)
      {
         str = (java.lang.String)frameUrls.remove(userName + ":" + portal);
      }
      return str;
   }

   public void stopSender()
   {
      if (webSender != null)
         webSender.stop();
   }

   public void endSession(boolean clearCache)
   {
      if (fileDistSender != null)
         fileDistSender.clearTransfers();
      if (clearCache)
         ObjectRegistry.clear();
      setSlidesEnabled(true);
   }

   public void startWebSender()
   {
      if (webSender != null)
         webSender.start("mStar - Web Sender");
   }

   public void startUnencryptedSession(java.lang.String session, int port, int maxMem)
   {
      System.err.println("WARNING! Starting web session without considering encryption.");
      startSessionWithPort(session, port, 0, maxMem, null);
   }

   public void startSessionWithCallback(java.lang.String session, int port, int maxMem, CipherParameters params)
   {
      startSessionWithPort(session, port, 0, maxMem, params);
   }

   public void startSessionWithPort(java.lang.String session, int sequence, int port, int maxMem, CipherParameters params)
   {
      openWebSession(session, sequence, port, maxMem, params, null);
   }

   public void openWebSession(java.lang.String session, int sequence, int port, int maxMem, CipherParameters params, java.net.URL key)
   {
      if (webNet == null)
      {
         createWebNet(session, sequence, port, maxMem, params, key);
         initCallbacks();
         startFileDist(webNet);
      }
      else
      {
         try
         {
            webNet.connect(session, sequence, port, maxMem, webNet.getPayloadType(), webNet.getSessionName(), params, key);
         }
         catch (Exception ex)
         {
            System.err.println("WebMgr got an error rejoining. <" + ex + ">");
            ex.printStackTrace();
         }
      }
   }

   public void setHandler(SessionHost browserUnit)
   {
      this.browserHost = browserUnit;
   }

   private void createWebNet(java.lang.String session, int sequence, int port, int maxMem, CipherParameters params, java.net.URL key)
   {
      netFactory = NetControl.getInstance();
      Mailbox net2UnitQ = new Mailbox();
      Mailbox unit2NetQ = new Mailbox();
      
      if (port <= 0)
         port = sequence;
      
      try
      {
         webNet = netFactory.openSession(net2UnitQ, unit2NetQ, session, sequence, port, maxMem, key, 1,
                                         90, RtpConstants.MEDIA_WEB, false, false, true, null, params, null);
      }
      catch (Exception e)
      {
         System.err.println("WebMgr Error instantiating net " + e );
         return;
      }
      webNet.config.updateField(6, "mWeb" + TimeBomb.VERSION);
   }

   public static void openExternalViewer(java.lang.String exec, java.lang.String tmpFile,
                                         java.lang.String urlName, boolean flag)
   {
      File file = new File(tmpFile);
      try
      {
         if (!file.exists() || !file.canRead())
         {
            throw new IOException("Temporary file does not exist: " + tmpFile);
         }
         java.lang.String[] execvec = { exec, tmpFile };
         Process proc = Runtime.getRuntime().exec(execvec);
         if (flag)
         {
            proc.waitFor();
         }
      }
      catch (Exception ex)
      {
         System.err.println("Failed to open external viewer. <" + ex + ">");
         java.util.Vector params = new java.util.Vector();
         params.add(urlName);
         params.add(exec);
         params.add(tmpFile);
         java.lang.String text = Messages.format(externalViewerFailMessage, params);
         ErrorMessage.showErrorMessage(findParentFrame(), externalViewerFailHeader, text, "");
      }
   }

   public static java.awt.Frame findParentFrame()
   {
      java.awt.Component cp;
      for (cp = uiListener; cp != null; cp = cp.getParent())
      {
         if (cp.getParent() == null)
            break;
      }

      java.awt.Frame frame;
      if (cp != null && cp instanceof java.awt.Frame)
      {
         frame = (java.awt.Frame)cp;
      }
      else
      {
         frame = new IconFrame();
      }

      return frame;
   }

   private void initCallbacks()
   {
      callbackAgent = new ControlBus(this, "cb", "mWeb", this.hashCode(), "An mWeb agent");
      callbackAgent.setListener(this, "CB-raw");
      
      displayRegistry = new FilterChain();
      displayRegistry.addFilter(new FilterRule(2, displayKey, "display"));
      displayRegistry.addFilter(new FilterRule(2, displayKey, "display-subframe"));
      displayRegistry.addFilter(new FilterRule(2, displayKey, "display-filedist"));
      displayRegistry.addFilter(new FilterRule(1, displayKey, "display-chat"));
      displayRegistry.addFilter(new FilterRule(2, currentKey, currentKey));
      displayRegistry.addFilter(new FilterRule(2, currentAnswerKey, "current-answer"));
      
      callbackAgent.setFilter(displayRegistry);
   }

   public static boolean isLocalMWebUrl(java.lang.String url)
   {
      boolean bl = false;
      if (url != null && url.startsWith("http://mweb/"))
      {
         java.lang.String target = url.substring("http://mweb/".length());
         bl = target.startsWith(NetUtil.getCname());
      }
      return bl;
   }

   public static boolean isMWebPrefix(java.lang.String url)
   {
      boolean bl = false;
      if (url != null)
      {
         bl = (url.startsWith("http://mweb/"));
      }
      return bl;
   }

   public static boolean isSessionDirectoryUrl(java.lang.String url)
   {
      boolean bl = false;
      if (url != null)
      {
         bl = (url.startsWith("http://sessiondirectory/"));
      }
      return bl;
   }

   public void stop()
   {
      if (sessionActive)
         return;
      sessionActive = true;
      requestTimer = timerService.schedule(this, requestTimerKey, requestTimeoutMs);
   }

   public void handleUrlRequest(java.lang.String curUrl, java.lang.String frames, boolean cacheLocal)
   {
      if (curUrl != null)
      {
         if (requestTimer != null)
         {
            timerService.cancel(requestTimer);
            requestTimer = null;
         }
         if (replyTimer != null)
         {
            timerService.cancel(replyTimer);
            replyTimer = null;
         }
         if (cacheLocal && sessionActive)
         {
            browserDisplayUrl(curUrl, false, true, false);
            if (frames != null)
            {
               java.util.StringTokenizer frameTok = new java.util.StringTokenizer(frames, " ");
               while (frameTok.hasMoreTokens())
               {
                  java.lang.String frameName = frameTok.nextToken();
                  if (frameTok.hasMoreTokens())
                  {
                     java.lang.String url = frameTok.nextToken();
                     browserDisplaySubFrame(frameName, url);
                  }
               }
            }
         }
         sessionActive = false;
      }
   }

   public void sendCurrentState()
   {
      if (requestTimer != null)
      {
         timerService.cancel(requestTimer);
         requestTimer = null;
      }
      if (sessionActive)
         return;
      java.lang.String[][] frameData;
      if (transmitting && displayPending)
      {         
         frameData = browserHost.getLinkTable();
         if (frameData.length > 1 && frameData[1].length > 0 && !isSessionDirectoryUrl(frameData[1][0]))
         {
            // Make sure that the entire document is here and ready.
            if (!allUrlsReady(frameData[1], true))
            {
               System.err.println("Not replying on current URL request as document isn't complete!");
            }
            else
            {
               pendingUrls = frameData;
               replyTimer = timerService.schedule(this, replyTimerKey, replyTimeoutMs);
            }
            return;
         }
      }
      if (!frameTargets.isEmpty())
      {
         java.util.Vector frameNames = new java.util.Vector();
         java.util.Vector urlList = new java.util.Vector();
         for (java.util.Enumeration keyEnum = frameTargets.keys(); keyEnum.hasMoreElements();)
         {
            java.lang.String curFrame = (java.lang.String)keyEnum.nextElement();
            if (curFrame != null)
            {
               java.lang.String curUrl = (java.lang.String)frameTargets.get(curFrame);
               if (curUrl != null)
               {
                  // Should be the first entry
                  if (curFrame.equals("_top"))
                  {
                     frameNames.insertElementAt(curFrame, 0);
                     urlList.insertElementAt(curUrl, 0);
                  }
                  else
                  {
                     frameNames.addElement(curFrame);
                     urlList.addElement(curUrl);
                  }
               }
            }
         }
         frameData = new java.lang.String[2][frameNames.size()];
         frameNames.copyInto(frameData[0]);
         urlList.copyInto(frameData[1]);
         // Make sure that the entire document is here and ready.
         if (!allUrlsReady(frameData[1], true))
         {
            System.err.println("Not replying on current URL request as document isn't complete!");
         }
         else
         {
            pendingUrls = frameData;
            replyTimer = timerService.schedule(this, replyTimerKey, replyTimeoutMs);
         }
      }
   }
   
   private boolean allUrlsReady(java.lang.String urls[], boolean fileDistCheck)
   {
      for(int i = 0; i < urls.length; i++)
      {
         java.lang.String url = urls[i];
         Transfer transfer = ObjectRegistry.lookup(url);
         if (transfer == null)
         {
            return false;
         }
         else
         {
            if (!transfer.isComplete())
            {
               return false;
            }
            
            if (fileDistCheck)
            {
               // Also check every URL the document refers to
               if (!allUrlsReady(urlResolver.findReferencedUrls(url), false))
               {
                  return false;
               }
            }               
         }
      }
      return true;
   }
   
   private void sendCurrent()
   {
      callbackAgent.sendToGlobalTarget(currentKey, "mWeb");
   }

   private void sendCurrentAnswer()
   {
      if (pendingUrls != null && pendingUrls.length > 1 && pendingUrls[1].length > 0)
      {
         StringBuffer answer = new StringBuffer("current-answer");
         for (int i = 0; i < pendingUrls[0].length; i++)
         {
            java.lang.String curUrl = pendingUrls[1][i];
            if (!pendingUrls[0][i].equals("_top"))
               answer.append(' ').append(pendingUrls[0][i]);
            answer.append(' ').append(curUrl);
            if (urlResolver.findFrames(curUrl)[0].length > 0)
            {
               this.sendFile(curUrl);
            }
            else 
            {
               sendFiles(curUrl, false);
            }
         }
         callbackAgent.sendToGlobalTarget(answer.toString(), "mWeb");
      }
   }

   private void startFileDist(DatagramSession net)
   {
      fileDistSender = new FileDistributor(this, "filedist", net.eventSink, net.payloadType,
                                           RtpConstants.MEDIA_WEB);
      distSink = net.transport;
      sendQueue = new Mailbox();
      webSender = new WebSender(sendQueue);
      webSender.start("mStar - Web Sender");
   }

   private int startListening()
   {
      for (int retries = 30; retries-- > 0;)
      {
         int rndPort = (int)(Math.random() * (65535 - 1024)) + 1024;
         rndPort &= ~0x1; // Only use even port numbers
         serverSocket = createServerSocket(rndPort);
         if (serverSocket != null)
            break;
      }

      if (serverSocket == null)
      {
         System.err.println("Error creating serversocket ");
         return -1;
      }

      if (serverThread == null)
      {
         serverThread = ThreadUtil.createThread(this, "mWebserver");
         serverThread.start();
      }
      return serverSocket.getLocalPort();
   }

   public int getPort()
   {
      return serverPort;
   }

   public void resetSession()
   {
      if (fileDistSender != null)
      {
         fileDistSender.dispose();
         fileDistSender = null;
      }
      if (webSender != null)
      {
         webSender.stop();
         webSender = null;
      }
      if (webNet != null)
      {
         webNet.closeWithReason("leaving");
         webNet = null;
      }
      if (callbackAgent != null)
      {
         callbackAgent.shutdown();
         callbackAgent = null;
      }
      ObjectRegistry.clear();
      if (requestTimer != null)
      {
         timerService.cancel(requestTimer);
         requestTimer = null;
      }
      if (replyTimer != null)
      {
         timerService.cancel(replyTimer);
         replyTimer = null;
      }
      distSink = null;
      sessionActive = false;
      pendingUrls = null;
      setSlidesEnabled(true);
   }

   public boolean isUrlCached(java.lang.String urlName)
   {
      return (ObjectRegistry.lookup(urlName) != null);
   }

   public void shutdownServer(java.lang.String testStr)
   {
      resetSession();
      serverThread = null;
      try
      {
         serverSocket.close();
         serverSocket = null;
      }
      catch (Exception ex)
      {
         System.err.println("closeSession " + ex);
      }
   }

   private ServerSocket createServerSocket(int portNb)
   {
      ServerSocket servSock = null;
      try
      {
         servSock = new ServerSocket(portNb, 10);
      }
      catch (Exception ex)
      {
         System.err.println("ServerSocket Setup on " + portNb + " : " + ex);
      }
      return servSock;
   }

   public void run()
   {
      Socket servSock = null;

      if (serverSocket == null)
         return;
      while (serverThread != null)
      {
         try
         {
            servSock = serverSocket.accept();
         }
         catch (Exception ex)
         {
            System.err.println("listening socket: " + ex.toString());
            return;
         }
         // Only serve connections from the local host
         if (!servSock.getLocalAddress().equals(servSock.getInetAddress()))
         {
            try
            {
               servSock.close();
            }
            catch (Exception ex)
            {
               System.err.println("Error closing socket " + ex);
            }
         }
         else
         {
            WebSession newSess = null;
            try
            {
               newSess = new WebSession(serverPort, servSock, browserHost, this, "web_session",
                                        transmitting, isAllowCache(), sessionHandler);
            }
            catch (Exception ex)
            {
               System.err.println("Creating session: " + ex.toString());
               ex.printStackTrace();
               return;
            }
            newSess.startSession();
         }
      }
   }

   public synchronized void setTransmit(boolean onOff)
   {
      logDebug("setTransmit" + onOff);

      if (webNet == null || callbackAgent == null)
         return;

      if (onOff && !transmitting)
      {
         // Ask again about secure documents once transmission starts.
         certAccepted = false;
      }

      transmitting = onOff;
      
      if (!transmitting)
      {
         displayPending = false;
      }
   }

   public void startFileDistribution(java.lang.String location)
   {
      new FileDistributor2(this, "filedist-start").startDistribution(location);
   }

   private void reportStatus(java.lang.String text)
   {
      if (browserHost != null && text != null)
      {
         browserHost.setStatus(text);
      }
   }

   private void sleepMillis(int msTime)
   {
      try
      {
         Thread.sleep(msTime);
      }
      catch (Exception ex)
      {
      }
   }

   private void randomDelay(int baseTime, int jitter)
   {
      int delay = (int)(Math.random() * jitter);
      if ((delay & 0x1) == 1)
         delay = -delay;
      try
      {
         Thread.sleep(baseTime + delay);
      }
      catch (Exception ex)
      {
      }
   }

   private void browserDisplayUrl(java.lang.String url, boolean isFile, boolean sendLink,
                                  boolean checkSend)
   {
      logDebug(" browserDisplayURL " + url);
      boolean canSend = !checkSend;

      if (checkSend && transmitting)
      {
         // Should we ask if they are sure they want to send slides...
         if (JOptionPane.showOptionDialog(findParentFrame(), internalDocsMessage, internalDocsHeader,
                                          JOptionPane.YES_NO_OPTION, JOptionPane.INFORMATION_MESSAGE, null,
                                          DialogButtons.YES_NO_BUTTON_NAMES, DialogButtons.YES_NO_BUTTON_NAMES[0]) != JOptionPane.YES_OPTION)
         {
            canSend = true;
            if (uiListener != null)
            {
               uiListener.setSendSlides(false);
            }
         }
      }
      if (canSend)
      {
         synchronized (frameTargets)
         {
            frameTargets.clear();
            frameTargets.put("_top", url);
         }
      }

      if (!isUrlCached(url))
         randomDelay(1250, 250); // Allow for data arrival
      displayFrame("_top", url, urlResolver.findFrames(url)[0].length > 0, isFile, sendLink, checkSend);
   }

   private void browserDisplaySubFrame(java.lang.String frameName, java.lang.String baseUrl)
   {
      logDebug(" browserDisplaySubFrame " + baseUrl + " in '" + frameName + "'");
      frameTargets.put(frameName, baseUrl);
      if (!isUrlCached(baseUrl))
         randomDelay(1250, 250); // Allow for data arrival
      displayFrame(frameName, baseUrl, urlResolver.findFrames(baseUrl)[0].length > 0, false, false, false);
   }

   private void displayFrame(java.lang.String frameName, java.lang.String curUrl, boolean hasFrames,
                             boolean isFile, boolean sendLink, boolean checkSend)
   {
      browserHost.openSession(frameName, curUrl, isFile, sendLink, checkSend);
      if (hasFrames)
      {
         synchronized (waitLock)
         {
            try
            {
               long waitTime = 0L;
               waitLock.wait(5000);
            }
            catch (InterruptedException ex)
            {
            }
         }
      }
   }

   public void setTitle(java.lang.String titleStr)
   {
      if (titleStr != null)
      {
         logDebug(" blockurl: " + titleStr);
         blockedUrl = titleStr;
      }
      else
      {
         logDebug(" unblockurl");
         blockedUrl = "";
      }
   }

   public java.lang.String getBlockUrl()
   {
      logDebug(" getblockurl: " + blockedUrl);
      return blockedUrl;
   }

   public void sendChatMessage(java.lang.String text)
   {
      synchronized (waitLock)
      {
         waitLock.notifyAll();
      }
   }

   public void sendCommand(java.lang.String frameName, java.lang.String curUrl)
   {
      secureCurrent = curUrl.startsWith("https");
      
      if (!secureCurrent)
      {
         certAccepted = false;
      }

      java.lang.String oldUrl = (java.lang.String)frameTargets.get(frameName);
      if (oldUrl != null && oldUrl.equals(curUrl))
      {
         return;
      }

      if (!transmitting)
      {
         return;
      }
      
      if (isSessionDirectoryUrl(curUrl))
      {
         return;
      }
      
      if (secureCurrent && !confirmSecure())
      {
         return;
      }

      java.lang.String baseUrl;
      int tagIndex = curUrl.indexOf('#');
      if (tagIndex != -1) {
         baseUrl = curUrl.substring(0, tagIndex);
      } else {
         baseUrl = curUrl;
      }

      // Now make sure that this url has been cached
      Transfer transfer = ObjectRegistry.lookup(baseUrl);

      if (transfer == null)
      {
         return;
      }
      
      if (transfer.priority >= 400)
      {
         return;
      }
      
      displayUrl(frameName, curUrl);
      frameTargets.clear();
   }

   private boolean confirmSecure()
   {
      if (settings.getSendSecureDocs().equals("always"))
      {
         return true;
      }
      if (settings.getSendSecureDocs().equals("never"))
      {
         if (uiListener != null)
         {
            uiListener.setSendSlides(false);
         }
         return false;
      }
      // ask for confirmation to send secure data
      synchronized (promptLock)
      {
         if (!transmitting)
         {
            return false;
         }
         if (!certAccepted)
         {
            certAccepted = true;
            if (JOptionPane.showOptionDialog(findParentFrame(), secureDocsMessage, secureDocsHeader,
                                             JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE, null,
                                             DialogButtons.YES_NO_BUTTON_NAMES, DialogButtons.YES_NO_BUTTON_NAMES[0]) != JOptionPane.YES_OPTION)
            {
               if (uiListener != null)
               {
                  uiListener.setSendSlides(false);
               }
               return false;
            }
         }
      }
      return true;
   }

   public void setSlidesEnabled(boolean onOff)
   {
      cacheEnabled = onOff;
   }

   public boolean isAllowCache()
   {
      return cacheEnabled;
   }
   
   public void displayUrl(java.lang.String frameName, java.lang.String curUrl)
   {
      try
      {
         if (frameName.equals("_top"))
            sendDisplay(curUrl, "mWeb");
         else
            sendSubframeDisplay(frameName, curUrl, "mWeb");
      }
      catch (Exception ex)
      {
      }
   }

   public boolean sendFiles(java.lang.String urlStr, boolean hasFrames)
   {
      boolean status = true;
      java.lang.String[] frameUrls = urlResolver.findReferencedUrls(urlStr);
      
      for(int i = 0; i < frameUrls.length; i++)
      {
         if (!(frameUrls[i].equals(urlStr) && hasFrames))
         {
            status &= sendFile(frameUrls[i]);
         }
      }
      return status;
   }

   public boolean sendFile(java.lang.String urlStr)
   {
      Transfer transfer = ObjectRegistry.lookup(urlStr);
      if (transfer == null)
         return false;
      FileDistributor fileDist = new FileDistributor(transfer.data, 0, transfer.data.length, urlStr,
                                                     transfer.mimeType, 90, distSink,
                                                     Integer.MIN_VALUE, this, "filedist-send",
                                                     false, RtpConstants.MEDIA_WEB);
      if (uiListener != null)
      {
         uiListener.addFileTransfer(fileDist.transfer);
         reportStatus(Messages.format(distributionLabel, urlStr));
      }
      sendQueue.push(fileDist);
      return true;
   }

   public void sendDisplay(java.lang.String urlStr, java.lang.String target)
   {
      if (transmitting)
      {
         logDebug("Sending display " + urlStr);
         handleUrlRequest(urlStr, null, false);
         callbackAgent.sendToGlobalTarget(displayKey + ' ' + urlStr, target);
         reportStatus("Sending via CB: " + urlStr);
         displayPending = true;
      }
      else
      {
         reportStatus("");
      }
   }

   public void sendSubframeDisplay(java.lang.String frameName, java.lang.String urlStr,
                                   java.lang.String target)
   {
      if (transmitting && frameName != null && frameName.length() != 0 && urlStr != null
            && urlStr.length() != 0)
      {
         callbackAgent.sendToGlobalTarget("display-subframe " + frameName + ' ' + urlStr, target);
         displayPending = true;
      }
   }

   private void handleDisplayMessage(Message mesg)
   {
      lastRequestId = Integer.parseInt(mesg.msgId);
      lastRequestTime = mesg.timestamp;
      lastMessageTime = System.currentTimeMillis();
      java.lang.String srcName = findDisplayName(mesg.sourceApp);
      if (srcName == null)
      {
         srcName = "";
      }
      
      if ("display-subframe".equals(mesg.command))
      {
         java.lang.String frameName = mesg.argument;
         java.lang.String urlStr = mesg.parameter;
         if (frameName != null && urlStr != null)
         {
            browserDisplaySubFrame(frameName, urlStr);
            reportStatus(srcName + " display : " + urlStr);
         }
      }
      else if ("display-filedist".equals(mesg.command))
      {
         FileDistributor2 lstner= new FileDistributor2();
         java.lang.String urlStr = mesg.argument;
         if (urlStr != null)
         {
            lstner.startDistribution(urlStr);
         }
      }
      else if ("display-chat".equals(mesg.command))
      {
         java.lang.String urlStr = mesg.argument;
         if (urlStr != null)
         {
            setSlidesEnabled(true);
            browserDisplayUrl(urlStr, true, false, true);
            reportStatus("Chat display : " + urlStr);
         }
      }
      else
      {
         java.lang.String urlStr = mesg.argument;
         if (urlStr != null)
         {
            browserDisplayUrl(urlStr, false, true, false);
            handleUrlRequest(urlStr, null, false);
            reportStatus(srcName + " display : " + urlStr);
         }
      }
   }

   private void cacheResult(java.lang.Object arg)
   {
      if (arg instanceof Transfer)
      {
         Transfer transfer = (Transfer)arg;
         if (transfer.fileName != null)
         {
            setSlidesEnabled(false);
            ObjectRegistry.register(transfer.fileName, transfer);
            logDebug(transfer.fileName + " was put in cache (complete=" + transfer.isComplete() + ")");
            if (uiListener != null)
            {
               uiListener.addFileTransfer(transfer);
            }
         }
      }
   }

   private void cacheSessionData(java.lang.Object arg)
   {
      if (arg instanceof WebSession)
      {
         WebSession Sess = (WebSession)arg;
         logDebug("WebSessionSendData " + Sess.getRequestUri());
         int code = Sess.getStatusCode();
         if (code < 200 || code == 401)
         {
            logDebug("'" + Sess.getRequestUri() + "' not cached, code=" + code);
            return;
         }
         Transfer trans = new Transfer(Sess.getResponseBytes(true), Sess.getRequestUri(),
                                       Sess.getContentType());
         trans.priority = code;
         ObjectRegistry.register(trans.fileName, trans);
         if (transmitting && isAllowCache())
         {
            if (isSessionDirectoryUrl(trans.fileName))
            {
               logDebug("ACCESSING LOCAL MSD , ABORTING DISTING ...");
            }
            else
            {
               if (trans.fileName.startsWith("https"))
               {
                  if (!confirmSecure())
                  {
                     return;
                  }
               }
               
               sendFile(trans.fileName);
            }
         }
      }
   }

   public java.lang.Object combine(java.lang.Object obj, java.lang.Object key)
   {
      if (key == displayKey)
      {
         handleDisplayMessage((Message)obj);
      }
      else if ("filedist".equals(key))
      {
         cacheResult(obj);
      }
      else if ("filedist-send".equals(key))
      {
      }
      else if ("websession-send".equals(key))
      {
         cacheSessionData(obj);
      }
      else if ("filedist-start".equals(key))
      {
         Transfer transfer = (Transfer)obj;
         FileDistributor fileDist = new FileDistributor(transfer.data, 0, transfer.data.length,
                                                        transfer.fileName, transfer.mimeType,
                                                        90, distSink, Integer.MIN_VALUE,
                                                        this, "filedist-complete", false,
                                                        RtpConstants.MEDIA_WEB);
         if (uiListener != null)
         {
            uiListener.addFileTransfer(fileDist.transfer);
            reportStatus("Distributing " + transfer.fileName);
         }
         sendQueue.push(fileDist);
      }
      else if ("filedist-complete".equals(key))
      {
         FileDistributor fileDist = (FileDistributor)obj;
         java.lang.String urlStr = fileDist.transfer.fileName;
         callbackAgent.sendToGlobalTarget(displayKey + "-filedist " + urlStr, "mWeb");
      }
      else if (key == currentKey)
      {
         sendCurrentState();
      }
      else if (key == currentAnswerKey)
      {
         Message mesg = (Message)obj;
         java.lang.String urlStr = mesg.argument;
         if (urlStr != null)
         {
            handleUrlRequest(urlStr, mesg.parameter, true);
         }
      }
      else if (key == requestTimerKey)
      {
         if (requestTimer != null)
         {
            timerService.cancel(requestTimer);
            requestTimer = null;
         }
         sendCurrent();
      }
      else if (key == replyTimerKey)
      {
         if (replyTimer != null)
         {
            timerService.cancel(replyTimer);
            replyTimer = null;
         }
         sendCurrentAnswer();
      }

      return null;
   }

   private java.lang.String findDisplayName(java.lang.String srcId)
   {

      Integer intId = Integer.valueOf(srcId);
      RtpSource listener = null;
      if (intId != null)
      {
         listener = webNet.findEntry(intId);
      }
      return (listener != null ? listener.cname : null);
   }

   public DatagramSession getWebNet()
   {
      return webNet;
   }

   public KeyStoreTrustManager getTrustManager()
   {
      return trustManager;
   }

   public static java.net.InetAddress resolveAddress(java.lang.String destination) throws java.net.UnknownHostException
   {
      return instance.resolveAddressCached(destination);
   }

   public java.net.InetAddress resolveAddressCached(java.lang.String destination) throws java.net.UnknownHostException
   {
      java.net.InetAddress addr = java.net.InetAddress.getByName(destination);
      java.net.InetAddress cached = (java.net.InetAddress)addressCache.get(addr);
      if (cached == null)
      {
         cached = addr;
         addressCache.put(addr, cached);
      }
      return cached;
   }

   public java.net.Socket createSocket(java.lang.String host, int port) throws java.io.IOException, java.net.UnknownHostException
   {
      java.net.InetAddress inetAddr = resolveAddress(host);
      return new java.net.Socket(inetAddr, port);
   }

   public java.net.Socket createTunnelSocket(java.lang.String host, int port) throws java.io.IOException, java.net.UnknownHostException
   {
      java.net.InetAddress inetAddr = resolveAddress(host);

      java.net.Socket sock = sslFactory.createSocket(inetAddr, port);
      waitHandshake((SSLSocket)sock, host);
      return sock;
   }

   public java.net.Socket upgradeSocket(java.net.Socket sock, java.lang.String host, int port) throws java.io.IOException, java.net.UnknownHostException
   {
      java.net.Socket sock2 = sslFactory.createSocket(sock, host, port, true);
      waitHandshake((SSLSocket)sock2, host);
      return sock2;
   }

   private void waitHandshake(SSLSocket sock, java.lang.String host) throws java.io.IOException
   {
      pendingHandshakes.addElement(sock);
      sock.addHandshakeCompletedListener(WebSessionManager.instance);
      sock.startHandshake();
      synchronized (pendingHandshakes)
      {
         while (pendingHandshakes.contains(sock))
         {
            try
            {
               pendingHandshakes.wait();
            }
            catch (InterruptedException ex)
            {
            }
         }
      }
      sock.removeHandshakeCompletedListener(WebSessionManager.instance);
      if (!trustManager.isTrustedForHost(sock.getSession().getPeerCertificates(), host))
      {
         sock.close();
      }
   }

   public void handshakeCompleted(HandshakeCompletedEvent evt)
   {
      synchronized (pendingHandshakes)
      {
         pendingHandshakes.remove(evt.getSocket());
         pendingHandshakes.notifyAll();
      }
   }

   public boolean accept(CertificateInfo e)
   {
      X509Certificate certificate = e.getCertificate();
      java.lang.String webSite = e.getName();
      java.util.Vector parm = new java.util.Vector();
      if (webSite != null)
         parm.add(webSite);
      int[] flags = e.getFlags();
      // One confirmation dialog per certificate problem
      for (int i = 0; i < flags.length; i++)
      {
         java.lang.String title;
         java.lang.String msg;
         switch (flags[i])
         {
            case CertificateInfo.EXPIRED:
               parm.add(Messages.formatDate(certificate.getNotAfter(), 2, 2));
               title = certExpHeader;
               msg = Messages.format(certExpMessage, parm);
               break;
            case CertificateInfo.NOT_YET_VALID:
               parm.add(Messages.formatDate(certificate.getNotBefore(), 2, 2));
               title = notValidDateHeader;
               msg = Messages.format(notValidDateMessage, parm);
               break;
            case CertificateInfo.UNTRUSTED_ISSUER:
            {
               title = untrustedCaHeader;
               msg = Messages.format(untrustedCaPart1Message, parm);
               
               Principal prncpl = certificate.getIssuerDN();
               java.lang.StringBuffer authBuffer = new java.lang.StringBuffer();
               
               java.util.StringTokenizer authTk = new java.util.StringTokenizer(prncpl.getName(), ",=");
               while(authTk.hasMoreTokens())
                  {
                  authTk.nextToken();
                  if(authTk.hasMoreTokens())
                     {
                     authBuffer.append("  ").append(authTk.nextToken().trim());
                     }
                  authBuffer.append('\n');
                  }

               msg = msg + "\n" + authBuffer.toString() + untrustedCaPart2Message;
               break;
            }
            case CertificateInfo.VERIFY_FAILED:
               title = certVerFailHeader;
               msg = Messages.format(certVerFailMessage, parm);
               break;
            case CertificateInfo.HOST_MISMATCH:
            {
               java.lang.String name = "unknown";
               Principal prncpl = certificate.getSubjectDN();
               java.util.StringTokenizer nameTk = new java.util.StringTokenizer(prncpl.getName(), ",=");
               while(nameTk.hasMoreTokens())
                  {
                  java.lang.String key = nameTk.nextToken();
                  if(key.trim().equals("CN"))
                  {
                  if(nameTk.hasMoreTokens())
                     {
                     name = nameTk.nextToken().trim().toLowerCase();
                     }
                  break;
                  }
               }

               parm.add(name);
               title = hostMismatchHeader;
               msg = Messages.format(hostMismatchMessage, parm);
               break;
            }
            default:
               title = certErrorHeader;
               msg = certParseErrorMessage;
               break;
         }
         if (JOptionPane.showOptionDialog(
                findParentFrame(), msg + continueCertErrorMessage, title,
                JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE, null,
                dialogButtonNames, dialogButtonNames[1]) != JOptionPane.YES_OPTION)
         {
            return false;
         }
      }
      return true;
   }
}
