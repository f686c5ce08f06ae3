/*
 * Holds one text string with its hotspot rectangle in output pixels and converts it to and from a
 * single line. toString writes the prefix followed by x, y, width, height and text separated by |.
 * The text is passed through UTF8.toUTF8 and Java-escaped, and fromString reverses both steps in
 * the opposite order.
 */
package de.cyvelix.util.svg.converter;

import de.cyvelix.util.StrUtils;
import de.cyvelix.util.java1_1.UTF8;

import java.io.UTFDataFormatException;

import org.apache.commons.lang3.StringEscapeUtils;

public class SVGText {

    public static final String PREFIX = "svgtext:";
    private double x, y, width, height;
    private String text;

    public SVGText(double x, double y, double width, double height, String text) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        this.text = text;
    }

    public double getX() {
        return x;
    }

    /**
     * Position rounds down and size rounds up, e.g. x 22.4 becomes 22 and width 105.2 becomes 106.
     */
    public int getXAsInt() {
        return (int) Math.floor(x);
    }

    public double getY() {
        return y;
    }

    public int getYAsInt() {
        return (int) Math.floor(y);
    }

    public double getWidth() {
        return width;
    }

    public int getWidthAsInt() {
        return (int) Math.ceil(width);
    }

    public double getHeight() {
        return height;
    }

    public int getHeightAsInt() {
        return (int) Math.ceil(height);
    }

    public String getText() {
        return text;
    }

    @Override
    public String toString() {
        // Example line: svgtext:22.0|47.0|106.0|26.0|Hi
        StringBuilder builder = new StringBuilder();
        builder.append(PREFIX);
        builder.append(x);
        builder.append('|');
        builder.append(y);
        builder.append('|');
        builder.append(width);
        builder.append('|');
        builder.append(height);
        builder.append('|');
        builder.append(StringEscapeUtils.escapeJava(UTF8.toUTF8(text)));
        return builder.toString();
    }

    public static SVGText fromString(String line) {
        // A line without the prefix yields an all-zero box with empty text.
        SVGText text = new SVGText(0, 0, 0, 0, "");
        if (StrUtils.stringStartsWith(line, PREFIX, false)) {
            line = StrUtils.stringAfterCharacter(line, PREFIX);
            // Double.parseDouble throws NumberFormatException on a malformed number field.
            text.x = Double.parseDouble(StrUtils.stringUpToCharacter(line, '|'));
            line = StrUtils.stringAfterCharacter(line, '|');
            text.y = Double.parseDouble(StrUtils.stringUpToCharacter(line, '|'));
            line = StrUtils.stringAfterCharacter(line, '|');
            text.width = Double.parseDouble(StrUtils.stringUpToCharacter(line, '|'));
            line = StrUtils.stringAfterCharacter(line, '|');
            text.height = Double.parseDouble(StrUtils.stringUpToCharacter(line, '|'));
            try {
                // The text is taken as the rest of the line after the height field.
                text.text = UTF8.fromUTF8(StringEscapeUtils.unescapeJava(StrUtils.stringAfterCharacter(line, '|')));
            } catch (UTFDataFormatException e) {
                e.printStackTrace();
                // An invalid UTF-8 sequence surfaces as an unchecked exception with the same
                // message.
                throw new RuntimeException(e.getMessage());
            }
        }
        return text;
    }

}
