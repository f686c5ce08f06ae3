package de.cyvelix.util.imageconverter.preconvert;

import de.cyvelix.util.file.DWFile;
import de.cyvelix.util.imageconverter.ConverterException;
import de.cyvelix.util.imageconverter.ImageConverter;
import de.cyvelix.util.imageconverter.ImageInformation;
import de.cyvelix.util.imageconverter.ImageInformationHolder;
import de.cyvelix.util.misc.id.Id;
import de.cyvelix.util.svg.converter.SVG2PNG_V2Cacher;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Date;
import java.util.List;

import javax.imageio.ImageIO;

/**
 * Fills the cache of an ImageConverter with the images of a supplier, on a thread of its own:
 * of each image the converted image (SVG as PNG with its text lines, raster data as it is) and
 * a PNG thumbnail.
 */
public class ImageTilingCacher {

    private static final String SUBTYPE_THUMB = "thumb";

    private final ImageConverter imageConverter;
    private final ImageTilingSupplier supplier;
    private final int maxWidth;
    private final int maxHeight;
    private final int thumbMaxWidth;
    private final int thumbMaxHeight;
    private final int tileWidth;
    private final int tileHeight;
    private final String tileMode;
    private final int maxImages;
    private final DWFile forceFullFile;
    private final int svgMaxImageSize;
    private final boolean stopOnError;
    private final boolean createThumbnails;
    private volatile boolean running;

    /**
     * @param maxWidth         size key of the cached raster images; -1: no limit, cached as they are
     * @param maxHeight        as maxWidth
     * @param thumbMaxWidth    the thumbnails are scaled to fit thumbMaxWidth x thumbMaxHeight
     * @param thumbMaxHeight   as thumbMaxWidth
     * @param tileWidth        width of the tiles a viewer cuts from a cached image; the debug log gives each image's tile grid
     * @param tileHeight       as tileWidth
     * @param tileMode         subtype under which the raster images are cached: "full", the whole image
     * @param maxImages        at most this many images per run; -1: no limit
     * @param forceFullFile    while this file exists, images already in the cache are made again
     * @param svgMaxImageSize  longer side of the PNG an SVG is converted to
     * @param stopOnError      the run ends at the first image that fails; false: it goes on
     * @param createThumbnails whether thumbnails are cached
     */
    public ImageTilingCacher(ImageConverter imageConverter, ImageTilingSupplier supplier, int maxWidth, int maxHeight, int thumbMaxWidth, int thumbMaxHeight,
                             int tileWidth, int tileHeight, String tileMode, int maxImages, DWFile forceFullFile, int svgMaxImageSize,
                             boolean stopOnError, boolean createThumbnails) {
        this.imageConverter = imageConverter;
        this.supplier = supplier;
        this.maxWidth = maxWidth;
        this.maxHeight = maxHeight;
        this.thumbMaxWidth = thumbMaxWidth;
        this.thumbMaxHeight = thumbMaxHeight;
        this.tileWidth = tileWidth;
        this.tileHeight = tileHeight;
        this.tileMode = tileMode;
        this.maxImages = maxImages;
        this.forceFullFile = forceFullFile;
        this.svgMaxImageSize = svgMaxImageSize;
        this.stopOnError = stopOnError;
        this.createThumbnails = createThumbnails;
    }

    /**
     * Starts the run on a thread of its own and returns; isRunning() is true until it ends.
     */
    public void start() {
        running = true;
        Thread thread = new Thread(this::run, "ImageTilingCacher");
        thread.start();
    }

    public boolean isRunning() {
        return running;
    }

