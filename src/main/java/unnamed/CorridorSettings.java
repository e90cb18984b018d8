/*
 * Declares the settings contract for three display preferences: whether net meters are shown, a
 * frame rate mode, and a video size mode with its pixel size. Each setter has three overloads that
 * add user and force flags. Each preference has a lock query, and listeners can subscribe to
 * preference changes.
 */
package unnamed;

import java.awt.Dimension;

public interface CorridorSettings extends StatusControl{
  void setShowNetMeters( boolean showNetMeters );
  void setShowNetMeters( boolean showNetMeters, boolean user );
  void setShowNetMeters( boolean showNetMeters, boolean user, boolean force );
  boolean isShowNetMeters( );
  boolean isShowNetMetersLocked( );

  void setFrameRateMode( int frameRateMode );
  void setFrameRateMode( int frameRateMode,
                         boolean user);
  void setFrameRateMode( int frameRateMode,
                         boolean user,
                         boolean force);
  int getFrameRateMode( );
  boolean isFrameRateModeLocked( );

  void setVideoSizeMode( int videoSizeMode );
  void setVideoSizeMode( int videoSizeMode, boolean user );
  void setVideoSizeMode( int videoSizeMode, boolean user, boolean force );
  int getVideoSizeMode( );
  boolean isVideoSizeModeLocked( );
  Dimension getVideoSize( );

  void addPrefsListener( PrefsChangeListener l );
  void removePrefsListener( PrefsChangeListener l );
}
