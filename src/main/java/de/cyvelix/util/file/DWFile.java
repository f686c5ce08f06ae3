package de.cyvelix.util.file;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.function.BooleanSupplier;

/**
 * A file with the helpers the tools use. Backslashes in a path are taken as separators, so a
 * Windows path such as "D:\\data\\x.svg" names "D:/data/x.svg", relative to the working folder
 * on other systems. The "WithRepeat" methods try again a few times, for files that another
 * process holds for a moment.
 */
public class DWFile extends File {

    private static final int REPEAT = 5;
    private static final long REPEAT_WAIT_MILLIS = 100;

    private DWFile(String path) {
        super(path);
    }

    public static DWFile get(String path) {
        return new DWFile(path.replace('\\', '/'));
    }

    public static DWFile get(File parent, String name) {
        return get(new File(parent, name).getPath());
    }

    public static DWFile get(File file) {
        return get(file.getPath());
    }

    public byte[] readByteArray() {
        try {
            return Files.readAllBytes(toPath());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public void saveByteArray(byte[] data) throws IOException {
        Files.write(toPath(), data);
    }

    /**
     * Writes the bytes as they are, like saveByteArray.
     */
    public void writeTextFile(byte[] data) throws IOException {
        saveByteArray(data);
    }

    public OutputStream getOutputStream() throws IOException {
        return new FileOutputStream(this);
    }

    public void touch() throws IOException {
        if (!createNewFile()) {
            setLastModified(System.currentTimeMillis());
        }
    }

    /**
     * Moves this file into the folder, keeping its name; an existing file there is replaced.
     */
    public void move(DWFile folder) {
        try {
            Files.move(toPath(), new File(folder, getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public boolean deleteRecursivelyWithRepeat() {
        return repeat(() -> deleteRecursively(this));
    }

    private static boolean deleteRecursively(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteRecursively(child);
            }
        }
        return file.delete() || !file.exists();
    }

    public boolean mkDirWithRepeat() {
        return repeat(() -> mkdir() || isDirectory());
    }

    public boolean mkDirsWithRepeat() {
        return repeat(() -> mkdirs() || isDirectory());
    }

    private static boolean repeat(BooleanSupplier action) {
        for (int i = 0; i < REPEAT; i++) {
            if (action.getAsBoolean()) {
                return true;
            }
            try {
                Thread.sleep(REPEAT_WAIT_MILLIS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return false;
            }
        }
        return false;
    }
}
