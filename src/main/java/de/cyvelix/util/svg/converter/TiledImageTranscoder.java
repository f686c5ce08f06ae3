package de.cyvelix.util.svg.converter;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Iterator;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;

import org.apache.batik.transcoder.TranscoderException;
import org.apache.batik.transcoder.TranscoderOutput;
import org.apache.batik.transcoder.image.ImageTranscoder;

/**
 * Raster transcoder that writes a TIFF whose image is stored in tiles of TILE_SIZE x TILE_SIZE
 * pixels instead of strips, so that a viewer can read parts of a large image. Background colour
 * and size hints are handled by ImageTranscoder, as for the other raster transcoders.
 */
public class TiledImageTranscoder extends ImageTranscoder {

    public static final int TILE_SIZE = 256;

    @Override
    public BufferedImage createImage(int width, int height) {
        return new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
    }

    @Override
    public void writeImage(BufferedImage img, TranscoderOutput output) throws TranscoderException {
        OutputStream ostream = output.getOutputStream();
        if (ostream == null) {
            throw new TranscoderException("TiledImageTranscoder writes to an output stream only");
        }
        Iterator<ImageWriter> writers = ImageIO.getImageWritersByFormatName("tiff");
        if (!writers.hasNext()) {
            throw new TranscoderException("No TIFF writer available");
        }
        ImageWriter writer = writers.next();
        try (ImageOutputStream ios = ImageIO.createImageOutputStream(ostream)) {
            writer.setOutput(ios);
            ImageWriteParam param = writer.getDefaultWriteParam();
            param.setTilingMode(ImageWriteParam.MODE_EXPLICIT);
            param.setTiling(TILE_SIZE, TILE_SIZE, 0, 0);
            writer.write(null, new IIOImage(img, null, null), param);
        } catch (IOException e) {
            throw new TranscoderException(e);
        } finally {
            writer.dispose();
        }
    }
}
