/*
 * An event describing a media status or failure. It carries a severity code from the CODE_
 * constants, a fatal flag and optional message, detail and description strings. The fields are
 * public and are also exposed through getters.
 */
package unnamed;

import java.util.EventObject;

public class MediaEvent extends EventObject
{

    public final static int CODE_OK = 0;

    public final static int CODE_WARNING = 1;

    public final static int CODE_ERROR = 2;

    public final static int CODE_FATAL = 3;

    public int code;

    public String name;

    public String message;

    public boolean fatal;

    public String detail;

    public String description;

    /**
     * Leaves code at its default of 0, which equals CODE_OK, and sets fatal to false.
     */
    public MediaEvent(final Object source, final String name,
                      final String message, final String detail,
                      final String description)
    {
        super(source);
        this.name = name;
        this.message = message;
        fatal = false;
        this.detail = detail;
        this.description = description;
    }

    /**
     * Name-only events default to CODE_WARNING, with every text field null.
     */
    public MediaEvent(final Object source, final String name)
    {
        super(source);
        this.name = name;
        message = null;
        fatal = false;
        detail = null;
        description = null;
        code = CODE_WARNING;
    }

    /**
     * fatal and code are set independently, so nothing here makes CODE_FATAL and fatal agree.
     */
    public MediaEvent(final Object source, final String name,
                      final String message, final boolean fatal,
                      final String detail, final String description,
                      final int code)
    {
        super(source);
        this.name = name;
        this.message = message;
        this.fatal = fatal;
        this.detail = detail;
        this.description = description;
        this.code = code;
    }

    public String getName()
    {
        return name;
    }

    public int getCode()
    {
        return code;
    }

    public String getMessage()
    {
        return message;
    }

    public boolean isFatal()
    {
        return fatal;
    }

    public String getDetail()
    {
        return detail;
    }

    public String getDescription()
    {
        return description;
    }
}
