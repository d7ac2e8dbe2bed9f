package qunar.agile;

public class Strings {
    public static final String lineSeparator = System.getProperty("line.separator");

    /**
     * value, unless it is null or empty: then def.
     */
    public static String getString(String value, String def) {
        return value == null || value.isEmpty() ? def : value;
    }
}
