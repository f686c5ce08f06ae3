/*
 * Converts SVG or SVGZ files into raster images from the command line, using a Batik transcoder
 * chosen by the first argument. main converts either one named file in a directory or every entry
 * of that directory, and names each output by replacing the extension with png or tif. Each
 * conversion parses the file into a DOM, rewrites the viewBox and style text, forces
 * speed-oriented rendering attributes, and scales the longer side to the pixel limit before
 * transcoding. One transcoder instance is reused for every file, so its width and height hints are
 * overwritten on each call. Failures are printed and reported as false rather than thrown.
 */
package de.cyvelix.util.svg.converter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.batik.dom.svg.SAXSVGDocumentFactory;
import org.apache.batik.ext.awt.image.codec.imageio.ImageIOJPEGRegistryEntry;
import org.apache.batik.ext.awt.image.codec.imageio.ImageIOPNGRegistryEntry;
import org.apache.batik.ext.awt.image.codec.imageio.ImageIOTIFFRegistryEntry;
import org.apache.batik.ext.awt.image.codec.png.PNGRegistryEntry;
import org.apache.batik.ext.awt.image.spi.ImageTagRegistry;
import org.apache.batik.transcoder.SVGAbstractTranscoder;
import org.apache.batik.transcoder.Transcoder;
import org.apache.batik.transcoder.TranscoderInput;
import org.apache.batik.transcoder.TranscoderOutput;
import org.apache.batik.util.XMLResourceDescriptor;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.svg.SVGDocument;
import org.w3c.dom.svg.SVGElement;

import static de.cyvelix.util.StrUtils.*;

public class SVG2PNG {
    /**
     * How many times each file is converted; in single-file mode the exit code reflects only the
     * last attempt.
     */
    private static int REPEAT = 1;
    /**
     * Gates only the debug method; debugTime prints regardless. main resets it to false after the
     * image readers are registered.
     */
    static boolean DEBUG = false;

    public static void main( String[] args ) {

        // Registration happens before any document is parsed, so raster images referenced from an
        // SVG can be decoded.
        initInternal();
        DEBUG = false;

        debug("SVG2PNG started");
        debug("SVG2PNG Arguments size: " + args.length);
        for (int i=0; i<args.length; i++) {
            debug("SVG2PNG Argument " + i + ": " + args[i]);
        }

        // Three arguments are required: transcoder name, maximum pixel size and directory. An
        // optional fourth names one file inside that directory.
        if (args.length < 3) {
            System.out.println("SVG2PNG usage java.exe -Xmx256m -cp pp_svgconverter.jar de.cyvelix.util.svg.converter.SVG2PNG <transcoder, either: print, tiff, tiledtiff, png> <max-pixel-size> <directory> [< file>]");
            System.exit(1);
        }

        String transcoder = args[0].toLowerCase();
        // A non-numeric size throws NumberFormatException here, which ends the program before any
        // conversion.
        int maxSize = Integer.parseInt(args[1]);
        String dir  = args[2];

        Transcoder t; String newSuffix="";
        if (transcoder.equals("print")) {
            t=Transcoders.getPrintTranscoder(maxSize, true, false);
            newSuffix="png";
        } else if (transcoder.equals("png")) {
            t=Transcoders.getPNGTranscoder(maxSize, true, false);
            newSuffix = "png";
        } else if (transcoder.equals("tiff")) {
            t=Transcoders.getTIFFTranscoder(maxSize, true, false);
            newSuffix="tif";
        } else {
            // Any name other than print, png or tiff, including tiledtiff or a misspelling, falls
            // through to the tiled TIFF transcoder.
            t=Transcoders.getTiledImageTranscoder(maxSize, true, false);
            newSuffix="tif";
        }

        SAXSVGDocumentFactory documentFactory = getDocumentFactory();

        boolean hasFileParameter = args.length > 3;
        if (hasFileParameter) {
            String filename = dir + "/" +  args[3];
            // With no required old suffix, the text after the last dot is replaced, so
            // "in/logo.svg" becomes "in/logo.png".
            String newFilename = changeFilenameSuffix(filename,null,newSuffix,true);
            boolean successful=false;
            for (int j=0; j<REPEAT; j++) {
                successful = convertImage(documentFactory, t, filename, newFilename, maxSize);
            }
            // Exits with 0 only if the conversion succeeded; a file not ending in .svg or .svgz
            // counts as a failure.
            if (successful) System.exit(0); else System.exit(1);
        } else {
            String filenames[] = new File(dir).list();
            // File.list returns null when the path is not a directory or cannot be read.
            if (filenames == null) {
                System.out.println("SVG2PNG: no directory " + dir);
                System.exit(1);
            }

            for (int i=0; i<filenames.length; i++) {
                String filename = dir + "/" +  filenames[i];

                String newFilename = changeFilenameSuffix(filename,null,newSuffix,true);
                // A path without any dot yields null and is skipped. Other non-SVG entries are
                // passed on and rejected inside convertImage, and that result is ignored.
                if (newFilename!=null) {
                    for (int j=0; j<REPEAT; j++) {
                        convertImage(documentFactory, t, filename, newFilename, maxSize);
                    }
                }
            }

        }
    }

