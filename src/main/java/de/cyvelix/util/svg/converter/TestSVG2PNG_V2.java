/*
 * Tests SVG2PNG_V2 conversion and a pool preconversion run, and provides manual drivers that
 * batch-check SVG blobs read from a database. The tests read test.svg from tmpDir, convert it to
 * PNG and check four things: memory growth, text boxes measured against dark pixels, the input
 * forms the converter accepts, and the cache files that an ImageTilingCacher writes over an H2
 * database. The static drivers read rows of the pool table through a ConnectionPool. startTest
 * stores each SVG blob as a file, converts it with doFile and moves the results into SUCCESS or
 * FAIL, and sortFailDir then groups the failures by text found in their logs. startPreconvert
 * feeds ids and blobs to an ImageTilingCacher and blocks until it stops.
 */
package de.cyvelix.util.svg.converter;

import de.cyvelix.util.StrUtils;
import de.cyvelix.util.Utils;
import de.cyvelix.util.file.DWFile;
import de.cyvelix.util.imageconverter.ConverterException;
import de.cyvelix.util.imageconverter.ImageConverter;
import de.cyvelix.util.imageconverter.ImageInformation;
import de.cyvelix.util.imageconverter.preconvert.ImageTilingCacher;
import de.cyvelix.util.imageconverter.preconvert.ImageTilingSupplier;
import de.cyvelix.util.j2ee.logger.LoggerStdOutErr;
import de.cyvelix.util.java1_1.Java1_1_Utils;
import de.cyvelix.util.misc.CompressionUtils;
import de.cyvelix.util.misc.id.Id;
import de.cyvelix.util.sql.ConnectionPool;
import de.cyvelix.util.sql.ConnectionPoolException;
import de.cyvelix.util.sql.SQLParameterList;
import de.cyvelix.util.sql.SQLQuery;
import de.cyvelix.util.sql.SQLResultSet;
import de.cyvelix.util.sql.SQLStatement;
import de.cyvelix.util.sql.terms.Condition;
import de.cyvelix.util.sql.terms.Fields;
import de.cyvelix.util.sql.terms.Tables;
import de.cyvelix.util.test.AbstractTest;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.GZIPOutputStream;

import javax.imageio.ImageIO;

import org.h2.tools.RunScript;

/**
 * Test fuer SVG => PNG
 */
public class TestSVG2PNG_V2 extends AbstractTest {


    public void testConversion() throws IOException {
        // memory-leak testen
        Utils.intensiveGC();
        // The baseline is taken after intensiveGC, so garbage from earlier tests is not counted as
        // used memory.
        long usedMemoryBefore = Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory();
        System.out.println("BEFORE: " + Utils.getMemoryUsage());
        // Three rounds are run, so a leak that grows with each conversion adds up past the
        // threshold below.
        for (int i = 0; i < 3; i++) {
            DWFile src = DWFile.get(tmpDir(), "test.svg");
            DWFile dest = DWFile.get(tmpDir(), "test.png");
            byte[] svg = src.readByteArray();
            LoggerStdOutErr logger = new LoggerStdOutErr();
            SVG2PNG_V2 svg2Png = new SVG2PNG_V2(svg, logger);
            // A large size limit makes big image buffers, so any buffer kept after conversion
            // shows clearly in the difference.
            byte[] png =  svg2Png.convert("png", 4000);
            dest.writeTextFile(png);
            // Collecting garbage after each round means the printed usage shows only what is still
            // reachable.
            Utils.intensiveGC();
            System.out.println("NOW (after " + (i + 1) + " conversion(s)): " + Utils.getMemoryUsage());
        }
        System.out.println("AFTER: " + Utils.getMemoryUsage());
        long usedMemoryAfter = Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory();
        long memoryDiff = usedMemoryAfter - usedMemoryBefore;
        // The threshold is 10,485,760 bytes. For example, a growth of 12,600,000 bytes fails and
        // reports "12MB", because both divisions round down.
        if (memoryDiff > 1024 * 1024 * 10) {
            fail("High memory usage, probably stuff left (" + (memoryDiff / 1024 / 1024) + "MB)");
        }
    }


