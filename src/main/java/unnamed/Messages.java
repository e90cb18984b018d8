package unnamed;

import java.text.DateFormat;
import java.text.MessageFormat;
import java.text.NumberFormat;
import java.util.Date;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.Vector;

/**
 * The localized strings of the client and their formatting. Every key lives in one plain
 * properties bundle, prineto/resources/Messages.properties, read for the locale that the
 * prineto.locale preference names (the JVM default when it is unset).
 */
public class Messages {

    private static final String BUNDLE_NAME = "prineto.resources.Messages";
    private static final String LOCALE_PREF = "prineto.locale";

    /** Codes of the locales a bundle ships for, offered by the locale panel. */
    private static final String LOCALES[] = { "en" };

    public static ResourceBundle getBundle() {
        return ResourceBundle.getBundle(BUNDLE_NAME, getLocale());
    }

    /**
     * The locale from the prineto.locale preference, a code such as "en" or "en_US"; the JVM
     * default when the preference is unset or empty.
     */
    public static Locale getLocale() {
        String code = PreferenceStore.getInstance().getValue(LOCALE_PREF);
        if (code == null || code.length() == 0) {
            return Locale.getDefault();
        }
        int i = code.indexOf('_');
        return i < 0 ? new Locale(code) : new Locale(code.substring(0, i), code.substring(i + 1));
    }

    public static LocaleOption[] getLocales() {
        LocaleOption options[] = new LocaleOption[LOCALES.length];
        for (int i = 0; i < LOCALES.length; i++) {
            Locale l = new Locale(LOCALES[i]);
            options[i] = new LocaleOption(LOCALES[i], l.getDisplayName(l));
        }
        return options;
    }

    /** The code of the locale used while the preference is unset. */
    public static String getDefaultLocale() {
        return Locale.getDefault().toString();
    }

    /**
     * Fills the {0}, {1}... placeholders of a MessageFormat pattern. The arguments are an
     * Object[], a Vector, or a single value.
     */
    public static String format(String pattern, Object args) {
        if (args instanceof Vector) {
            args = ((Vector) args).toArray();
        }
        if (!(args instanceof Object[])) {
            args = new Object[] { args };
        }
        return new MessageFormat(pattern, getLocale()).format(args);
    }

    /** Date and time in the DateFormat styles given (SHORT, MEDIUM, LONG, FULL). */
    public static String formatDate(Date date, int dateStyle, int timeStyle) {
        return DateFormat.getDateTimeInstance(dateStyle, timeStyle, getLocale()).format(date);
    }

    public static String formatTime(Date date, int timeStyle) {
        return DateFormat.getTimeInstance(timeStyle, getLocale()).format(date);
    }

    /** A fraction as a whole percentage: 0.25 gives "25%". */
    public static String formatPercent(double fraction) {
        return NumberFormat.getPercentInstance(getLocale()).format(fraction);
    }

    public static String formatDecimal(double value) {
        return NumberFormat.getNumberInstance(getLocale()).format(value);
    }
}
