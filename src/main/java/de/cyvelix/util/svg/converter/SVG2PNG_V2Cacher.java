/*
 * Caches SVG-to-PNG conversions keyed by a hash of the SVG bytes and the maximum edge size, and
 * keeps the text hotspots with them. On a miss it converts with SVG2PNG_V2, stores each hotspot's
 * string form as additional text info on the image and caches the result. On a hit it rebuilds the
 * hotspots from that info. Only getCachedImage sets the list, so call it before getTexts.
 */
package de.cyvelix.util.svg.converter;

import de.cyvelix.util.imageconverter.ConverterException;
import de.cyvelix.util.imageconverter.ImageConverter;
import de.cyvelix.util.imageconverter.ImageInformation;
import de.cyvelix.util.imageconverter.ImageInformationHolder;
import de.cyvelix.util.misc.id.Id;

import java.util.ArrayList;
import java.util.List;

public class SVG2PNG_V2Cacher {

    private List<SVGText> texts;
    /**
     * Passed identically to lookup and store so both use the same cache key.
     */
    private static final double DUMMY_QUALITY = 0.85;

    public ImageInformationHolder getCachedImage(byte[] svgData, int maxSvg2PngPixelSize, ImageConverter imageConverter, Id logId) throws ConverterException {
        String originalHash = ImageConverter.getIdForByteArray(svgData);
        ImageInformationHolder iih = imageConverter.findCachedImage(originalHash, maxSvg2PngPixelSize, maxSvg2PngPixelSize, false, "image/png", "subtype_unknown", DUMMY_QUALITY, -1, null, false, false);
        if (iih == null) {
            imageConverter.getLogger().logDebug("Converting SVG: " + (logId != null ? logId.toTabString() : originalHash) + " ("
                    + "=> CONVERT TO PNG, MAX WIDTH/HEIGHT: " + maxSvg2PngPixelSize + ")");
            SVG2PNG_V2 svg2PngConverter = new SVG2PNG_V2(svgData, imageConverter.getLogger());
            byte[] dest = svg2PngConverter.convert("png", maxSvg2PngPixelSize);
            // A null result from convert means the conversion failed and is reported as
            // ConverterException.
            if (dest != null) {
                ImageInformation info = imageConverter.getImageInformation(dest);
                iih = new ImageInformationHolder(dest, info);
                texts = svg2PngConverter.getTexts();
                List<String> additionalInfo = new ArrayList<>();
                for (SVGText text : texts) {
                    additionalInfo.add(text.toString());
                }
                info.setAdditionalTextInfo(additionalInfo);
                // Stored after the text info is attached, so a later hit can restore the hotspots.
                imageConverter.cacheImage(originalHash, iih, maxSvg2PngPixelSize, maxSvg2PngPixelSize, "image/png", "subtype_unknown", false, -1, null, DUMMY_QUALITY, false, false);
            } else {
                throw new ConverterException("Could not convert svg image to png!");
            }
        } else {
            texts = new ArrayList<>();
            List<String> additionalInfo = iih.getImageInformation().getAdditionalTextInfo();
            for (String info : additionalInfo) {
                texts.add(SVGText.fromString(info));
            }
        }
        return iih;
    }

    public List<SVGText> getTexts() {
        return new ArrayList<>(texts);
    }
}