    private static void initInternal() {
        // Registers Batik readers for PNG, JPEG and TIFF in the shared registry that Batik uses to
        // load raster images.
        ImageTagRegistry res = ImageTagRegistry.getRegistry();
        res.register(new PNGRegistryEntry());
        res.register(new ImageIOPNGRegistryEntry());
        res.register(new ImageIOJPEGRegistryEntry());
        res.register(new ImageIOTIFFRegistryEntry());
    }

    private static SAXSVGDocumentFactory getDocumentFactory() {
        // The factory uses the XML parser class configured for Batik and is shared across all
        // files of a run.
        SAXSVGDocumentFactory documentFactory = new SAXSVGDocumentFactory(XMLResourceDescriptor.getXMLParserClassName());
        debug("SAXSVGDocumentFactory: "  + documentFactory);
        return documentFactory;
    }

    /**
     * Returns true only when the output was written. Every exception, including parse errors,
     * unusable sizes and I/O failures, is printed and turned into false.
     */
    private static boolean convertImage(SAXSVGDocumentFactory documentFactory, Transcoder t, String filename, String destinationFilename, int maxSize) {
        if (!filename.toLowerCase().endsWith(".svg") && !filename.toLowerCase().endsWith(".svgz")) {
            return false;
        }
        OutputStream ostream = null;
        try {
            long sinceTime=System.currentTimeMillis();
            debug("Filename: " + filename);
            String svgURI = new File(filename).toURI().toString();
            debug("SVG URI: " + svgURI);
            SVGDocument document = (SVGDocument)documentFactory.createDocument(svgURI);
            debug("Document: " + document);
            SVGElement documentElement = (SVGElement)document.getDocumentElement();
            // viewBox normalisation must run before getSize, which splits the viewBox on single
            // spaces and expects four parts.
            fix3dViaViewBoxWithUnits(documentElement);
            fixAiDashArrayStyles(document);
            documentElement.setAttribute("shape-rendering", "crispEdges");
            documentElement.setAttribute("text-rendering", "optimizeSpeed");
            documentElement.setAttribute("image-rendering", "optimizeSpeed");

            // Scale the longer side to maxSize, keeping the aspect ratio
            int[] size = getSize (documentElement);
            Float width;
            Float height;
            // The division is integer division. With maxSize 1000, a 400x300 size gives 1000 by
            // 750 and a 300x400 size gives 750 by 1000. Equal sides take the else branch and give
            // maxSize by maxSize. A zero width and height throw ArithmeticException, and the call
            // returns false.
            if (size[0]>size[1]) {
                width = new Float(maxSize);
                height = new Float(maxSize * size[1] / size[0]);
            } else {
                width = new Float(maxSize*size[0] / size[1]);
                height = new Float(maxSize);
            }
            debug("Hint: HEIGHT " + maxSize);
            debug("Hint: WIDTH " + maxSize);
            // The hints go into the shared transcoder and replace the values left by the previous
            // file.
            t.addTranscodingHint(SVGAbstractTranscoder.KEY_WIDTH, width);
            t.addTranscodingHint(SVGAbstractTranscoder.KEY_HEIGHT, height);

            TranscoderInput input = new TranscoderInput(document);
            debug("after input");
            // Any existing output file is removed before a new stream is opened under the same
            // name.
            new File(destinationFilename).delete();
            ostream = new FileOutputStream(destinationFilename);
            TranscoderOutput output = new TranscoderOutput(ostream);
            debug("after output");
            t.transcode(input, output);
            debug("after transcoding");
            ostream.flush();
            ostream.close();

            debug("SVG2PNG finished");
            debug("...finished, time: ");
            debugTime(sinceTime);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        } finally {
            // Closing here releases the stream when transcoding throws. After a normal close,
            // closing again has no effect, and any exception from it is swallowed.
            if (ostream!=null) {
                try {
                    ostream.flush();
                    ostream.close();
                } catch (Exception e) {
                }
            }
        }
    }

