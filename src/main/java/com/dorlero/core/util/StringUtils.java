package com.dorlero.core.util;

public class StringUtils {
    /**
     * Joins the pieces with the glue between them, like PHP's implode. For example, {"a", "b"}
     * with ", " gives "a, b"; an empty array gives "".
     */
    public static String implode(String[] pieces, String glue) {
        StringBuilder result = new StringBuilder();

        for (int i = 0; i < pieces.length; i++) {
            if (i > 0) {
                result.append(glue);
            }
            result.append(pieces[i]);
        }

        return result.toString();
    }
}