    /**
     * Each visible, non-empty text gets a box that covers all of its dark pixels in the image, with
     * no more than the hotspot border and the font's descent around them.
     */
    public void testTextBoxes() throws IOException {
        // The drawing is 200x100. Only the first text should give a box: it is visible, non-blank
        // and shifted by the group's translate(10,0), so it starts at user x 30. The hidden text
        // and the text holding only a space must be dropped.
        String svg = "<svg xmlns=\"http://www.w3.org/2000/svg\" width=\"200\" height=\"100\" viewBox=\"0 0 200 100\">"
                + "<g transform=\"translate(10,0)\"><text x=\"20\" y=\"60\" font-family=\"sans-serif\" font-size=\"30\">Hallo</text></g>"
                + "<text x=\"20\" y=\"90\" style=\"visibility:hidden\">versteckt</text><text x=\"20\" y=\"20\"> </text></svg>";
        SVG2PNG_V2 svg2Png = new SVG2PNG_V2(svg.getBytes("UTF-8"), null);
        // A limit of 400 on a 200-wide drawing gives a scale of 2, so user x 30 lands near pixel
        // 60.
        BufferedImage image = ImageIO.read(new ByteArrayInputStream(svg2Png.convert("png", 400)));
        assertEquals(400, image.getWidth());
        List<SVGText> texts = svg2Png.getTexts();
        // getTexts is read after convert, because the boxes are collected during rendering.
        assertEquals(1, texts.size());
        SVGText text = texts.get(0);
        assertEquals("Hallo", text.getText());
        // The start values let the first dark pixel set all four bounds. If no pixel is dark, minX
        // stays at Integer.MAX_VALUE and the slack check below fails.
        int minX = Integer.MAX_VALUE, minY = Integer.MAX_VALUE, maxX = -1, maxY = -1;
        for (int y = 0; y < image.getHeight(); y++) {
            for (int x = 0; x < image.getWidth(); x++) {
                // The low byte is the blue channel. On the white background, black glyphs have a
                // value below 128 and count as dark.
                if ((image.getRGB(x, y) & 0xFF) < 128) {
                    minX = Math.min(minX, x);
                    minY = Math.min(minY, y);
                    maxX = Math.max(maxX, x);
                    maxY = Math.max(maxY, y);
                }
            }
        }
        // The box must contain every dark pixel on all four sides.
        assertTrue(text.getX() <= minX && text.getY() <= minY);
        assertTrue(text.getX() + text.getWidth() >= maxX && text.getY() + text.getHeight() >= maxY);
        // Slack at the top left is limited to under 10 px horizontally and under 20 px vertically.
        // The wider bottom limit below leaves room for the font's descent under the baseline.
        assertTrue(minX - text.getX() < 10 && minY - text.getY() < 20);
        assertTrue(text.getX() + text.getWidth() - maxX < 10 && text.getY() + text.getHeight() - maxY < 30);
    }

    /**
     * Plain, zlib and gzip data, a root without the SVG namespace, one with an empty xmlns:graph
     * and one without viewBox, width and height all convert; bytes that are not XML give null.
     */
    public void testInputFormsAndRepairs() throws IOException {
        // The replacements below only change the text if the fixture's root carries exactly these
        // attribute strings. Otherwise inputs 3 to 5 equal input 0. The fixture must also hold
        // exactly two texts.
        byte[] svg = DWFile.get(tmpDir(), "test.svg").readByteArray();
        String svgText = new String(svg, "UTF-8");
        ByteArrayOutputStream zlib = new ByteArrayOutputStream();
        // Closing the stream in try-with-resources finishes the deflate data before toByteArray
        // reads it. The gzip block below relies on the same step.
        try (OutputStream out = new DeflaterOutputStream(zlib)) {
            out.write(svg);
        }
        ByteArrayOutputStream gzip = new ByteArrayOutputStream();
        try (OutputStream out = new GZIPOutputStream(gzip)) {
            out.write(svg);
        }
        // There are six inputs, in this order: raw, zlib, gzip, the root without the SVG
        // namespace, the root with an empty xmlns:graph prefix, and the root without width, height
        // and viewBox.
        byte[][] inputs = {svg, zlib.toByteArray(), gzip.toByteArray(),
                svgText.replace(" xmlns=\"http://www.w3.org/2000/svg\"", "").getBytes("UTF-8"),
                svgText.replace("<svg ", "<svg xmlns:graph=\"\" ").getBytes("UTF-8"),
                svgText.replace(" width=\"400px\" height=\"300px\" viewBox=\"0 0 400 300\"", "").getBytes("UTF-8")};
        for (int i = 0; i < inputs.length; i++) {
            SVG2PNG_V2 svg2Png = new SVG2PNG_V2(inputs[i], null);
            byte[] png = svg2Png.convert("png", 200);
            assertNotNull("input " + i, png);
            // Each form must come out at the full width of 200.
            assertEquals("input " + i, 200, ImageIO.read(new ByteArrayInputStream(png)).getWidth());
            assertEquals("input " + i, 2, svg2Png.getTexts().size());
        }
        // Non-XML input gives null from convert instead of an exception.
        assertNull(new SVG2PNG_V2("no xml".getBytes(), null).convert("png", 200));
    }

