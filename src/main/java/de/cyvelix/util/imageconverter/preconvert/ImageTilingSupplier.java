package de.cyvelix.util.imageconverter.preconvert;

import de.cyvelix.util.misc.id.Id;

import java.util.Date;
import java.util.List;

/**
 * Feeds an ImageTilingCacher with images and takes its reports.
 */
public interface ImageTilingSupplier {

    List<Id> getImageIds() throws Exception;

    byte[] getNextImage(Id id) throws Exception;

    void reportImageConversionError(Exception e);

    void reportError(String message);

    void reportFinished(int numImagesProcessed, int numNewImagesProcessed, long timeInSeconds);

    void reportProgress(int numImagesProcessed, int numNewImagesProcessed, int numImages, Date estimatedFinish);

    void logDebug(String message);
}
