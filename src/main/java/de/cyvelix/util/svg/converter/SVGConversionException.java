/*
 * Checked exception that carries only a message for SVG conversion errors.
 */
package de.cyvelix.util.svg.converter;

public class SVGConversionException extends Exception {

    public SVGConversionException(String message) {
        super(message);
    }
}
