package qunar.agile;

public class Numbers {

    /**
     * The number that the text holds, or def when it is null, empty or not a number.
     */
    public static int toInt(String text, int def) {
        if (text == null)
            return def;
        try {
            return Integer.parseInt(text.trim());
        } catch (NumberFormatException e) {
            return def;
        }
    }
}