    private void run() {
        try {
            long startTime = System.currentTimeMillis();
            boolean forceFull = forceFullFile != null && forceFullFile.exists();
            List<Id> ids;
            try {
                ids = supplier.getImageIds();
            } catch (Exception e) {
                supplier.reportError("Could not get the image ids: " + e);
                return;
            }
            if (maxImages != -1 && ids.size() > maxImages) {
                ids = ids.subList(0, maxImages);
            }
            supplier.logDebug("Caching " + ids.size() + " images" + (forceFull ? " (forced full run)" : ""));
            int processed = 0;
            int newlyProcessed = 0;
            for (Id id : ids) {
                try {
                    if (cacheImage(id, forceFull)) {
                        newlyProcessed++;
                    }
                } catch (Exception e) {
                    supplier.logDebug("Could not cache " + id.toTabString());
                    supplier.reportImageConversionError(e);
                    if (stopOnError) {
                        break;
                    }
                }
                processed++;
                long elapsed = System.currentTimeMillis() - startTime;
                supplier.reportProgress(processed, newlyProcessed, ids.size(), new Date(startTime + elapsed * ids.size() / processed));
            }
            long seconds = (System.currentTimeMillis() - startTime) / 1000;
            supplier.logDebug("Finished: " + processed + " images, " + newlyProcessed + " new, in " + seconds + "s");
            supplier.reportFinished(processed, newlyProcessed, seconds);
        } finally {
            running = false;
        }
    }

    /**
     * Caches the image and its thumbnail; false where they were cached already.
     */
    private boolean cacheImage(Id id, boolean forceFull) throws Exception {
        byte[] data = supplier.getNextImage(id);
        String hash = ImageConverter.getIdForByteArray(data);
        if (forceFull) {
            imageConverter.removeCachedImages(hash);
        } else if (findThumbnail(hash) != null) {
            supplier.logDebug("Already cached: " + id.toTabString());
            return false;
        }
        ImageInformation info;
        try {
            info = imageConverter.getImageInformation(data);
        } catch (ConverterException notRaster) {
            info = null;
        }
        ImageInformationHolder image;
        if (info != null) {
            image = new ImageInformationHolder(data, info);
            imageConverter.cacheImage(hash, image, maxWidth, maxHeight, info.getMimeType(), tileMode, false, -1, null, 1, false, false);
        } else {
            // no raster data: SVG, plain, zlib or gzip
            image = new SVG2PNG_V2Cacher().getCachedImage(data, svgMaxImageSize, imageConverter, id);
            info = image.getImageInformation();
        }
        supplier.logDebug("Cached " + id.toTabString() + ": " + info.getWidth() + "x" + info.getHeight() + " px, "
                + ceilDiv(info.getWidth(), tileWidth) + "x" + ceilDiv(info.getHeight(), tileHeight) + " tiles of " + tileWidth + "x" + tileHeight);
        if (createThumbnails) {
            byte[] thumb = createThumbnail(image.getData());
            imageConverter.cacheImage(hash, new ImageInformationHolder(thumb, imageConverter.getImageInformation(thumb)), thumbMaxWidth, thumbMaxHeight,
                    "image/png", SUBTYPE_THUMB, false, -1, null, 1, false, false);
        }
        return true;
    }

    private ImageInformationHolder findThumbnail(String hash) throws ConverterException {
        return imageConverter.findCachedImage(hash, thumbMaxWidth, thumbMaxHeight, false, "image/png", SUBTYPE_THUMB, 1, -1, null, false, false);
    }

    private static int ceilDiv(int size, int tileSize) {
        return (size + tileSize - 1) / tileSize;
    }

    /**
     * PNG of the image scaled to fit thumbMaxWidth x thumbMaxHeight; a smaller image keeps its size.
     */
    private byte[] createThumbnail(byte[] data) throws IOException, ConverterException {
        BufferedImage source = ImageIO.read(new ByteArrayInputStream(data));
        if (source == null) {
            throw new ConverterException("Could not read image for the thumbnail");
        }
        double scale = Math.min(1, Math.min((double) thumbMaxWidth / source.getWidth(), (double) thumbMaxHeight / source.getHeight()));
        int width = Math.max(1, (int) Math.round(source.getWidth() * scale));
        int height = Math.max(1, (int) Math.round(source.getHeight() * scale));
        BufferedImage thumb = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = thumb.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        g.drawImage(source, 0, 0, width, height, null);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(thumb, "png", out);
        return out.toByteArray();
    }
}
