package de.cyvelix.util;

/**
 * String helpers. Where the mark is not found, the "up to" and "after" methods return "".
 */
public class StrUtils {

    public static boolean stringContains(String string, String zeichen) {
        return stringContains(string, zeichen, false);
    }

    public static boolean stringContains(String string, String zeichen, boolean caseInsensitive) {
        if (caseInsensitive){
            string = string.toLowerCase();
            zeichen = zeichen.toLowerCase();
        }
        return string.indexOf(zeichen)!=-1;
    }

    public static boolean stringStartsWith(String string, String zeichen, boolean caseInsensitive) {
        if (caseInsensitive) {
            return string.toLowerCase().startsWith(zeichen.toLowerCase());
        }
        return string.startsWith(zeichen);
    }

    public static String stringAfterAndIncludingCharacter(String src, String zeichen) {
        if (stringContains(src, zeichen)) {
            return src.substring(src.indexOf(zeichen),src.length());
        }
        return "";
    }

    public static String stringUpToCharacter(String src, String zeichen) {
        if (stringContains(src, zeichen)) {
            return src.substring(0,src.indexOf(zeichen));
        }
        return "";
    }

    public static String stringUpToCharacter(String src, char zeichen) {
        return stringUpToCharacter(src, String.valueOf(zeichen));
    }

    public static String stringUpToAndIncludingCharacter(String src, String zeichen) {
        if (stringContains(src, zeichen)) {
            return src.substring(0,src.indexOf(zeichen)+zeichen.length());
        }
        return "";
    }

    public static String stringAfterCharacter(String src, String zeichen) {
        if (stringContains(src, zeichen)) {
            return src.substring(src.indexOf(zeichen) + zeichen.length(), src.length());
        }
        return "";
    }

    public static String stringAfterCharacter(String src, char zeichen) {
        return stringAfterCharacter(src, String.valueOf(zeichen));
    }

    /**
     * The part before the last occurrence of zeichen, e.g. "a_x.svg_uncompressed.svg" with
     * "_uncompressed.svg" gives "a_x.svg".
     */
    public static String stringUpToLastCharacter(String src, String zeichen, boolean caseInsensitive) {
        int index = caseInsensitive ? src.toLowerCase().lastIndexOf(zeichen.toLowerCase()) : src.lastIndexOf(zeichen);
        if (index == -1) {
            return "";
        }
        return src.substring(0, index);
    }
}
