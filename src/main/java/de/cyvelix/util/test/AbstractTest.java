package de.cyvelix.util.test;

import de.cyvelix.util.file.DWFile;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;

import junit.framework.TestCase;

/**
 * Base class of the Test* classes. tmpDir() is target/tmp, which holds the test data
 * (test.svg) when a test runs.
 */
public abstract class AbstractTest extends TestCase {

    protected DWFile tmpDir() throws IOException {
        DWFile dir = DWFile.get("target/tmp");
        dir.mkDirsWithRepeat();
        DWFile svg = DWFile.get(dir, "test.svg");
        if (!svg.exists()) {
            try (InputStream in = AbstractTest.class.getResourceAsStream("/test.svg")) {
                Files.copy(in, svg.toPath());
            }
        }
        return dir;
    }
}
