/*
 * Holds build flags, license and product constants, and a date check that can end the process.
 * USER_AGENT is assembled once at class load from system properties. A TimeBomb instance compares
 * the current time with a warn date and an exit date. Past the exit date it prints a notice,
 * sleeps 10 s and exits; past only the warn date it prints a notice and sleeps 5 s. main parses
 * two dates from the command line and runs the check on them.
 */
package unnamed;

import java.text.DateFormat;
import java.util.Date;
import java.util.Locale;

//TimeBombClass used to exit mstar application
// when it has expired.
public class TimeBomb{

private static final boolean devMode = false;

// TimeBomb status flags.
public static final boolean projectInternal = false;
public static final boolean showLicense = true;
public static boolean verbose = false;
/**
 * With devMode and projectInternal both false, evaluation is false and timeBombEnabled is true.
 */
public static final boolean evaluation     = devMode || projectInternal;
public static final boolean restricted     = false;
public static final boolean debug          = false;
public static final boolean simpleLayout   = false;
public static final boolean resizeDisabled = false;
public static final boolean hideMenuHint   = false;
public static final boolean timeBombEnabled = !devMode;
/**
 * The negated comparison of two equal literals makes this false.
 */
public static final boolean checkEnabled = !("false".equals("false"));

/**
 * LICENSE_UNSPECIFIED and LICENSE_NONE are both 0. getLicenseText returns an empty string for 0
 * and for any value outside 1..5.
 */
public static final int LICENSE_UNSPECIFIED = 0;
public static final int LICENSE_NONE        = 0;
public static final int LICENSE_RESEARCH_LAB = 1;
public static final int LICENSE_EVALUATION  = 2;
public static final int LICENSE_LEARNING_CENTRE = 3;
public static final int LICENSE_REGIONAL_IT = 4;
public static final int LICENSE_UNIVERSITY = 5;

// Product constants available for everybody in the entire system.
public static final String PRODUCT_NAME = "Examplecast";
public static final String VERSION;
public static final String BUILD_LABEL = "build 956";
public static final String COPYRIGHT   = 
    "Copyright (c)1998-2006 Examplecast AB\n\n";

public static final String DEFAULT_PRODUCT_NAME = "ExamplecastViewer";

public static final String USER_AGENT;

static{
    String version = "6.1";
    if(version.startsWith("VERSION")) version = "6.1";
    VERSION = version;

    // Built as product/version (Java version; OS name; OS version; architecture; language), with
    // an optional build/value suffix.
    StringBuffer buf = new StringBuffer();
    String product = 
        System.getProperty("mstar.product");
    String pversion =
        System.getProperty("mstar.product_version");
    String build = 
        System.getProperty("mstar.build");
    String jversion = 
        System.getProperty("java.version");
    String oname =
        System.getProperty("os.name");
    String oversion =
        System.getProperty("os.version");
    String oarch =
        System.getProperty("os.arch");
    String ulang =
        System.getProperty("user.language");

    // Falls back to DEFAULT_PRODUCT_NAME, then strips all whitespace, so a product property of "My
    // App" becomes "MyApp" before the slash.
    product = (product==null) ? DEFAULT_PRODUCT_NAME : product;
    product = product.replaceAll("\\s","");
    buf.append(product).append('/');

    // The product version property falls back to VERSION.
    pversion = pversion==null?VERSION:pversion;
    buf.append(pversion);

    // A missing system property is appended as the text null by StringBuffer.append.
    buf.append(" (Java ").append(jversion);
    buf.append("; ").append(oname);
    buf.append("; ").append(oversion);
    buf.append("; ").append(oarch);
    buf.append("; ").append(ulang);
    buf.append(')');
    // The build suffix appears only when the build property is set.
    if(build!=null){
        buf.append(" build/").append(build);
    }

    USER_AGENT = buf.toString();
}

// LAST DATE WHEN APPLICATION WILL WARN THAT IT WILL EXPIRE SOON!
private static final long   warnTimestamp = 0;
// LAST DATE WHEN THE APPLICATION ALLOWS THE USER TO CONNECT
private static final long   exitTimestamp = 0;

/**
 * Set once by the four-argument constructor. expire and warn print appName together with exitDate.
 */
private String appName;
private Date warnDate;
private Date exitDate;

public TimeBomb( ){
    this(true);
}

/**
 * Uses the built-in timestamps, which are 0, so checkDates finds no positive date and this form
 * never warns or exits.
 */
public TimeBomb( boolean start ){
    this(new Date(warnTimestamp), 
         new Date(exitTimestamp), 
         PRODUCT_NAME, start);
}

public TimeBomb( Date warnDate, Date exitDate, String name ){
    this(warnDate, exitDate, name, true);
}

/**
 * exit=true runs the check inside the constructor, so construction can block for seconds or end
 * the process.
 */
public TimeBomb( Date warnDate, Date exitDate, String name, boolean exit ){
    this.warnDate = warnDate;
    this.exitDate = exitDate;
    this.appName = name;
    if(exit)
        runCheck();
}

public static long getTimeOffset(){
    return 0;
}

public void runCheck( ){
    checkDates(warnDate, exitDate, appName);
}

public void checkDates( Date warnDate, Date exitDate, String name ){
    name = (name==null || name.length()==0)?"Application":name;
    Date today = new Date(System.currentTimeMillis());
    // Both dates must be after the epoch, that is positive; otherwise nothing happens. This also
    // covers the -1 that parseDate returns on a parse failure.
    if(exitDate.getTime()>0 && warnDate.getTime()>0){
        // The exit date is tested first, so a time past both dates exits without a warning.
        if(today.getTime()>exitDate.getTime()){
            // exit date does exist and today is later than
            // (>) the exitday for the application
            expire();
        }else if(today.getTime()>warnDate.getTime()){
            // warn date does exist and today is later than
            // (>) the warn date
            warn();
        }
    }
}

// Prints the expiry notice, waits and then exits.
public void expire( ){
    System.err.println (
        appName + " " +
        "h" + "a" + "s" + " " +
        "e" + "x" + "p" + "i" + "r" + "e" + "d" + " " +
        formatDate(exitDate));
    // Blocks for 10 s after printing, then System.exit(-1) ends the JVM, so the caller never
    // continues.
    sleepMillis(10000);
    System.exit (-1);
}

// Prints the coming expiry notice and waits.
public void warn( ){
    System.err.println (
        appName + " " +
        "w" + "i" + "l" + "l" + " " +
        "e" + "x" + "p" + "i" + "r" + "e" +" "+
         formatDate(exitDate));
    // Blocks the calling thread for 5 s, then returns; no exit follows.
    sleepMillis(5000);
}

public void evaluationLimit( ){
    System.err.println("Evaluation sessions are limited to 30 min.");
    // Only prints and pauses for 5 s; nothing is stopped.
    sleepMillis(5000);
}

public Date getExitDate( ){
    return exitDate;
}

public Date getWarnDate( ){
    return warnDate;
}

public String getAppName( ){
    return appName;
}

public void sleepMillis( int time ){
    try{
        // Any exception, including InterruptedException, is printed, and the sleep ends early.
        Thread.sleep(time);
    }catch( Exception e ){
        System.err.println("Sleeping problem "+e);
    }
}

public String formatDate( Date date ){
    return ByteUtils.formatDateTimeWithOptions(date, false, false);
}

private static long parseDate( String dateS ){
    // Parses with the Swedish short date format, the same format formatSwedishDate prints.
    DateFormat df =
        DateFormat.getDateInstance(DateFormat.SHORT, new Locale("sv","SE"));

    Date date = null;
    try{
        date = df.parse(dateS);
    }catch( Exception e ){
        System.err.println("Error parsing date "+e);
        // Returns -1 when parsing fails. main passes it to new Date, and checkDates then skips the
        // check.
        return -1;
    }

    long time = date.getTime();
    // ORs the low 16 bits of the current millisecond clock into the parsed time. OR only sets bits
    // in that range, so the result is the parsed time plus between 0 and 65535 ms.
    long timestamp = System.currentTimeMillis() & 0xFFFFL;
    time |= timestamp;
    return time;
}

private static String formatSwedishDate( Date date ){
    DateFormat df = 
        DateFormat.getDateInstance(DateFormat.SHORT, new Locale("sv","SE"));
    return df.format(date);
}

public static final String getLicenseText( int licenseType ){
    String lisText = "";
    // Independent checks on distinct constants, so at most one text is chosen.
    if( licenseType == LICENSE_RESEARCH_LAB ){
        lisText = "\n"+
            "This is a project internal release of Examplecast\n"+
            "software. Usage of this software is strictly limited\n"+
            "to the RLAB researchers directly involved in RLAB\n"+
            "projects for the lifetime of any given RLAB project, as\n"+
            "defined at http://www.rlab.example/projects/examplecast/\n"+
            "Usage outside this scenario, such as redistribution to\n"+
            "third party is illegal.\n";
    }
    if( licenseType == LICENSE_EVALUATION ){
        lisText = "\n"+
            "This is an evaluation release of Examplecast\n"+
            "software. Usage of this software is strictly limited\n"+
            "to testing for a limited period of time. Usage outside\n"+
            "this scenario, such as redistribution to third party\n"+
            "is illegal. ";
    }
    if( licenseType == LICENSE_LEARNING_CENTRE ){
        lisText = "This is a project internal release of Examplecast\n"+
            "software. Usage of this software is strictly limited\n"+
            "to the ELC (Example Learning Centre)\n"+
            " people directly involved in the ELC project.\n"+
            "Usage outside this scenario, such as redistribution to\n"+
            "third party is illegal.\n";
    }
    if( licenseType == LICENSE_REGIONAL_IT ){
        lisText = "This is a project internal release of Examplecast\n"+
            "software. Usage of this software is strictly limited\n"+
            "to the Regional IT people directly involved in the\n"+
            "Regional IT projects.\n"+
            "Usage outside this scenario, such as redistribution to\n"+
            "third party is illegal.\n";
    }
    if( licenseType == LICENSE_UNIVERSITY ){
        lisText = "This is a project internal release of Examplecast\n"+
            "software. Usage of this software is strictly limited\n"+
            "to students and employes at EUT (Example University\n"+
            "of Technology.\n"+
            "Usage outside this scenario, such as redistribution to\n"+
            "third party is illegal.\n";
    }
    return lisText;
}

private static void discard(Object obj){}

public static void main(String args[]){
    Date warnDate, exitDate;
    // Exactly two arguments are needed; otherwise only the usage text is printed.
    if(args.length==2){
        warnDate = new Date(parseDate(args[0]));
        exitDate = new Date(parseDate(args[1]));
        // Prints each date in the parse format next to its millisecond value.
        System.out.println("WARN_DATE IS : "+
                           formatSwedishDate(warnDate)+" == "+
                           warnDate.getTime());
        System.out.println("EXIT_DATE IS : "+
                           formatSwedishDate(exitDate)+" == "+
                           exitDate.getTime());
        // Constructs with exit=true, so the check runs immediately and may warn or end the process
        // with status -1.
        new TimeBomb( warnDate, exitDate, "mSomething 1.0");
    }else{
        System.out.println("usage : TimeBomb <warn_date> <exit_date>");
        System.out.println("\nWhere dates are in YYYY-MM-DD format.");
    }
    // Reached after a warning, after no action, or after the usage text; each of these cases exits
    // with status 1.
    System.exit(1);
}
}
