package de.cyvelix.util.imageconverter;

import java.util.ArrayList;
import java.util.List;

/**
 * Mime type, size and default file extension of an image, with lines of additional text
 * (e.g. the text boxes of a converted SVG) that are cached with it.
 */
public class ImageInformation {

    private final String mimeType;
    private final int width;
    private final int height;
    private final String defaultExtension;
    private List<String> additionalTextInfo = new ArrayList<>();

    public ImageInformation(String mimeType, int width, int height, String defaultExtension) {
        this.mimeType = mimeType;
        this.width = width;
        this.height = height;
        this.defaultExtension = defaultExtension;
    }

    public String getMimeType() {
        return mimeType;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public String getDefaultExtension() {
        return defaultExtension;
    }

    public List<String> getAdditionalTextInfo() {
        return additionalTextInfo;
    }

    public void setAdditionalTextInfo(List<String> additionalTextInfo) {
        this.additionalTextInfo = additionalTextInfo;
    }
}
