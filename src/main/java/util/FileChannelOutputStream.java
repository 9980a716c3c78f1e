/*
 * Collects written bytes in one 4 MiB heap buffer and hands them to the channel only when it
 * fills, on flush or on close, so the last partial buffer reaches the channel only through flush
 * or close.
 */
package util;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;

/**
 * OutputStream writing to a FileChannel through a large in-memory buffer, the twin of
 * FileChannelInputStream. close flushes the buffer and closes the channel.
 */
public class FileChannelOutputStream extends OutputStream {

    private ByteBuffer b;
    private FileChannel chann;

    public FileChannelOutputStream(FileChannel chann) {
        this.chann = chann;
        b = ByteBuffer.allocate(1024 * 1024 * 4);
    }

    @Override
    public void write(int value) throws IOException {
        if(!b.hasRemaining()) {
            flush();
        }
        b.put((byte)value);
    }

    @Override
    public void write(byte[] bytes, int off, int len) throws IOException {
        // Copies in chunks no larger than the free space, flushing whenever the buffer is full; 10
        // bytes with 4 free put 4, flush, then put the other 6.
        while(len > 0) {
            if(!b.hasRemaining()) {
                flush();
            }
            int count = Math.min(len, b.remaining());
            b.put(bytes, off, count);
            off += count;
            len -= count;
        }
    }

    @Override
    public void flush() throws IOException {
        // flip turns the filled part into the readable range; the loop repeats because a channel
        // write may take fewer bytes than remain, and clear readies the buffer for the next bytes.
        b.flip();
        while(b.hasRemaining()) {
            chann.write(b);
        }
        b.clear();
    }

    @Override
    public void close() throws IOException {
        flush();
        chann.close();
    }
}
