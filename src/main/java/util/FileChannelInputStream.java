package util;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;

/**
 * InputStream reading from a FileChannel through a large in-memory buffer
 *
 */
public class FileChannelInputStream extends InputStream {

    private ByteBuffer b;
    private FileChannel chann;
    private byte[] buffer;
    private int pos;

    public FileChannelInputStream(FileChannel chann) throws IOException {
        this.chann = chann;
        // Reads the first 4 MiB chunk as soon as the stream is built.
        b = ByteBuffer.allocate(1024 * 1024 * 4);
        chann.read(b);
        b.flip();
        // Sized to the bytes actually read, so a file shorter than 4 MiB gives a shorter array.
        buffer = new byte[b.limit()];
        b.get(buffer, 0, b.limit());
        pos = 0;

    }

    @Override
    public int read() throws IOException {
        byte value;

        // Refills from the channel once the chunk is used up, and returns -1 when nothing is left.
        if(pos >= buffer.length) {
            if(available() <= 0){
                return -1;
            }
            b.clear();
            chann.read(b);
            b.flip();
            if(buffer.length != b.limit()) {
                buffer = new byte[b.limit()];
            }
            b.get(buffer);
            pos = 0;
        }
        value = buffer[pos];

        pos++;

        // Masking keeps 0xFF as 255, so it cannot be mistaken for the -1 end-of-stream value.
        return (value & 0xFF);
    }

    @Override
    public void close() throws IOException {
        b.clear();
        chann.close();
    }

    @Override
    public long skip(long count) throws IOException {

        // Skips by reading one byte at a time and stops early at end of data.
        for(long i = 0; i < count; i++){
            if(available() <= 0)
                return i;
            read();
        }

        return count;
    }

    @Override
    public int available() throws IOException {

        //if the whole file has been read into the buffer, return what is left in the buffer
        if((chann.size() - chann.position() <= 0) && pos < buffer.length) {
            return buffer.length-pos;
        }

        //otherwise return the number of bytes left in the file,
        //capped at the maximum int in case there is more data than that
        return (int)(chann.size()-chann.position() > Integer.MAX_VALUE ? Integer.MAX_VALUE : chann.size()-chann.position());
    }
}
