/*
 * Lazily created singleton that owns one VNCServer and a SharingPanel built around it, and
 * forwards session, control and message calls to them. Choosing a Page opens the panel's selector
 * with the page title and a mini view; a null page calls openSelector with nulls. Remote-user and
 * payload calls go to the server's message listener and are dropped while no listener is set. A
 * JVM shutdown hook clears the panel status and disconnects the server on exit.
 */
package unnamed;

import prineto.app.vnc.VNCServer;

public class VncManager {
    
    public static final boolean ENABLED = true;
    private static VncManager instance;

    /**
     * Last page given to setCurrentSession; null when none has been set or it was cleared.
     */
    private Page currentSession;
    private VNCServer vncServer = new VNCServer();
    private SharingPanel controller = new SharingPanel(vncServer);

    /**
     * Each construction registers one hook, and getInstance constructs only when no instance
     * exists yet.
     */
    private VncManager() {
        Runtime.getRuntime().addShutdownHook(
            ThreadUtil.createThread(
                new Runnable() {
                public void run() {
                    controller.setStatus(false);
                    if (vncServer != null) {
                        vncServer.disconnect();
                    }
                }
            }
            , "mStar - VNC ShutdownHook"));
    }
    
    public static VncManager getInstance() {
        if (instance == null) {
            instance = new VncManager();
        }
        return instance;
    }
    
    public Page getCurrentSession() {
        return currentSession;
    }
    
    /**
     * Only asks the panel to show its connection-lost state; nothing is reconnected here.
     */
    public void initController() {
        controller.showConnectionLost();
    }
    
    /**
     * The page is stored before the panel is updated, so getCurrentSession already returns it
     * while openSelector runs.
     */
    public void setCurrentSession(Page object) {
        currentSession = object;
        if (controller != null) {
            if (object != null) {
                // The mini view comes from WhiteboardFrame for this page and is handed to the
                // selector with the title.
                RadarView view =
                    WhiteboardFrame.openMiniView(object);
                controller.openSelector(object.getTitle(), view);
            }
            else {
                controller.openSelector(null, null);
            }
        }
    }
    
    /**
     * Reports only whether the panel's selector is open.
     */
    public boolean isRunning() {
        return controller.isSelectorOpen();
    }
    
    public void startController() {        
        if (controller != null) {
            controller.reconnect();
        }
    }
    
    public void stopController() {
        if (controller != null) {
            controller.stopSharing();
        }
    }
    
    /**
     * Suspending dismisses the panel, whereas stopController stops sharing and startController
     * asks the panel to reconnect.
     */
    public void suspendController() {
        if (controller != null) {
            controller.dismiss();
        }
    }
    
    //  Accessors  ///////////////////////////////////////////////////////////
    
    public VncSession getScreen() {
        // Null stands for a missing server here and in getDisplay.
        if (vncServer == null) {
            return null;
        }
        return vncServer.getSession();
    }
    
    public VNCServer getVncServer(){
      return vncServer;
    }

    /**
     * -1 and null stand for a missing panel in these accessors.
     */
    public int getNoBodyId() {
        if (controller == null) {
            return -1;
        }
        return controller.getNoBodyId();
    }
    
    public String getHostName() {
        if (controller == null) {
            return null;
        }
        return controller.getFrameName();
    }
    
    public VncOptionsPanel getDisplay() {
        if (vncServer == null) {
            return null;
        }
        return vncServer.getPrefs();
    }
    
    public int getControllerId() {
        if (controller != null) {
            return controller.getControllerId();
        }
        return -1;
    }
    
    public SharingPanel getController() {
        return controller;
    }

    //  Message ports  ///////////////////////////////////////////////////////

    public void addRemoteUser(Integer sourceId) {
        // addRemoteUser and removeRemoteUser pass the source id to onIntegerSet and onIntegerClear
        // on the listener.
        if (vncServer != null && vncServer.getMessageListener() != null) {
            vncServer.getMessageListener().onIntegerSet(sourceId);
        }
    }

    public void removeRemoteUser(Integer sourceId) {
        if (vncServer != null && vncServer.getMessageListener() != null) {
            vncServer.getMessageListener().onIntegerClear(sourceId);
        }
    }

    public void sendPayload(byte[] payload) {
        if (vncServer != null && vncServer.getMessageListener() != null) {
            // Outgoing payloads go to onDataSet and incoming ones to onDataClear on the same
            // listener.
            vncServer.getMessageListener().onDataSet(payload);
        }
    }

    public void receivePayload(byte[] payload) {
        if (vncServer != null && vncServer.getMessageListener() != null) {
            vncServer.getMessageListener().onDataClear(payload);
        }
    }
}
