package qunar.agile;

import java.util.regex.Pattern;

public class Search {

    /**
     * Every part of the text between the separators, empty ones included.
     */
    public static String[] split(String text, char separator) {
        return text.split(Pattern.quote(String.valueOf(separator)), -1);
    }
}
