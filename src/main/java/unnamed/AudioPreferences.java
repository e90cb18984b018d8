package unnamed;

/**
 * Most setters come in three overloads, adding a signal flag and then a queue flag. This interface
 * does not say what the shorter overloads pass for those flags, so that is left to each
 * implementing class.
 */
public interface AudioPreferences extends StatusControl
{
  public boolean isSendingAudio();
  public void setSendingAudio(boolean sending);
  public void setSendingAudio(boolean sending, boolean signal);
  public void setSendingAudio(boolean sending, boolean signal, boolean queue);
  public boolean isReceivingAudio();
  public void setReceivingAudio(boolean receiving);
  public void setReceivingAudio(boolean receiving, boolean signal);
  public void setReceivingAudio(boolean receiving, boolean signal, boolean queue);
  public boolean isPrivateAudioAllowed();
  public boolean isToggleButtonsUnset();
  public boolean isModerated();
  
  public boolean isStarted();
  public boolean isConnected();
  
  public boolean isSupportUrlUnset();
  public boolean isLocked();
  public boolean isAutoReconnect();
  public boolean isPersistent();
  public boolean isRecording();
  
  public void setPrivateAudio(boolean private_audio);
  public void setPrivateAudio(boolean private_audio, boolean signal);
  public void setPrivateAudio(boolean private_audio, boolean signal, boolean queue);
  public String getSupportUrl();
  public void setTitle(String title);
  public void setTitle(String title, boolean signal);
  public void setTitle(String title, boolean signal, boolean queue);
  public String getCodec();
  public void setCodec(String codec);
  public void setCodec(String codec, boolean signal);
  public void setCodec(String codec, boolean signal, boolean queue);
  public String getServerName();
  public void setServerName(String name);
  public void setServerName(String name, boolean signal);
  public void setServerName(String name, boolean signal, boolean queue);
  public String getHostName();
  public void setHostName(String name);
  public void setHostName(String name, boolean signal);
  public void setHostName(String name, boolean signal, boolean queue);
  public String getSessionName();
  public void setSessionName(String name);
  public void setSessionName(String name, boolean signal);
  public void setSessionName(String name, boolean signal, boolean queue);

  public boolean isAllowed();

  public int getMode();
  public void setMode( int mode );
  public void setMode( int mode, boolean signal );
  public void setMode( int mode, boolean signal, boolean queue );

}