    /**
     * A missing database raises ConnectionPoolException. On a database made from the shipped
     * schema, the run caches PNG and thumbnail of two SVGs (one gzip), a PNG row and an esheet
     * SVG, and goes on past a broken SVG.
     */
    public void testPreconvert() throws Exception {
        DWFile dir = DWFile.get(tmpDir(), "preconvert");
        // Clearing the folder means that only files from this run are counted, and that the
        // database does not exist yet for the next check.
        dir.deleteRecursivelyWithRepeat();
        String database = DWFile.get(dir, "PPData").getPath();
        try {
            // Opening a pool on a database file that does not exist yet must throw
            // ConnectionPoolException.
            ConnectionPool.createConnectionPool(new LoggerStdOutErr(), 4, "localhost", "-1", database, "dw", "dw", "", "", null, "", "UTF-8", null);
            fail("missing database opened");
        } catch (ConnectionPoolException e) {
            // expected
        }
        byte[] svg = DWFile.get(tmpDir(), "test.svg").readByteArray();
        ByteArrayOutputStream gzip = new ByteArrayOutputStream();
        try (OutputStream out = new GZIPOutputStream(gzip)) {
            // The small SVG stored gzip-compressed gets the type "svgz", so the startsWith("svg")
            // filter in getImageIds still keeps it.
            out.write("<svg xmlns=\"http://www.w3.org/2000/svg\" width=\"80\" height=\"40\"><text y=\"20\">gz</text></svg>".getBytes());
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // A TYPE_INT_RGB image starts out all black. That is enough for a PNG row with an empty
        // type.
        ImageIO.write(new BufferedImage(120, 60, BufferedImage.TYPE_INT_RGB), "png", png);
        // The H2 connection creates the database at the same path the pool uses. The schema comes
        // from the classpath resource.
        try (Connection connection = DriverManager.getConnection("jdbc:h2:file:" + new File(database).getAbsolutePath(), "dw", "dw")) {
            RunScript.execute(connection, new InputStreamReader(TestSVG2PNG_V2.class.getResourceAsStream("/ppdata-schema.sql"), "UTF-8"));
            // Positional values depend on the schema's column order. The fixed literals fill the
            // middle key columns, the same for every row.
            PreparedStatement insert = connection.prepareStatement("INSERT INTO pool VALUES (?, '1', 'de', 'M', ?, ?)");
            // There are four rows: plain SVG, gzip SVG, a PNG with an empty type, and a truncated
            // SVG that must fail without stopping the run.
            Object[][] rows = {{"1", "svg", svg}, {"2", "svgz", gzip.toByteArray()}, {"3", "", png.toByteArray()}, {"4", "svg", "<svg".getBytes()}};
            for (Object[] row : rows) {
                insert.setString(1, (String) row[0]);
                insert.setString(2, (String) row[1]);
                insert.setBytes(3, (byte[]) row[2]);
                insert.executeUpdate();
            }
            insert = connection.prepareStatement("INSERT INTO esheet VALUES ('S1', '1', '1', ?)");
            // The esheet blob is the fixture with one word changed, so its content differs from
            // row 1.
            insert.setBytes(1, new String(svg, "UTF-8").replace("Gehäuse", "Blatt").getBytes("UTF-8"));
            insert.executeUpdate();
        }
        // Now that the schema exists, the same pool call that failed above succeeds.
        ConnectionPool pool = ConnectionPool.createConnectionPool(new LoggerStdOutErr(), 4, "localhost", "-1", database, "dw", "dw", "", "", null, "", "UTF-8", null);
        DWFile cacheDir = DWFile.get(dir, "cache");
        try {
            // Arguments are a 400 SVG size limit, 50x50 thumbnails and SVG conversion switched on.
            startPreconvert(pool, cacheDir, DWFile.get(dir, "cache.forcefull"), 400, 50, 50, true);
        } finally {
            pool.destroy();
        }
        File[] pngs = cacheDir.listFiles((folder, name) -> name.endsWith(".png"));
        // Four images (rows 1 to 3 plus the esheet SVG) times two files (full PNG and thumbnail)
        // gives 8. The broken row adds none.
        assertEquals(8, pngs.length);
        int thumbs = 0;
        for (File file : pngs) {
            BufferedImage image = ImageIO.read(file);
            // Thumbnails are recognised by "_50x50_" in the cache file name.
            if (file.getName().contains("_50x50_")) {
                thumbs++;
                assertTrue(image.getWidth() <= 50 && image.getHeight() <= 50);
            }
        }
        assertEquals(4, thumbs);
    }


    /**
     * A manual driver that converts one file at size 1000 and writes a copy with every text box
     * marked, for checking by eye.
     */
    public static void mainx(String[] args) throws Exception {
        DWFile src = DWFile.get("d:\\920018000_GEHÄUSE-AKTUALISIERUNG1_2D.svg");
        DWFile dest = DWFile.get(src.getAbsolutePath() + ".png");
        byte[] svg = src.readByteArray();
        LoggerStdOutErr logger = new LoggerStdOutErr();
        SVG2PNG_V2 svg2Png = new SVG2PNG_V2(svg, logger);
        byte[] png =  svg2Png.convert("png", 1000);
        List<SVGText> list = svg2Png.getTexts();

        // Prüfung Texte und Koordianten:
        BufferedImage image = ImageIO.read(new ByteArrayInputStream(png));
        for (SVGText text : list) {
            Graphics g = image.getGraphics();
            g.setColor(Color.YELLOW);
            // XOR mode combines the pixel, the paint colour and white. The white background turns
            // yellow (0xFFFFFF ^ 0xFFFF00 ^ 0xFFFFFF = 0xFFFF00) and black glyphs turn blue
            // (0x000000 ^ 0xFFFF00 ^ 0xFFFFFF = 0x0000FF), so the text stays readable inside its
            // box.
            g.setXORMode(Color.WHITE);
            g.fillRect(text.getXAsInt(), text.getYAsInt(), text.getWidthAsInt(), text.getHeightAsInt());

            System.out.println(text.getXAsInt() + "x" + text.getYAsInt() + " => " + text.getWidthAsInt() + "x" + text.getHeightAsInt() + ": " + text.getText());
        }
        ImageIO.write(image, "png", dest);
    }

    public static void main(String[] args) throws Exception {
        startPreconvert();

    }


    /**
     * Recreates a folder tree, exports every blob of the pool table and sorts each one by outcome.
     * SVG blobs are converted and end up in SUCCESS or FAIL. Other blobs go to TIFF_PNG_JPG with
     * an extension detected from their bytes. Null blobs leave an empty marker file in EMPTY.
     */
    private static void startTest() throws ConnectionPoolException, SQLException, IOException, ConverterException {
        DWFile testDir = DWFile.get("D:\\TESTDIR_SVG");
        DWFile successDir = DWFile.get(testDir, "SUCCESS");
        DWFile emptyDir = DWFile.get(testDir, "EMPTY");
        DWFile tiffDir = DWFile.get(testDir, "TIFF_PNG_JPG");
        DWFile failDir = DWFile.get(testDir, "FAIL");
        // Deleting first means every run starts with empty folders, and files from a previous run
        // cannot be mistaken for new results.
        testDir.deleteRecursivelyWithRepeat();
        testDir.mkDirWithRepeat();
        successDir.mkDirWithRepeat();
        emptyDir.mkDirWithRepeat();
        tiffDir.mkDirWithRepeat();
        failDir.mkDirWithRepeat();
        ConnectionPool pool = null;
        SQLStatement statement = null;
        try {
            ImageConverter ic = new ImageConverter(new LoggerStdOutErr(), -1);
            pool = ConnectionPool.createConnectionPool(new LoggerStdOutErr(), 4, "localhost", "-1", "D:\\ka511\\data\\PPData", "dw", "dw", "", "", null, "", "UTF-8", null);

            statement = pool.getNewStatement();
            // The field order sets the column indexes 1 to 5 read below.
            String[] fields = new String[]{"p_images", "p_ver", "p_sprach", "p_imgtype", "p_data"};
            int statementIndex = statement.prepareStatement(new SQLQuery(pool).select(fields).from(new String[]{"pool"}));
            SQLResultSet rs = statement.executeQuery(statementIndex, null);
            while (rs.next()) {
                String pimages = rs.getString(1);
                String pver = rs.getString(2);
                String psprach = rs.getString(3);
                String pimgtype = rs.getString(4);
                byte[] pdata = rs.getBytes(5);
                if (pdata == null) {
                    // The marker file is named after the four key values, so a missing blob can
                    // still be traced to its row.
                    DWFile empty = DWFile.get(emptyDir, pimages + "_" + pver + "_" + psprach + "_" + pimgtype);
                    System.out.println("EMPTY BLOB: " + pimages + "/" + pver + "/" + psprach + "/" + pimgtype);
                    empty.touch();
                    continue;
                }
                // Any type containing "svg" in any case is converted, for example "svgz" or "SVG".
                if (pimgtype.toLowerCase().contains("svg")) {
                    System.out.println("DOING: " + pimages + "/" + pver + "/" + psprach + "/" + pimgtype);
                    // The file name is the four key values joined by underscores, with the type as
                    // extension. sortFailDir later finds this name again by cutting
                    // "_uncompressed.svg".
                    DWFile src = DWFile.get(testDir, pimages + "_" + pver + "_" + psprach + "_" + pimgtype + "." + pimgtype);
                    src.saveByteArray(pdata);
                    DWFile srcUncompressed = DWFile.get(src.getAbsolutePath() + "_uncompressed.svg");
                    DWFile dest = DWFile.get(src.getAbsolutePath() + ".png");
                    DWFile log = DWFile.get(src.getAbsolutePath() + ".log");
                    // An uncompressed copy is always written, because getUncompressed hands back
                    // the raw bytes when neither decompression works.
                    srcUncompressed.saveByteArray(getUncompressed(pdata));
                    // doFile returns true only when a PNG was produced. The exists check also
                    // requires that it reached disk.
                    boolean success = doFile(src, dest, log);
                    if (success && dest.exists()) {
                        src.move(successDir);
                        dest.move(successDir);
                        if (srcUncompressed.exists()) {
                            srcUncompressed.move(successDir);
                        }
                        if (log.exists()) {
                            log.move(successDir);
                        }
                    } else {
                        System.out.println("########## PROBLEMS CONVERTING: " + pimages + "/" + pver + "/" + psprach + "/" + pimgtype);
                        src.move(failDir);
                        if (dest.exists()) {
                            dest.move(failDir);
                        }
                        if (srcUncompressed.exists()) {
                            srcUncompressed.move(failDir);
                        }
                        if (log.exists()) {
                            log.move(failDir);
                        }
                    }
                } else {
                    // The ImageConverter detects the real format from the bytes, so the saved file
                    // gets a matching extension whatever the type column says.
                    ImageInformation ii = ic.getImageInformation(pdata);
                    System.out.println("TYPE: " + ii.getMimeType() + " " + pimages + "/" + pver + "/" + psprach + "/" + pimgtype);
                    DWFile src = DWFile.get(tiffDir, pimages + "_" + pver + "_" + psprach + "_" + pimgtype + "." + ii.getDefaultExtension());
                    src.saveByteArray(pdata);
                }
            }
            rs.close();
        } finally {
            if (statement != null) {
                statement.release();
            }
            if (pool != null) {
                pool.destroy();
            }
        }
        // Runs after the pool is released, because sorting only works on files already moved into
        // FAIL.
        sortFailDir(failDir);
    }

    /**
     * Opens a pool on a fixed database and runs the preconversion with a 4000 SVG limit and
     * 200x200 thumbnails. The pool is destroyed in the finally block even if the run throws.
     */
    private static void startPreconvert() throws Exception {
        DWFile cacheDir = DWFile.get("D:\\TESTDIR_PRECONVERT_POOL");
        // The forcefull file sits beside the cache folder, named after it plus ".forcefull". It is
        // handed unchanged to the cacher.
        DWFile forceFullFile = DWFile.get(cacheDir.getAbsolutePath() + ".forcefull");
        cacheDir.mkDirWithRepeat();
        ConnectionPool pool = null;
        try {
            pool = ConnectionPool.createConnectionPool(new LoggerStdOutErr(), 4, "localhost", "-1", "D:\\EXAMPLE_PROJECT_1.0\\Data\\PPData", "dw", "dw", "", "", null, "", "UTF-8", null);
            startPreconvert(pool, cacheDir, forceFullFile, 4000, 200, 200, true);
        } finally {
            if (pool != null) {
                pool.destroy();
            }
        }
    }

    /**
     * Wires a ConnectionPool into an ImageTilingSupplier and runs an ImageTilingCacher until it
     * stops. Ids come from the pool and esheet tables, and each id's blob is loaded again when the
     * cacher asks for it.
     */
    private static void startPreconvert(final ConnectionPool connectionPool, DWFile cacheDir, DWFile forceFullFile, int svgMaxImageSize, int thumbMaxWidth, int thumbMaxHeight, boolean convertSvg) {
        cacheDir.mkDirsWithRepeat();
        final ImageConverter ic = new ImageConverter(new LoggerStdOutErr(), -1);
        // The converter writes its cache files under this folder, which is where testPreconvert
        // counts them.
        ic.setImageCachePath(cacheDir.getAbsolutePath());
        // The first id component names the source table, and getNextImage switches on it.
        final String ID_MECHANIC_IMAGE = "MECHANIC";
        final String ID_EDOKU_IMAGE = "EDOKU";
        ImageTilingSupplier supplier = new ImageTilingSupplier() {
            @Override
            public List<Id> getImageIds() throws Exception {
                List<Id> imageIds = new ArrayList<>();
                SQLStatement statement = null;
                try {
                    statement = connectionPool.getNewStatement();
                    SQLQuery query = new SQLQuery(connectionPool);
                    query.select(new Fields(new String[]{"p_images", "p_ver", "p_sprach", "p_usage", "p_imgtype"})).from(new Tables(new String[]{"pool"}));
                    int statementIndex = statement.prepareStatement(query);
                    SQLResultSet resultSet = statement.executeQuery(statementIndex, null);
                    while (resultSet.next()) {
                        String p_imgtype = resultSet.getString(5);
                        // An SVG type (starting with "svg" in any case) is kept only when
                        // convertSvg is true, and any other type only when it is empty. For
                        // example, with convertSvg true, "svgz" and "" are kept and "tif" is
                        // skipped.
                        if (p_imgtype.toLowerCase().startsWith("svg") ? !convertSvg : !p_imgtype.equals("")) {
                            continue;
                        }
                        // The id layout is: tag, p_images, p_ver, p_sprach, p_usage, p_imgtype.
                        // getNextImage reads positions 1 to 4 as its query keys.
                        imageIds.add(Id.fromStringArray(new String[]{
                                ID_MECHANIC_IMAGE,
                                resultSet.getString(1),
                                resultSet.getString(2),
                                resultSet.getString(3),
                                resultSet.getString(4),
                                p_imgtype
                        }));
                    }
                    // The result set is closed before the statement prepares the second query.
                    resultSet.close();
                    query = new SQLQuery(connectionPool);
                    query.select(new Fields(new String[]{"es_schema", "es_schemaver", "es_sheet"})).from(new Tables(new String[]{"esheet"}));
                    statementIndex = statement.prepareStatement(query);
                    resultSet = statement.executeQuery(statementIndex, null);
                    // Esheet ids carry the tag plus the three sheet keys in query order.
                    while (resultSet.next()) {
                        imageIds.add(Id.fromStringArray(new String[]{
                                ID_EDOKU_IMAGE,
                                resultSet.getString(1),
                                resultSet.getString(2),
                                resultSet.getString(3)
                        }));
                    }
                } finally {
                    if (statement != null) {
                        statement.release();
                    }
                }
                return imageIds;
            }

            @Override
            public byte[] getNextImage(Id id) throws Exception {
                SQLStatement statement = null;
                try {
                    statement = connectionPool.getNewStatement();
                    SQLQuery query = new SQLQuery(connectionPool);
                    SQLParameterList parameterList = new SQLParameterList();
                    if (id.getValue(0).equals(ID_MECHANIC_IMAGE)) {
                        query.select(new Fields(new String[] { "p_data" })).from(new Tables(new String[] { "pool" }))
                                .where(new Condition("p_images", "=", "?"))
                                .and(new Condition("p_ver", "=", "?"))
                                .and(new Condition("p_sprach", "=", "?"))
                                .and(new Condition("p_usage", "=", "?"));
                        // The parameter order must match the order of the ? conditions above.
                        parameterList.addStrings(new String[] {
                                id.getValue(1), id.getValue(2), id.getValue(3), id.getValue(4)
                        });
                    } else if (id.getValue(0).equals(ID_EDOKU_IMAGE)) {
                        query.select(new Fields(new String[] { "es_data" })).from(new Tables(new String[] { "esheet" }))
                                .where(new Condition("es_schema", "=", "?"))
                                .and(new Condition("es_schemaver", "=", "?"))
                                .and(new Condition("es_sheet", "=", "?"));
                        parameterList.addStrings(new String[] {
                                id.getValue(1), id.getValue(2), id.getValue(3)
                        });
                    }
                    int statementIndex = statement.prepareStatement(query);
                    SQLResultSet resultSet = statement.executeQuery(statementIndex, parameterList);
                    // Only the first row is used. No matching row throws an Exception.
                    if (resultSet.next()) {
                        return resultSet.getBytes(1);
                    } else {
                        throw new Exception("Could not load image");
                    }
                } finally {
                    if (statement != null) {
                        statement.release();
                    }
                }
            }

            @Override
            public void reportImageConversionError(Exception e) {
                // Errors go to the converter's logger together with the exception.
                ic.getLogger().logErr(e.getMessage(), e);
            }

            @Override
            public void reportError(String message) {
                ic.getLogger().logErr(message);
            }

            @Override
            public void reportFinished(int numImagesProcessed, int numNewImagesProcessed, long timeInSeconds) {

            }

            @Override
            public void reportProgress(int numImagesProcessed, int numNewImagesProcessed, int numImages, Date estimatedFinish) {
                // Progress is printed to stdout together with the cacher's estimated end time.
                System.out.println(numImagesProcessed + " von " + numImages + " EST FINISH: " + estimatedFinish);
            }

            @Override
            public void logDebug(String message) {
                ic.getLogger().logDebug(message);
            }
        };


        // Thumbnail bounds, the SVG size limit and the forcefull file come from the caller. The
        // other arguments are fixed for every run.
        ImageTilingCacher cacher =
                new ImageTilingCacher(ic, supplier, -1, -1, thumbMaxWidth, thumbMaxHeight, 132, 120, "full", -1, forceFullFile,
                        svgMaxImageSize, false, true);
        // start returns while the cacher keeps running. Polling once a second makes this method
        // return only after the run has ended.
        cacher.start();
        while (cacher.isRunning()) {
            Java1_1_Utils.sleep(1000);
        }
    }

    /**
     * Tries zlib first and then gzip. If both throw IOException, the input is returned unchanged,
     * so plain SVG bytes come back as they are.
     */
    private static byte[] getUncompressed(byte[] src) {
        try {
            return CompressionUtils.getUnZLipped(src);
        } catch (IOException e) {
            try {
                return CompressionUtils.getGUnzipped(src);
            } catch (IOException e2) {
                // ignore
            }
        }
        return src;
    }

    /**
     * Sends System.out and System.err into logFile for the duration of the conversion. This
     * captures the converter's logger output and the printed box lines, which sortFailDir later
     * searches. Returns false when convert gives null.
     */
    private static boolean doFile(DWFile src, DWFile dest, DWFile logFile) throws IOException {
        OutputStream os = logFile.getOutputStream();
        PrintStream ps = new PrintStream(os);
        PrintStream origOut = System.out;
        PrintStream origErr = System.err;
        // The streams are process-wide, so output from any other thread during the call also ends
        // up in this log.
        System.setOut(ps);
        System.setErr(ps);
        try {
            byte[] svg = src.readByteArray();
            LoggerStdOutErr logger = new LoggerStdOutErr();
            SVG2PNG_V2 svg2Png = new SVG2PNG_V2(svg, logger);
            byte[] png =  svg2Png.convert("png", 2000);
            if (png != null) {
                List<SVGText> list = svg2Png.getTexts();

                // Prüfung Texte und Koordianten:
                BufferedImage image = ImageIO.read(new ByteArrayInputStream(png));
                for (SVGText text : list) {
                    Graphics g = image.getGraphics();
                    g.setColor(Color.YELLOW);
                    g.setXORMode(Color.WHITE);
                    g.fillRect(text.getXAsInt(), text.getYAsInt(), text.getWidthAsInt(), text.getHeightAsInt());

                    System.out.println(text.getXAsInt() + "x" + text.getYAsInt() + " => " + text.getWidthAsInt() + "x" + text.getHeightAsInt() + ": " + text.getText());
                }
                ImageIO.write(image, "png", dest);
                return true;
            } else {
                return false;
            }
        } finally {
            // Closing the PrintStream also closes the file stream underneath it. A failure here is
            // swallowed so the original streams are still restored.
            try {
                ps.flush();
                ps.close();
            } catch (Exception e) {
                // ignore
            }
            // Restoring comes after the close, so nothing else is written to the log.
            System.setOut(origOut);
            System.setErr(origErr);
        }

    }


    /**
     * Sorts the failures into category folders. Each "_uncompressed.svg" in failDir stands for one
     * failed blob, and its log decides the folder. Without a log, or without a known message, the
     * files go to "unsorted".
     */
    private static void sortFailDir(DWFile failDir) {
        DWFile unsorted = DWFile.get(failDir, "unsorted");
        // All category folders are cleared first, so a second run does not mix with the results of
        // a previous sort.
        unsorted.deleteRecursivelyWithRepeat();
        DWFile readerror = DWFile.get(failDir, "readerror");
        readerror.deleteRecursivelyWithRepeat();
        DWFile corrupt_image  = DWFile.get(failDir, "corrupt_image");
        corrupt_image.deleteRecursivelyWithRepeat();
        DWFile broken_link = DWFile.get(failDir, "broken_link");
        broken_link.deleteRecursivelyWithRepeat();
        DWFile classcast_bridge = DWFile.get(failDir, "classcast_bridge");
        classcast_bridge.deleteRecursivelyWithRepeat();
        DWFile ns_graph_entity_error = DWFile.get(failDir, "ns_graph_entity_error");
        ns_graph_entity_error.deleteRecursivelyWithRepeat();
        File[] files = failDir.listFiles(new FileFilter() {
            @Override
            public boolean accept(File pathname) {
                return pathname.getName().toLowerCase().endsWith("_uncompressed.svg");
            }
        });
        for (File file : files) {
            DWFile svgUncompressedFile = DWFile.get(file);
            // Cutting the suffix that startTest appended gives back the name of the saved source
            // file.
            DWFile svgFile = DWFile.get(file.getParentFile(), StrUtils.stringUpToLastCharacter(file.getName(), "_uncompressed.svg", true));
            DWFile logFile = DWFile.get(svgFile.getAbsolutePath() + ".log");
            DWFile resultDir = unsorted;
            if (logFile.exists()) {
                // The log is decoded with the platform default charset, which is the charset the
                // PrintStream in doFile wrote it with.
                String content = new String(logFile.readByteArray());
                // The checks run in a fixed order and the first match wins, so a log with several
                // known messages goes to the earliest category.
                if (content.contains("org.apache.batik.dom.util.SAXIOException: The value of the attribute \"xmlns:graph\" is invalid. Prefixed namespace bindings may not be empty.")) {
                    resultDir = ns_graph_entity_error;
                } else if (content.contains("java.lang.ClassCastException: org.apache.batik.bridge.BridgeContext cannot be cast to org.apache.batik.bridge.svg12.SVG12BridgeContext")) {
                    resultDir = classcast_bridge;
                } else if (content.contains("The URI can't be opened")) {
                    resultDir = broken_link;
                }  else if (content.contains("JPEG URL is corrupt or unsupported variant")) {
                    resultDir = corrupt_image;

                }  else if (content.contains("URL data in unsupported format or corrupt")) {
                    resultDir = corrupt_image;

                }  else if (content.contains("org.apache.batik.dom.util.SAXIOException: Content is not allowed in prolog.")) {
                    resultDir = readerror;
                }
            }
            // The target folder is created only once it is needed.
            resultDir.mkDirsWithRepeat();
            if (logFile.exists()) {
                logFile.move(resultDir);
            }
            // The source file is moved without an exists check, because startTest moved it into
            // failDir together with its uncompressed copy.
            svgFile.move(resultDir);
            if (svgUncompressedFile.exists()) {
                svgUncompressedFile.move(resultDir);
            }
        }
    }
}
