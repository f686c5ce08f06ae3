package de.cyvelix.util;

import de.cyvelix.util.j2ee.logger.Logger;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;

public class Utils {

    /**
     * Parses without namespace processing, so attributes such as xmlns or an empty xmlns:graph
     * are plain attributes that can be set or removed.
     */
    public static Document parseXMLDocument(InputStream in, Logger logger) throws IOException {
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setNamespaceAware(false);
            factory.setValidating(false);
            factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            return factory.newDocumentBuilder().parse(in);
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            if (logger != null) {
                logger.logErr("Could not parse XML document: " + e.getMessage(), e);
            }
            throw new IOException(e.getMessage(), e);
        }
    }

    /**
     * Writes the document as UTF-8 XML with the JDK's own serializer (not the old one that Batik
     * brings along), whatever parser the caller names.
     */
    public static void streamXMLDocument(String parser, Document document, OutputStream out) throws IOException {
        try {
            Transformer transformer = TransformerFactory.newDefaultInstance().newTransformer();
            transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
            transformer.transform(new DOMSource(document), new StreamResult(out));
            out.flush();
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            throw new IOException(e.getMessage(), e);
        }
    }

    /**
     * Runs the garbage collector several times, so that objects freed by finalizers and soft
     * references are gone as well.
     */
    public static void intensiveGC() {
        for (int i = 0; i < 5; i++) {
            System.gc();
            System.runFinalization();
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
        }
    }

    public static String getMemoryUsage() {
        Runtime runtime = Runtime.getRuntime();
        long used = runtime.totalMemory() - runtime.freeMemory();
        return (used / 1024 / 1024) + "MB used, " + (runtime.totalMemory() / 1024 / 1024) + "MB total, "
                + (runtime.maxMemory() / 1024 / 1024) + "MB max";
    }
}
