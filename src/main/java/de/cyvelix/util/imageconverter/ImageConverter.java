package de.cyvelix.util.imageconverter;

import de.cyvelix.util.file.DWFile;
import de.cyvelix.util.j2ee.logger.Logger;

import java.awt.Rectangle;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.apache.commons.imaging.ImageInfo;
import org.apache.commons.imaging.Imaging;

/**
 * Reads image information and keeps converted images in a cache folder. Each cached image is a
 * data file named after its key (the hash of the source and the parameters of the request) and
 * its extension, and a .info file beside it with its ImageInformation, text lines included.
 */
public class ImageConverter {

    private static final long MILLIS_PER_DAY = 24L * 60 * 60 * 1000;

    private final Logger logger;
    private final int maxCacheAgeDays;
    private DWFile imageCachePath;

    /**
     * @param logger          gets the debug and error lines
     * @param maxCacheAgeDays cached images older than this many days are not found any more; -1: no limit
     */
    public ImageConverter(Logger logger, int maxCacheAgeDays) {
        this.logger = logger;
        this.maxCacheAgeDays = maxCacheAgeDays;
    }

    /**
     * SHA-256 of the bytes as hex: the same bytes give the same id.
     */
    public static String getIdForByteArray(byte[] data) {
        try {
            StringBuilder id = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-256").digest(data)) {
                id.append(String.format("%02x", b));
            }
            return id.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    public Logger getLogger() {
        return logger;
    }

    public void setImageCachePath(String path) {
        imageCachePath = DWFile.get(path);
    }

    /**
     * Reads mime type, size and default extension of raster data; data that is no readable image
     * throws a ConverterException.
     */
    public ImageInformation getImageInformation(byte[] data) throws ConverterException {
        try {
            ImageInfo info = Imaging.getImageInfo(data);
            return new ImageInformation(info.getMimeType(), info.getWidth(), info.getHeight(), info.getFormat().getDefaultExtension());
        } catch (Exception e) {
            throw new ConverterException("Could not read image information: " + e.getMessage());
        }
    }

    /**
     * The cached image of this hash and these parameters, or null where there is none.
     *
     * @param crop        the image was cut to maxWidth x maxHeight instead of scaled to fit
     * @param pageIndex   page of a multi-page image; -1: not set
     * @param region      part of the source image; null: the whole image
     * @param grayscale   the image was converted to gray
     * @param interlaced  the image was written interlaced / progressive
     */
    public ImageInformationHolder findCachedImage(String hash, int maxWidth, int maxHeight, boolean crop, String mimeType, String subtype, double quality,
                                                  int pageIndex, Rectangle region, boolean grayscale, boolean interlaced) throws ConverterException {
        if (imageCachePath == null) {
            return null;
        }
        File infoFile = new File(imageCachePath, getCacheKey(hash, maxWidth, maxHeight, crop, mimeType, subtype, quality, pageIndex, region, grayscale, interlaced) + ".info");
        if (!infoFile.exists()) {
            return null;
        }
        if (maxCacheAgeDays != -1 && System.currentTimeMillis() - infoFile.lastModified() > maxCacheAgeDays * MILLIS_PER_DAY) {
            return null;
        }
        try (InputStream in = Files.newInputStream(infoFile.toPath())) {
            Properties properties = new Properties();
            properties.load(in);
            ImageInformation info = new ImageInformation(properties.getProperty("mimeType"), Integer.parseInt(properties.getProperty("width")),
                    Integer.parseInt(properties.getProperty("height")), properties.getProperty("extension"));
            List<String> texts = new ArrayList<>();
            int count = Integer.parseInt(properties.getProperty("texts"));
            for (int i = 0; i < count; i++) {
                texts.add(properties.getProperty("text." + i));
            }
            info.setAdditionalTextInfo(texts);
            byte[] data = Files.readAllBytes(new File(imageCachePath, properties.getProperty("file")).toPath());
            return new ImageInformationHolder(data, info);
        } catch (IOException | RuntimeException e) {
            throw new ConverterException("Could not read cached image " + infoFile + ": " + e.getMessage());
        }
    }

    /**
     * Stores the image under this hash and these parameters (see findCachedImage).
     */
    public void cacheImage(String hash, ImageInformationHolder holder, int maxWidth, int maxHeight, String mimeType, String subtype, boolean crop,
                           int pageIndex, Rectangle region, double quality, boolean grayscale, boolean interlaced) throws ConverterException {
        if (imageCachePath == null) {
            return;
        }
        String key = getCacheKey(hash, maxWidth, maxHeight, crop, mimeType, subtype, quality, pageIndex, region, grayscale, interlaced);
        ImageInformation info = holder.getImageInformation();
        String dataFileName = key + "." + info.getDefaultExtension();
        Properties properties = new Properties();
        properties.setProperty("mimeType", info.getMimeType());
        properties.setProperty("width", String.valueOf(info.getWidth()));
        properties.setProperty("height", String.valueOf(info.getHeight()));
        properties.setProperty("extension", info.getDefaultExtension());
        properties.setProperty("file", dataFileName);
        List<String> texts = info.getAdditionalTextInfo();
        properties.setProperty("texts", String.valueOf(texts.size()));
        for (int i = 0; i < texts.size(); i++) {
            properties.setProperty("text." + i, texts.get(i));
        }
        imageCachePath.mkDirsWithRepeat();
        try {
            Files.write(new File(imageCachePath, dataFileName).toPath(), holder.getData());
            // the info file is written last: it marks a complete entry
            try (OutputStream out = Files.newOutputStream(new File(imageCachePath, key + ".info").toPath())) {
                properties.store(out, null);
            }
        } catch (IOException e) {
            throw new ConverterException("Could not cache image " + key + ": " + e.getMessage());
        }
        logger.logDebug("Cached image: " + key);
    }

    /**
     * Deletes every cached image of this hash, whatever its parameters.
     */
    public void removeCachedImages(String hash) {
        File[] files = imageCachePath == null ? null : imageCachePath.listFiles((dir, name) -> name.startsWith(hash + "_"));
        if (files != null) {
            for (File file : files) {
                file.delete();
            }
        }
    }

    private static String getCacheKey(String hash, int maxWidth, int maxHeight, boolean crop, String mimeType, String subtype, double quality,
                                      int pageIndex, Rectangle region, boolean grayscale, boolean interlaced) {
        return hash + "_" + maxWidth + "x" + maxHeight + "_" + mimeType.replace('/', '-') + "_" + subtype + "_q" + quality + "_p" + pageIndex
                + "_" + (region == null ? "all" : region.x + "-" + region.y + "-" + region.width + "-" + region.height)
                + (crop ? "_crop" : "") + (grayscale ? "_gray" : "") + (interlaced ? "_interlaced" : "");
    }
}
