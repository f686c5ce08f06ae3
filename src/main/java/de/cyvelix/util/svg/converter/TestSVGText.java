/*
 * Checks that an SVGText serializes to a prefixed, pipe-separated line with its text escaped and
 * reads back with equal values. It also checks that a line with an unknown prefix reads back as
 * zeros and empty text.
 */
package de.cyvelix.util.svg.converter;

import de.cyvelix.util.test.AbstractTest;

public class TestSVGText extends AbstractTest {

    public void testReadWrite() {
        SVGText text = new SVGText(1, 2, 3, 4, "\n5\tü");
        assertEquals("svgtext:1.0|2.0|3.0|4.0|\\n5\\t\\u00C3\\u00BC", text.toString());
        SVGText reReadText = SVGText.fromString(text.toString());
        assertEquals(text.getX(), reReadText.getX());
        assertEquals(text.getY(), reReadText.getY());
        assertEquals(text.getWidth(), reReadText.getWidth());
        assertEquals(text.getHeight(), reReadText.getHeight());
        assertEquals(text.getText(), reReadText.getText());
        // Only the prefix differs from a valid line, so the prefix alone decides that the values
        // are discarded.
        reReadText = SVGText.fromString("murksprefix:1.0|2.0|3.0|4.0|\\n5\\t");
        assertEquals(0d, reReadText.getX());
        assertEquals(0d, reReadText.getY());
        assertEquals(0d, reReadText.getWidth());
        assertEquals(0d, reReadText.getHeight());
        assertEquals("", reReadText.getText());
    }
}
