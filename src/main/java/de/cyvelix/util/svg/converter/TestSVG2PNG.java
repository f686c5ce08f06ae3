package de.cyvelix.util.svg.converter;

import de.cyvelix.util.file.DWFile;
import de.cyvelix.util.test.AbstractTest;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.zip.GZIPOutputStream;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;

/**
 * Test fuer die Kommandozeile von SVG2PNG
 */
public class TestSVG2PNG extends AbstractTest {

    /**
     * A folder with an .svg, a gzip .svgz, an .svg with a comma-separated viewBox and a text file:
     * png and tiledtiff convert the images to a longer side of 300 px and leave the text file
     * alone; the tiledtiff output is stored in tiles.
     */
    public void testCommandLineOnFolder() throws IOException {
        DWFile dir = DWFile.get(tmpDir(), "cli");
        dir.deleteRecursivelyWithRepeat();
        dir.mkDirsWithRepeat();
        byte[] svg = DWFile.get(tmpDir(), "test.svg").readByteArray();
        DWFile.get(dir, "a.svg").saveByteArray(svg);
        try (OutputStream out = new GZIPOutputStream(DWFile.get(dir, "b.svgz").getOutputStream())) {
            out.write(svg);
        }
        DWFile.get(dir, "c.svg").saveByteArray(new String(svg, "UTF-8").replace("0 0 400 300", "0,0,400,300").getBytes("UTF-8"));
        DWFile.get(dir, "notes.txt").saveByteArray("no image".getBytes());

        SVG2PNG.main(new String[]{"png", "300", dir.getPath()});
        for (String name : new String[]{"a.png", "b.png", "c.png"}) {
            BufferedImage png = ImageIO.read(new File(dir, name));
            assertEquals(name, 300, png.getWidth());
            assertEquals(name, 225, png.getHeight());
        }
        assertFalse(new File(dir, "notes.png").exists());
        assertEquals("no image", new String(DWFile.get(dir, "notes.txt").readByteArray()));

        SVG2PNG.main(new String[]{"tiledtiff", "300", dir.getPath()});
        try (ImageInputStream in = ImageIO.createImageInputStream(new File(dir, "b.tif"))) {
            ImageReader reader = ImageIO.getImageReaders(in).next();
            reader.setInput(in);
            assertEquals(300, reader.getWidth(0));
            assertEquals(225, reader.getHeight(0));
            assertTrue(reader.isImageTiled(0));
            assertNotNull(reader.read(0));
        }
        assertTrue(Files.exists(new File(dir, "a.tif").toPath()));
    }
}
