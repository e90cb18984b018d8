/*
 * Supplies the localized tool tip texts used by the divider, fetched once from the Messages
 * resource bundle when the interface is first initialized. The keys come in move, show and hide
 * groups, with one text for each side. A missing key makes getString throw
 * MissingResourceException during that initialization.
 */
package unnamed;

import java.util.ResourceBundle;

public interface DividerToolTips {

    static ResourceBundle bundle = Messages.getBundle();

    static String moveUpTip = bundle.getString("splitPaneDividerToolTipMoveUp");
    static String moveDownTip = bundle.getString("splitPaneDividerToolTipMoveDown");
    static String moveLeftTip = bundle.getString("splitPaneDividerToolTipMoveLeft");
    static String moveRightTip = bundle.getString("splitPaneDividerToolTipMoveRight");

    static String showUpperTip = bundle.getString("splitPaneDividerToolTipShowUpper");
    static String showLowerTip = bundle.getString("splitPaneDividerToolTipShowLower");
    static String showLeftTip = bundle.getString("splitPaneDividerToolTipShowLeft");
    static String showRightTip = bundle.getString("splitPaneDividerToolTipShowRight");

    static String hideUpperTip = bundle.getString("splitPaneDividerToolTipHideUpper");
    static String hideLowerTip = bundle.getString("splitPaneDividerToolTipHideLower");
    static String hideLeftTip = bundle.getString("splitPaneDividerToolTipHideLeft");
    static String hideRightTip = bundle.getString("splitPaneDividerToolTipHideRight");
}
