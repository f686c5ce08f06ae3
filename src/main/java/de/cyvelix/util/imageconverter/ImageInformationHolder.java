package de.cyvelix.util.imageconverter;

/**
 * The bytes of an image together with their ImageInformation.
 */
public class ImageInformationHolder {

    private final byte[] data;
    private final ImageInformation imageInformation;

    public ImageInformationHolder(byte[] data, ImageInformation imageInformation) {
        this.data = data;
        this.imageInformation = imageInformation;
    }

    public byte[] getData() {
        return data;
    }

    public ImageInformation getImageInformation() {
        return imageInformation;
    }
}
