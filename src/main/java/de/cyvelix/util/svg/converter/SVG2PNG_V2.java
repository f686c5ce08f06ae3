/*
 * Rasterizes SVG bytes with Batik and records where each visible text element lands in the
 * resulting image. The constructor registers image decoders and unwraps zlib or gzip input.
 * convert then parses the bytes, retrying after repairing a few known parse failures, and
 * normalizes the root svg attributes. It picks output size hints, transcodes, and afterwards
 * builds a graphics tree so text bounding boxes can be measured and scaled into output pixels. The
 * boxes collect in the texts list, which getTexts copies out, so read it after convert on the same
 * instance; the tile cache is reset after every conversion attempt.
 */
package de.cyvelix.util.svg.converter;

import de.cyvelix.util.StrUtils;
import de.cyvelix.util.Utils;
import de.cyvelix.util.j2ee.logger.Logger;
import de.cyvelix.util.misc.CompressionUtils;

import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import org.apache.batik.bridge.BridgeContext;
import org.apache.batik.bridge.DocumentLoader;
import org.apache.batik.bridge.GVTBuilder;
import org.apache.batik.bridge.UserAgent;
import org.apache.batik.bridge.UserAgentAdapter;
import org.apache.batik.dom.svg.SAXSVGDocumentFactory;
import org.apache.batik.dom.svg.SVGLocatableSupport;
import org.apache.batik.ext.awt.image.codec.imageio.ImageIOJPEGRegistryEntry;
import org.apache.batik.ext.awt.image.codec.imageio.ImageIOPNGRegistryEntry;
import org.apache.batik.ext.awt.image.codec.imageio.ImageIOTIFFRegistryEntry;
import org.apache.batik.ext.awt.image.codec.png.PNGRegistryEntry;
import org.apache.batik.ext.awt.image.rendered.TileCache;
import org.apache.batik.ext.awt.image.spi.ImageTagRegistry;
import org.apache.batik.transcoder.SVGAbstractTranscoder;
import org.apache.batik.transcoder.Transcoder;
import org.apache.batik.transcoder.TranscoderInput;
import org.apache.batik.transcoder.TranscoderOutput;
import org.apache.batik.util.XMLResourceDescriptor;
import org.apache.commons.imaging.ImageInfo;
import org.apache.commons.imaging.Imaging;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.svg.SVGDocument;
import org.w3c.dom.svg.SVGElement;
import org.w3c.dom.svg.SVGMatrix;
import org.w3c.dom.svg.SVGRect;
import org.w3c.dom.svg.SVGStylable;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class SVG2PNG_V2 {

    private Logger logger;
    /**
     * Shared by all instances; initStatic sets it after the first registration so later
     * constructions skip the registry setup.
     */
    private static boolean inited = false;
    private byte[] src;
    /**
     * Filled by convert with one hotspot per visible, non-blank text element that has a bounding
     * box.
     */
    private List<SVGText> texts = new ArrayList<>();
    /**
     * Padding in output pixels added on each side of a text hotspot, so width and height each grow
     * by twice this value.
     */
    private static final double HOTSPOT_BORDER = 3;

    /**
     * initStatic runs before any parsing so the decoder registry is ready; src keeps the unwrapped
     * bytes, and convert may later replace them with repaired ones.
     */
    public SVG2PNG_V2(byte[] src, Logger logger) {
        initStatic();
        this.logger = logger;
        this.src = unzipSvg(src);
    }

    /*
    Um zu prüfen, ob ein Bytearray einer SVG-Datei gezippt ist, wird per unzipSvg() versucht es zu entpacken.
    Sofern das nicht möglich ist, ist das Array nicht gezippt und wird unverändert zurückgegeben.
     */
    private byte[] unzipSvg(byte[] src) {
        // Only one compression layer is removed per call; if both zlib and gzip fail, the same
        // array comes back, so repeated calls on plain SVG change nothing.
        try {
            return CompressionUtils.getUnZLipped(src); //Entpacken mit dem ZLIB

        } catch (IOException e) {
            try {
                return CompressionUtils.getGUnzipped(src);

            } catch (IOException e1) {
                return src;
            }
        }
    }

    private static void initStatic() {
        if (!inited) {
            // Registers PNG, JPEG and TIFF decoders with Batik's registry, which is a single
            // instance shared by the JVM.
            ImageTagRegistry res = ImageTagRegistry.getRegistry();
            res.register(new PNGRegistryEntry());
            res.register(new ImageIOPNGRegistryEntry());
            res.register(new ImageIOJPEGRegistryEntry());
            res.register(new ImageIOTIFFRegistryEntry());
            clearTileCache();
            inited = true;
        }
    }

    private static void clearTileCache() {
        // Leaves the tile cache size at 0; called at first init and in convert's finally block
        // after every attempt.
        TileCache.setSize(200);
        TileCache.setSize(0);
    }

    public byte[] convert(String transcoder, int maxSize) {
        long startTime = System.currentTimeMillis();
        debug("SVG2PNG_V2 started");
        Transcoder t;
        // print, png and tiff map to their own transcoders, and any other name gets the tiled
        // image transcoder; a null name throws here, before the try block, so it is not caught and
        // logged.
        if (transcoder.equals("print")) {
            t = Transcoders.getPrintTranscoder(maxSize, false, false);
        } else if (transcoder.equals("png")) {
            t = Transcoders.getPNGTranscoder(maxSize, false, false);
        } else if (transcoder.equals("tiff")) {
            t = Transcoders.getTIFFTranscoder(maxSize, false, false);
        } else {
            t = Transcoders.getTiledImageTranscoder(maxSize, false, false);
        }

        SVGDocument document;
        String svgURI;
        // Any external entity the parent resolver returns null for is read as an empty string
        // instead of being loaded by the parser.
        SAXSVGDocumentFactory documentFactory = new SAXSVGDocumentFactory(XMLResourceDescriptor.getXMLParserClassName()) {
            @Override
            public InputSource resolveEntity(String publicId, String systemId) throws SAXException {
                InputSource source = super.resolveEntity(publicId, systemId);
                if (source == null) {
                    // Externe Entities werden nicht nachgeladen
                    source = new InputSource(new StringReader(""));
                }
                return source;
            }
        };
        debug("SAXSVGDocumentFactory: " + documentFactory);
        try {
            // The file URL only serves as the document URI; the content itself is read from the
            // byte stream.
            svgURI = (new File("dummy.svg")).toURL().toString();
            debug("SVG URI: " + svgURI);
            ByteArrayInputStream bais = new ByteArrayInputStream(src);
            try {
                // Parse errors are matched by message text; each recognized case repairs src,
                // reparses once, and any other failure is rethrown to the outer handler. Because
                // src is overwritten, the repaired bytes stay in the field.
                document = (SVGDocument) documentFactory.createDocument(svgURI, bais);
            } catch (IOException e) {
                if (StrUtils.stringContains(e.getMessage(), "Root element namespace does not match that requested")) {
                    bais = new ByteArrayInputStream(src);
                    Document xmlDocument = Utils.parseXMLDocument(bais, logger);
                    // Root lacks the SVG namespace: the bytes are parsed as plain XML, the default
                    // SVG namespace is set on the root, and the document is reserialized before
                    // reparsing.
                    xmlDocument.getDocumentElement().setAttribute("xmlns", "http://www.w3.org/2000/svg");
                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    Utils.streamXMLDocument("xerces", xmlDocument, baos);
                    src = baos.toByteArray();
                    bais = new ByteArrayInputStream(src);
                    document = (SVGDocument) documentFactory.createDocument(svgURI, bais);
                } else if (StrUtils.stringContains(e.getMessage(), "xmlns:graph") && StrUtils.stringContains(e.getMessage(), "is invalid. Prefixed namespace bindings may not be empty.")) {
                    bais = new ByteArrayInputStream(src);
                    Document xmlDocument = Utils.parseXMLDocument(bais, logger);
                    // The parser rejects an empty xmlns:graph binding, so the attribute is dropped
                    // from the root and the bytes are reserialized.
                    xmlDocument.getDocumentElement().removeAttribute("xmlns:graph");
                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    Utils.streamXMLDocument("xerces", xmlDocument, baos);
                    src = baos.toByteArray();
                    bais = new ByteArrayInputStream(src);
                    document = (SVGDocument) documentFactory.createDocument(svgURI, bais);
                } else if (StrUtils.stringContains(e.getMessage(), "org.apache.batik.dom.util.SAXIOException: Content is not allowed in prolog.")) {
                    // Content that is not XML is treated as further compression; up to three more
                    // layers are peeled, and calls on bytes that are already plain return them
                    // unchanged.
                    for (int i = 0; i < 3; i++) {
                        src = unzipSvg(src);
                    }
                    bais = new ByteArrayInputStream(src);
                    document = (SVGDocument) documentFactory.createDocument(svgURI, bais);
                } else {
                    throw e;
                }
            }

            debug("Document: " + document);

            SVGElement documentElement = (SVGElement) document.getDocumentElement();
            // fix must run before getSize and getPos: it rewrites viewBox with single spaces,
            // which their split on one space relies on, and strips units from width and height.
            fix(documentElement);
            fixAiDashArrayStyles(document);
            // Drops hotspots left from an earlier convert on this instance.
            texts.clear();

            // Rendering hints set on the root are inherited by every descendant that does not
            // override them.
            document.getDocumentElement().setAttribute("shape-rendering", "crispEdges");
            document.getDocumentElement().setAttribute("text-rendering", "optimizeSpeed");
            document.getDocumentElement().setAttribute("image-rendering", "optimizeSpeed");

            //fix size
            double[] srcSize = getSize(document.getDocumentElement());
            double[] srcPos = getPos(document.getDocumentElement());
            if (srcSize != null) {
                Float[] destSizeFloat = new Float[2];
                // The longer side gets maxSize and the other keeps the ratio: a 400 by 200 source
                // with maxSize 1000 gets hints of 1000 by 500, and a square source takes the else
                // branch with maxSize both ways.
                if (srcSize[0] > srcSize[1]) {
                    destSizeFloat[0] = new Float(maxSize);
                    destSizeFloat[1] = new Float(((maxSize * srcSize[1]) / srcSize[0]));
                } else {
                    destSizeFloat[0] = new Float(((maxSize * srcSize[0]) / srcSize[1]));
                    destSizeFloat[1] = new Float(maxSize);
                }
                debug("Hint: WIDTH " + destSizeFloat[0]);
                debug("Hint: HEIGHT " + destSizeFloat[1]);
                t.addTranscodingHint(SVGAbstractTranscoder.KEY_WIDTH, destSizeFloat[0]);
                t.addTranscodingHint(SVGAbstractTranscoder.KEY_HEIGHT, destSizeFloat[1]);
            } else {
                // Without a known size, only upper bounds are given and the transcoder picks the
                // exact size.
                t.addTranscodingHint(SVGAbstractTranscoder.KEY_MAX_WIDTH, (float) maxSize);
                t.addTranscodingHint(SVGAbstractTranscoder.KEY_MAX_HEIGHT, (float) maxSize);
            }
            TranscoderInput input = new TranscoderInput(document);
            debug("after input");

            ByteArrayOutputStream ostream = new ByteArrayOutputStream();
            TranscoderOutput output = new TranscoderOutput(ostream);
            debug("after output");

            t.transcode(input, output);
            debug("after transcoding");

            ostream.flush();
            ostream.close();

            debug("SVG2PNG_V2 conversion finished in " + (System.currentTimeMillis() - startTime) + "ms");
            byte[] convertedImage = ostream.toByteArray();

            //actual dest size
            ImageInfo info = Imaging.getImageInfo(convertedImage);
            double[] destSize = new double[]{info.getWidth(), info.getHeight()};

            if (srcSize == null) {
                srcSize = new double[]{info.getWidth(), info.getHeight()};
            }

            try {
                // Building the graphics tree binds geometry to the DOM so getBBox can return boxes
                // for text; dynamic mode is tried first, and static mode is used when that throws
                // ClassCastException.
                bootDom(document, true);
            } catch (ClassCastException e) {
                bootDom(document, false);
            }
            NodeList list = document.getElementsByTagName("text");
            // One factor, taken from the widths, maps source user units to output pixels on both
            // axes, which holds as long as the aspect ratio was kept.
            double factor = destSize[0] / srcSize[0];
            for (int i = 0; i < list.getLength(); i++) {
                SVGElement element = (SVGElement) list.item(i);
                SVGStylable stylable = (SVGStylable) element;
                // Only the element's own inline style is checked; hidden text gets no hotspot.
                String visibility = stylable.getStyle().getPropertyValue("visibility");
                if (visibility != null && visibility.equalsIgnoreCase("hidden")) {
                    continue;
                }

                String text = element.getTextContent();
                if (text.trim().equals("")) {
                    continue;
                }

                // Uses the first descendant whose trimmed text equals the whole element text, such
                // as a single tspan holding all of it; a plain text node match or no match falls
                // back to the element itself.
                Node possibleChildNodeWithText = getChildWithTextRec(element.getTextContent(), element);
                SVGRect bbox;
                SVGMatrix matrix;
                if (possibleChildNodeWithText == null || !(possibleChildNodeWithText instanceof Element)) {
                    bbox = SVGLocatableSupport.getBBox(element);
                    matrix = SVGLocatableSupport.getTransformToElement(element, document.getRootElement());
                } else {
                    bbox = SVGLocatableSupport.getBBox((Element) possibleChildNodeWithText);
                    matrix = SVGLocatableSupport.getTransformToElement((Element) possibleChildNodeWithText, document.getRootElement());
                    // A matching child without a box of its own falls back to the text element's
                    // box and transform.
                    if (bbox == null) {
                        bbox = SVGLocatableSupport.getBBox(element);
                        matrix = SVGLocatableSupport.getTransformToElement(element, document.getRootElement());
                    }

                }
                // Elements still without a bounding box get no hotspot.
                if (bbox != null) {
                    AffineTransform affineTransform = new AffineTransform(matrix.getA(), matrix.getB(), matrix.getC(), matrix.getD(), matrix.getE(), matrix.getF());

                    // Corners are shifted by the negated viewBox origin, mapped through the
                    // element-to-root transform, then scaled and padded.
                    Point2D.Double leftTop = new Point2D.Double(bbox.getX() + srcPos[0], bbox.getY() + srcPos[1]);
                    Point2D.Double rightBottom = new Point2D.Double((bbox.getX() + bbox.getWidth() + srcPos[0]), (bbox.getY() + bbox.getHeight() + srcPos[1]));
                    affineTransform.transform(leftTop, leftTop);
                    affineTransform.transform(rightBottom, rightBottom);

                    // Example: factor 2.5, origin 0 0, identity transform and a box at 10,20 sized
                    // 40 by 8 give x 22, y 47, width 106, height 26.
                    double resultX = factor * leftTop.getX() - HOTSPOT_BORDER;
                    double resultY = factor * leftTop.getY() - HOTSPOT_BORDER;
                    double resultWidth = factor * (rightBottom.getX() - leftTop.getX()) + 2 * HOTSPOT_BORDER;
                    double resultHeight = factor * (rightBottom.getY() - leftTop.getY()) + 2 * HOTSPOT_BORDER;


                    SVGText svgText = new SVGText(resultX, resultY, resultWidth, resultHeight, text);
                    texts.add(svgText);
                }

            }
            debug("SVG2PNG_V2 overall finished in " + (System.currentTimeMillis() - startTime) + "ms");
            return convertedImage;
        } catch (Exception e) {
            // Any failure, including a rethrown parse error, is logged and becomes a null result
            // that callers must check.
            if (logger != null) {
                logger.logErr("SVG2PNG_V2 conversion failed", e);
            } else {
                e.printStackTrace();
            }
            return null;
        } finally {
            try {
                // Runs whether conversion succeeded or not; a failure here is ignored.
                clearTileCache();
            } catch (Exception e) {
            }
        }
    }

    /**
     * Builds a Batik graphics tree with a fresh user agent and loader; the returned tree is
     * discarded, and the call is made so that later bounding-box queries on the elements can be
     * answered.
     */
    private void bootDom(SVGDocument document, boolean dynamic) {
        UserAgent userAgent = new UserAgentAdapter();
        DocumentLoader loader = new DocumentLoader(userAgent);
        BridgeContext ctx = new BridgeContext(userAgent, loader);
        if (dynamic) {
            ctx.setDynamicState(BridgeContext.DYNAMIC);
        } else {
            ctx.setDynamicState(BridgeContext.STATIC);
        }
        GVTBuilder builder = new GVTBuilder();
        builder.build(ctx, document);
    }

    /*
    Werte in Exponentialschreibweise in stroke-dasharray-Angaben der style-Elemente werden als Dezimalzahlen geschrieben
     */
    private void fixAiDashArrayStyles(SVGDocument document) {
        try {
            // Rewrites each style element's text in place; any error ends the whole pass silently,
            // and styles already handled stay rewritten.
            NodeList stylesList = document.getElementsByTagName("style");
            for (int i = 0; i < stylesList.getLength(); i++) {
                Node styleNode = stylesList.item(i);
                String oldCss = styleNode.getTextContent();
                StringBuilder newCss = new StringBuilder();
                // Consumes oldCss from the front: text up to and including each stroke-dasharray:
                // is copied, its value list up to the next semicolon is rebuilt, and the rest
                // after the last match is appended as is.
                while (oldCss.length() > 0) {
                    if (!StrUtils.stringContains(oldCss, "stroke-dasharray:")) {
                        newCss.append(oldCss);
                        //finished
                        break;
                    }
                    //es kommt noch was
                    String beforeValues = StrUtils.stringUpToAndIncludingCharacter(oldCss, "stroke-dasharray:");
                    newCss.append(beforeValues);
                    //jetzt muss raus aus den vorhergehenden parametern
                    oldCss = StrUtils.stringAfterCharacter(oldCss, "stroke-dasharray:");
                    // Without a following semicolon, the value text is left untouched and copied
                    // in the next round.
                    if (StrUtils.stringContains(oldCss, ";")) {
                        String dasharrayValues = StrUtils.stringUpToCharacter(oldCss, ";");
                        // Only commas separate values here, so a space-separated list stays one
                        // token; if it contains an e, it fails to parse and is kept unchanged.
                        String[] values = dasharrayValues.split(",");
                        for (int j = 0; j < values.length; j++) {
                            String value = values[j].trim();
                            // Empty entries are dropped.
                            if (value.length() > 0) {
                                if (j > 0) {
                                    newCss.append(",");
                                }
                                if (StrUtils.stringContains(value, "e", true)) {
                                    try {
                                        // A parsed value is written in Double's decimal form, e.g.
                                        // 2.5e1 becomes 25.0.
                                        newCss.append(Double.valueOf(value));
                                    } catch (NumberFormatException e) {
                                        //Schlüsselwörter wie none bleiben unverändert
                                        newCss.append(value);
                                    }
                                } else {
                                    newCss.append(value);
                                }
                            }
                        }
                        //und weiter im text
                        oldCss = StrUtils.stringAfterAndIncludingCharacter(oldCss, ";");
                    }
                }
                styleNode.setTextContent(newCss.toString());
            }
        } catch (Throwable e) {
        }
    }

    /**
     * Depth-first search that compares each child before descending into it, returning the first
     * match in document order, or null when nothing matches.
     */
    private Node getChildWithTextRec(String text, Node node) {
        NodeList childNodes = node.getChildNodes();
        for (int i = 0; i < childNodes.getLength(); i++) {
            Node childNode = childNodes.item(i);
            if (childNode.getTextContent().trim().equals(text.trim())) {
                return childNode;
            } else {
                Node childNodeData = getChildWithTextRec(text, childNode);
                if (childNodeData != null) {
                    return childNodeData;
                }
            }
        }
        return null;
    }

    public List<SVGText> getTexts() {
        // Returns a copy so callers cannot change the list that convert fills.
        return new ArrayList<>(texts);
    }

    //Die Attribute x, y, width, height und viewBox des SVG-Tags werden ohne Einheiten neu gesetzt, fehlende x bzw. y auf 0
    private void fix(Element svgtag) {
        // Missing x and y become 0, and given values lose their units, e.g. 10px becomes 10.0.
        String x = svgtag.getAttribute("x");
        if (x == null || x.equals("")) {
            svgtag.setAttribute("x", "0");
        } else {
            svgtag.setAttribute("x", parseDoubleWithoutUnits(x) + "");
        }
        String y = svgtag.getAttribute("y");
        if (y == null || y.equals("")) {
            svgtag.setAttribute("y", "0");
        } else {
            svgtag.setAttribute("y", parseDoubleWithoutUnits(y) + "");
        }
        String width = svgtag.getAttribute("width");
        if (width != null && !width.equals("")) {
            // Parsing 100% would throw, because only letters are stripped from the value.
            if (width.trim().equals("100%")) {
                //width wird entfernt, da es auf 100% gesetzt wird
                svgtag.removeAttribute("width");
            } else {
                svgtag.setAttribute("width", parseDoubleWithoutUnits(width) + "");
            }
        }
        String height = svgtag.getAttribute("height");
        if (height != null && !height.equals("")) {
            if (height.trim().equals("100%")) {
                //height wird entfernt, da es auf 100% gesetzt wird
                svgtag.removeAttribute("height");
            } else {
                svgtag.setAttribute("height", parseDoubleWithoutUnits(height) + "");
            }
        }
        String vBox = svgtag.getAttribute("viewBox");
        if (vBox == null || vBox.equals("")) {
            // A viewBox is derived only when both width and height survive, e.g. 300px and 150px
            // give 0 0 300.0 150.0; a removed 100% value leaves no viewBox.
            if (svgtag.hasAttribute("width") && svgtag.hasAttribute("height")) {
                svgtag.setAttribute("viewBox", "0 0 " + (parseDoubleWithoutUnits(width)) + " " + (parseDoubleWithoutUnits(height)));
            }
        } else {
            // Splits on spaces and commas, then writes the four numbers back separated by single
            // spaces, which getSize and getPos depend on; lists of any other length are left as
            // they are.
            String[] vBoxArray = vBox.trim().split("[\\s,]+");
            if (vBoxArray.length == 4) {
                String newViewBox = parseDoubleWithoutUnits(vBoxArray[0]) + " " + parseDoubleWithoutUnits(vBoxArray[1]) + " " + parseDoubleWithoutUnits(vBoxArray[2]) + " " + parseDoubleWithoutUnits(vBoxArray[3]);
                svgtag.setAttribute("viewBox", newViewBox);
            }
        }
        // Overwrites any preserveAspectRatio value given in the file.
        svgtag.setAttribute("preserveAspectRatio", "");
    }

    /*
    Ermittelt die Größe der svg file aus viewBox bzw. width und height, sonst mittels der bounding box
     */
    private double[] getSize(Element documentElement) {
        double[] result = new double[2];
        String vBox = documentElement.getAttribute("viewBox");
        debug("vBox: " + vBox);
        if (vBox == null || vBox.equals("")) {
            String docWidth = documentElement.getAttribute("width");
            String docHeight = documentElement.getAttribute("height");
            // getAttribute reports an absent attribute as an empty string, so the length check
            // below detects a missing width or height.
            if (docWidth.toLowerCase().endsWith("px")) {
                docWidth = docWidth.substring(0, docWidth.length() - 2);
            }
            if (docHeight.toLowerCase().endsWith("px")) {
                docHeight = docHeight.substring(0, docHeight.length() - 2);
            }
            if (docWidth.length() > 0 && docHeight.length() > 0) {
                result[0] = parseDoubleWithoutUnits(docWidth);
                result[1] = parseDoubleWithoutUnits(docHeight);
                return result;
            }
        } else {
            // Expects the single-space form written by fix; only the width and height entries are
            // used.
            String[] vBoxArray = vBox.split(" ");
            if (vBoxArray.length == 4) {
                double width = parseDoubleWithoutUnits(vBoxArray[2]);
                double height = parseDoubleWithoutUnits(vBoxArray[3]);
                result[0] = width;
                result[1] = height;
                return result;
            }
        }
        //wenn die Größe nicht ermittel werden konnte, wird die bounding box verwendet
        SVGRect bbox = SVGLocatableSupport.getBBox(documentElement);
        if (bbox == null) {
            //vor dem Aufbau des DOM gibt es keine bounding box, dann wird die Größe nach der Konvertierung bestimmt
            return null;
        }
        result[0] = parseDoubleWithoutUnits(bbox.getWidth() + "");
        result[1] = parseDoubleWithoutUnits(bbox.getHeight() + "");
        return result;
    }

    /*
    Ermittelt die Verschiebung der svg file aus der viewBox; ohne viewBox wird nicht verschoben
     */
    private double[] getPos(Element documentElement) {
        // Example: viewBox 10 20 400 200 gives -10, -20, which convert adds to the text box
        // corners.
        double[] result = {0, 0};
        String vBox = documentElement.getAttribute("viewBox");
        debug("vBox: " + vBox);
        if (vBox != null && !vBox.equals("")) {
            String[] vBoxArray = vBox.split(" ");
            if (vBoxArray.length == 4) {
                double x = parseDoubleWithoutUnits(vBoxArray[0]);
                double y = parseDoubleWithoutUnits(vBoxArray[1]);
                result[0] = -x;
                result[1] = -y;
            }
        }
        return result;
    }

    //Die Größen und Werte der svg file können mit Einheiten angegeben werden, welche man dann wegkürzen muss um damit rechnen zu können
    private double parseDoubleWithoutUnits(String string) {
        // Removes every ASCII letter and then parses, e.g. 12.5px gives 12.5; a leftover symbol
        // such as % makes Double.parseDouble throw NumberFormatException.
        string = string.replaceAll("[a-zA-Z]", "");
        return Double.parseDouble(string);
    }

    /**
     * Does nothing when no logger was given.
     */
    public void debug(String message) {
        if (logger != null) {
            logger.logDebug(message);
        }
    }

}