    // Removes unit suffixes from the four viewBox values
    private static void fix3dViaViewBoxWithUnits(Element svgtag) {
        // A missing viewBox comes back from getAttribute as an empty string. That splits into one
        // part, so the attribute stays unchanged.
        String vBox = svgtag.getAttribute("viewBox");
        if (vBox!=null) {
            // The values may be separated by commas and/or whitespace. Example: "0 0 100mm 50mm"
            // becomes "0.0 0.0 100.0 50.0".
            String[] vBoxArray = vBox.trim().split("[\\s,]+");
            // A part that is still not a number after its letters are removed, such as "50%",
            // throws NumberFormatException, which reaches convertImage.
            if(vBoxArray.length == 4) {
                String newViewBox = parseDoubleWithoutUnits(vBoxArray[0]) + " " +
                        parseDoubleWithoutUnits(vBoxArray[1]) + " " +
                        parseDoubleWithoutUnits(vBoxArray[2]) + " " +
                        parseDoubleWithoutUnits(vBoxArray[3]);
                svgtag.setAttribute("viewBox", newViewBox);
            }
        }
    }

    // Re-formats stroke-dasharray values written with an exponent by parsing them as doubles
    private static void fixAiDashArrayStyles(SVGDocument document) {
        // Any Throwable stops processing silently. Style elements already rewritten keep their new
        // text, and later ones stay as they were.
        try {
            NodeList stylesList = document.getElementsByTagName("style");
            for (int i=0; i< stylesList.getLength(); i++) {
                Node styleNode = stylesList.item(i);
                String oldCss = styleNode.getTextContent();
                StringBuilder newCss = new StringBuilder();
                // Each pass copies text up to and including the next marker, then rewrites the
                // values up to the following semicolon. When no marker remains, the rest is copied
                // and the loop ends.
                while (oldCss.length() > 0) {
                    if (stringContains(oldCss, "stroke-dasharray:")) {
                        String beforeValues = stringUpToAndIncludingCharacter(oldCss, "stroke-dasharray:");
                        newCss.append(beforeValues);
                        oldCss = stringAfterCharacter(oldCss, "stroke-dasharray:");
                        // Without a semicolon after the marker, no values are consumed here, and
                        // the next pass copies them as ordinary text.
                        if (stringContains(oldCss, ";")) {
                            String dasharrayValues = stringUpToCharacter(oldCss, ";");
                            // Values are trimmed and empty ones dropped, so "1e1, 2" is written as
                            // "10.0,2".
                            String[] values = dasharrayValues.split(",");
                            for (int j = 0; j < values.length; j++) {
                                String value = values[j].trim();

                                if (value.length()>0) {
                                    if (j > 0) {
                                        newCss.append(",");
                                    }

                                    // Any value containing 'e' in either case goes through
                                    // Double.valueOf. A keyword such as "none" is kept as it is.
                                    if (stringContains(value, "e", true)) {
                                        try {
                                            newCss.append(Double.valueOf(value));
                                        } catch (NumberFormatException e) {
                                            newCss.append(value);
                                        }
                                    } else {
                                        newCss.append(value);
                                    }
                                }
                            }
                            // The semicolon stays in the remaining text so that the next pass
                            // copies it.
                            oldCss = stringAfterAndIncludingCharacter(oldCss, ";");
                        }
                    } else {
                        newCss.append(oldCss);
                        break;
                    }
                }
                styleNode.setTextContent(newCss.toString());
            }
        } catch (Throwable t) {
        }
    }

