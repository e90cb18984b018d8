package unnamed;

/**
 * An entry of the locale combo box: the code stored in the prineto.locale preference, shown by
 * its display name.
 */
public class LocaleOption {

    private String code;
    private String name;

    public LocaleOption(String code, String name) {
        this.code = code;
        this.name = name;
    }

    public String getCode() {
        return code;
    }

    public String toString() {
        return name;
    }
}
