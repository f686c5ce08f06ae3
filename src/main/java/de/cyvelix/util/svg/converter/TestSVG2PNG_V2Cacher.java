/*
 * Tests SVG2PNG_V2Cacher against a cache folder under target/tmp, counting real conversions
 * through a logger that records "Converting SVG: " debug messages. The count staying at one shows
 * that later results, texts included, come from the cache.
 */
package de.cyvelix.util.svg.converter;

import de.cyvelix.util.file.DWFile;
import de.cyvelix.util.imageconverter.ConverterException;
import de.cyvelix.util.imageconverter.ImageConverter;
import de.cyvelix.util.imageconverter.ImageInformationHolder;
import de.cyvelix.util.j2ee.logger.LoggerStdOutErr;
import de.cyvelix.util.test.AbstractTest;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Test fuer die gecachte Konvertierung SVG => PNG
 */
public class TestSVG2PNG_V2Cacher extends AbstractTest {

    /**
     * The first call converts and caches, the second and a new ImageConverter on the same folder
     * get the same PNG and texts from the cache; a broken SVG throws.
     */
    public void testCachedConversion() throws IOException, ConverterException {
        DWFile cacheDir = DWFile.get(tmpDir(), "svgcache");
        // A leftover cache from an earlier run would let the first call skip converting, leaving
        // the count at zero.
        cacheDir.deleteRecursivelyWithRepeat();
        byte[] svg = DWFile.get(tmpDir(), "test.svg").readByteArray();
        final List<String> conversions = new ArrayList<>();
        // Overrides logDebug without calling super, so all other debug output is dropped.
        LoggerStdOutErr logger = new LoggerStdOutErr() {
            @Override
            public void logDebug(String message) {
                if (message.startsWith("Converting SVG: ")) {
                    conversions.add(message);
                }
            }
        };
        ImageConverter ic = new ImageConverter(logger, -1);
        ic.setImageCachePath(cacheDir.getAbsolutePath());

        SVG2PNG_V2Cacher cacher = new SVG2PNG_V2Cacher();
        ImageInformationHolder converted = cacher.getCachedImage(svg, 300, ic, null);
        List<SVGText> texts = cacher.getTexts();
        // Expects test.svg to hold two texts.
        assertEquals(2, texts.size());
        assertEquals(1, conversions.size());

        ImageInformationHolder cached = cacher.getCachedImage(svg, 300, ic, null);
        assertTrue(Arrays.equals(converted.getData(), cached.getData()));
        // Texts are compared through their toString form.
        assertEquals(texts.toString(), cacher.getTexts().toString());

        // A fresh converter and cacher share only the cache folder with the first pair.
        ImageConverter laterRun = new ImageConverter(logger, -1);
        laterRun.setImageCachePath(cacheDir.getAbsolutePath());
        SVG2PNG_V2Cacher laterCacher = new SVG2PNG_V2Cacher();
        assertTrue(Arrays.equals(converted.getData(), laterCacher.getCachedImage(svg, 300, laterRun, null).getData()));
        assertEquals(texts.toString(), laterCacher.getTexts().toString());
        assertEquals(1, conversions.size());

        try {
            // Truncated markup must raise ConverterException with exactly this message.
            cacher.getCachedImage("<svg".getBytes(), 300, ic, null);
            fail("broken SVG converted");
        } catch (ConverterException e) {
            assertEquals("Could not convert svg image to png!", e.getMessage());
        }
    }
}