    private static int[] getSize (Element svgtag) {
        // Returns width and height as whole numbers, with fractions truncated, so 99.9 becomes 99.
        int[] result = new int[2];

        String vBox = svgtag.getAttribute("viewBox");
        debug("vBox: " + vBox);
        // Without a viewBox, the width and height attributes are used, so "210mm" gives 210. A
        // missing or empty attribute makes parseDouble throw, and the conversion fails.
        if (vBox==null || vBox.equals("")) {
            String docWidth = svgtag.getAttribute("width");
            String docHeight = svgtag.getAttribute("height");
            if (docWidth.toLowerCase().endsWith("px")) docWidth=docWidth.substring(0,docWidth.length()-2);
            if (docHeight.toLowerCase().endsWith("px")) docHeight=docHeight.substring(0,docHeight.length()-2);
            result[0] = (int)parseDoubleWithoutUnits(docWidth);
            result[1] = (int)parseDoubleWithoutUnits(docHeight);
            debug("width/height: " + docWidth + "/" + docHeight);
        } else {
            // By this point fix3dViaViewBoxWithUnits has rewritten any four-part viewBox with
            // single spaces, so indexes 2 and 3 hold width and height.
            String[] vBoxArray = vBox.split(" ");
            double width  = parseDoubleWithoutUnits(vBoxArray[2]);
            double height = parseDoubleWithoutUnits(vBoxArray[3]);
            result[0] = (int)width;
            result[1] = (int)height;
        }

        return result;
    }

    private static double parseDoubleWithoutUnits(String string) {
        // Every ASCII letter is dropped, not just a trailing unit, so "100mm" and "12px" parse as
        // 100.0 and 12.0. Other characters such as "%" remain and make parsing throw.
        string = string.replaceAll("[a-zA-Z]","");
        return Double.parseDouble(string);
    }

    public static void debug (String message) {
        if (DEBUG) System.out.println("DEBUG: " + message);
    }

    /**
     * Prints through System.out regardless of DEBUG. It returns the current time, which can be
     * passed back as sinceTime to time the next step.
     */
    public static long debugTime(long sinceTime) {
        return debugTime(sinceTime, System.out);
    }

    public static long debugTime(long sinceTime, PrintStream out) {
        long currentTime = System.currentTimeMillis();
        SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm:ss,SS");
        out.print("Time now: " + timeFormat.format(new Date(currentTime)));
        // Passing -1 prints only the current time. Otherwise 1234 ms prints as "1,234s" and 1005 ms as "1,005s".
        if (sinceTime == -1) out.println("");
        else out.println(", duration: " + (currentTime - sinceTime) / 1000 + "," + String.format("%03d", (currentTime - sinceTime) % 1000) + "s");
        return currentTime;
    }

    /**
     * Returns null if no dot occurs anywhere in the name. A leading dot is added to either suffix
     * when missing. With ifSuffix null, the part after the last dot is always replaced. Otherwise
     * a name whose lowercased form does not end with ifSuffix is returned unchanged; for example,
     * ifSuffix "svg" leaves "a.png" as it is.
     */
    public static String changeFilenameSuffix(String filename, String ifSuffix, String thenSuffix, boolean caseInsensitive) {
        if (filename.indexOf(".") == -1) return null;
        if (ifSuffix!=null) {
            if (!ifSuffix.startsWith(".")) ifSuffix="."+ifSuffix;
            if (caseInsensitive) ifSuffix=ifSuffix.toLowerCase();
        }
        if (!thenSuffix.startsWith(".")) thenSuffix="."+thenSuffix;
        if ((ifSuffix==null) || (filename.toLowerCase().endsWith(ifSuffix))) {
            filename = filename.substring(0,filename.lastIndexOf("."));
            filename=filename + thenSuffix;
        }
        return filename;
    }
}
