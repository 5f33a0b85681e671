/*
 * Wraps a File as an InputStream that opens a FileInputStream only when the first read arrives and
 * sends every later read to it. Building one holds no file handle, and closing releases a handle
 * only if a read opened it.
 */
package org.belnetor.mimir.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * An InputStream over a File that opens the file only on the first read.
 */
public class LazyInputStream extends InputStream {

    private final File _file;
    private InputStream _stream;

    public LazyInputStream(File file) {
        _file = file;
        _stream = null;
    }

    /**
     * The first call opens the file and keeps it in _stream, so a missing file fails on the first
     * read, not in the constructor.
     */
    private InputStream stream() throws IOException {
        if (_stream == null) {
            _stream = new FileInputStream(_file);
        }
        return _stream;
    }

    @Override
    public int read() throws IOException {
        return stream().read();
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        return stream().read(b, off, len);
    }

    @Override
    public void close() throws IOException {
        if (_stream != null) {
            _stream.close();
        }
    }
}
