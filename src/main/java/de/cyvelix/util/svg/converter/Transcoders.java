/*
 * Builds Batik transcoders preset with the same sizing hints. Each factory adds KEY_MAX_WIDTH and
 * KEY_MAX_HEIGHT set to maxSize when setMaxWidthHeight is true, and KEY_WIDTH set to maxSize when
 * setWidth is true. The tiled, TIFF and PNG factories also set a white background, while the print
 * transcoder gets none. Every call logs through SVG2PNG.debug and returns a new instance, so hints
 * added by one caller never reach another.
 */
package de.cyvelix.util.svg.converter;

import java.awt.Color;

import org.apache.batik.transcoder.image.PNGTranscoder;
import org.apache.batik.transcoder.image.TIFFTranscoder;
import org.apache.batik.transcoder.print.PrintTranscoder;

public class Transcoders {

// +---------------------------------------------------------------+
// |  T R A N S C O D E R S                                        |
// +---------------------------------------------------------------+


    public static TiledImageTranscoder getTiledImageTranscoder(int maxSize, boolean setWidth, boolean setMaxWidthHeight) {
        TiledImageTranscoder t = new TiledImageTranscoder();
        SVG2PNG.debug("got the tiled tiff transcoder");
        t.addTranscodingHint(TIFFTranscoder.KEY_BACKGROUND_COLOR, Color.white);
        if (setMaxWidthHeight) {
            // Both bounds get the same value, so maxSize limits the longer side of the output.
            t.addTranscodingHint(PrintTranscoder.KEY_MAX_WIDTH, new Float(maxSize));
            t.addTranscodingHint(PrintTranscoder.KEY_MAX_HEIGHT, new Float(maxSize));
        }
        if (setWidth) {
            t.addTranscodingHint(PrintTranscoder.KEY_WIDTH, new Float(maxSize));
        }
        return t;
    }

    /**
     * Applies the same hints as the tiled factory, to a plain TIFFTranscoder.
     */
    public static TIFFTranscoder getTIFFTranscoder(int maxSize, boolean setWidth, boolean setMaxWidthHeight) {
        TIFFTranscoder t = new TIFFTranscoder();
        SVG2PNG.debug("got the tiff transcoder");
        t.addTranscodingHint(TIFFTranscoder.KEY_BACKGROUND_COLOR, Color.white);
        if (setMaxWidthHeight) {
            t.addTranscodingHint(PrintTranscoder.KEY_MAX_WIDTH, new Float(maxSize));
            t.addTranscodingHint(PrintTranscoder.KEY_MAX_HEIGHT, new Float(maxSize));
        }
        if (setWidth) {
            t.addTranscodingHint(PrintTranscoder.KEY_WIDTH, new Float(maxSize));
        }
        return t;
    }

    public static PNGTranscoder getPNGTranscoder(int maxSize, boolean setWidth, boolean setMaxWidthHeight) {
        PNGTranscoder t = new PNGTranscoder();
        SVG2PNG.debug("got the png transcoder");
        // Without a background hint, areas the drawing does not cover would stay transparent in
        // the PNG.
        t.addTranscodingHint(PNGTranscoder.KEY_BACKGROUND_COLOR, Color.white);
        if (setMaxWidthHeight) {
            t.addTranscodingHint(PrintTranscoder.KEY_MAX_WIDTH, new Float(maxSize));
            t.addTranscodingHint(PrintTranscoder.KEY_MAX_HEIGHT, new Float(maxSize));
        }
        if (setWidth) {
            t.addTranscodingHint(PrintTranscoder.KEY_WIDTH, new Float(maxSize));
        }
        return t;
    }

    /**
     * Takes only the size hints. No background colour is set for printing.
     */
    public static PrintTranscoder getPrintTranscoder(int maxSize, boolean setWidth, boolean setMaxWidthHeight) {
        PrintTranscoder t = new PrintTranscoder();
        SVG2PNG.debug("got the print transcoder");
        if (setMaxWidthHeight) {
            t.addTranscodingHint(PrintTranscoder.KEY_MAX_WIDTH, new Float(maxSize));
            t.addTranscodingHint(PrintTranscoder.KEY_MAX_HEIGHT, new Float(maxSize));
        }
        if (setWidth) {
            t.addTranscodingHint(PrintTranscoder.KEY_WIDTH, new Float(maxSize));
        }
        return t;
    }



}
