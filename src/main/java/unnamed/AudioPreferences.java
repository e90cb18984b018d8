/*
 * Declares preferences for nine settable properties: toggle location, toggle buttons, start page
 * home, support URL, update URL, home page, portal items, cookie action and fixed font size. Each
 * has a getter, three setter overloads and an is...Unset query. isButtonImages is read-only here,
 * with no setter or Unset query. Implementers also supply the StatusControl members this interface
 * inherits.
 */
package unnamed;

/**
 * Most setters come in three overloads, adding a local flag and then a save flag. This interface
 * does not say what the shorter overloads pass for those flags, so that is left to each
 * implementing class.
 */
public interface AudioPreferences extends StatusControl
{
  public boolean isToggleLocation();
  public void setToggleLocation(boolean show);
  public void setToggleLocation(boolean show, boolean local);
  public void setToggleLocation(boolean show, boolean local, boolean save);
  /**
   * Each Unset query is declared apart from its getter, and nothing here ties it to any value the
   * getter returns.
   */
  public boolean isToggleLocationUnset();
  public void setToggleButtons(boolean show);
  public void setToggleButtons(boolean show, boolean local);
  public void setToggleButtons(boolean show, boolean local, boolean save);
  public boolean isToggleButtons();
  public boolean isToggleButtonsUnset();
  public boolean isButtonImages();
  
  public boolean isStartPageHome();
  public boolean isStartPageHomeUnset();
  
  public boolean isSupportUrlUnset();
  public boolean isCookieActionUnset();
  public boolean isFixedFontSizeUnset();
  public boolean isPortalItemsUnset();
  public boolean isHomePageUnset();
  
  public void setStartPageHome(boolean homePage);
  public void setStartPageHome(boolean homePage, boolean local);
  public void setStartPageHome(boolean homePage, boolean local, boolean save);
  public String getSupportUrl();
  public void setSupportUrl(String url);
  public void setSupportUrl(String url, boolean local);
  public void setSupportUrl(String url, boolean local, boolean save);
  public String getUpdateUrl();
  public void setUpdateUrl(String url);
  public void setUpdateUrl(String url, boolean local);
  public void setUpdateUrl(String url, boolean local, boolean save);
  public String getHomePage();
  public void setHomePage(String value);
  public void setHomePage(String value, boolean local);
  public void setHomePage(String value, boolean local, boolean save);
  public String getPortalItems();
  public void setPortalItems(String value);
  public void setPortalItems(String value, boolean local);
  public void setPortalItems(String value, boolean local, boolean save);
  public String getCookieAction();
  public void setCookieAction(String value);
  public void setCookieAction(String value, boolean local);
  public void setCookieAction(String value, boolean local, boolean save);

  /**
   * This query pairs with getUpdateUrl and its setters above, though it is declared after the
   * cookie action group.
   */
  public boolean isUpdateUrlUnset();

  /**
   * Font size is a plain int with no range declared here, so any limits are left to implementers.
   */
  public int getFixedFontSize();
  public void setFixedFontSize( int fontSize );
  public void setFixedFontSize( int fontSize, boolean local );
  public void setFixedFontSize( int fontSize, boolean local, boolean save );

}
