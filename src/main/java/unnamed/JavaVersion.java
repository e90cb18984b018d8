package unnamed;

public class JavaVersion {

    private static Boolean java14Cache;
    private static Boolean java15Cache;

    /**
     * Checks if is 1.4 version is running.
     *
     * @return true, if is java14
     */
    public static final boolean isJava14() {
        if (java14Cache == null) {
            String javaVersion = getJavaVersion();
            java14Cache = new Boolean(javaVersion.startsWith("1.4"));
        }
        return java14Cache.booleanValue();
    }

    /**
     * Checks if is 1.5 version is running.
     *
     * @return true, if is java15
     */
    public static final boolean isJava15() {
        if (java15Cache == null) {
            String javaVersion = getJavaVersion();
            java15Cache = new Boolean(javaVersion.startsWith("1.5"));
        }
        return java15Cache.booleanValue();
    }

    public static final String getJavaVersion() {
        return System.getProperty("java.version");
    }
}
