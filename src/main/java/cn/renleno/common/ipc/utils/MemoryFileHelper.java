/*
 * Gives a receiver read access to shared memory from a descriptor and a byte count. openMemoryFile
 * wraps the descriptor in a stream, readBytes copies ranges out by absolute offset, and close
 * releases the stream once reading is done.
 */
package cn.renleno.common.ipc.utils;

import android.os.ParcelFileDescriptor;

import java.io.FileInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;

/**
 * Reads the shared memory that another process wrote into an android.os.MemoryFile and handed over
 * as a dup of its descriptor. A MemoryFile cannot be rebuilt from a received descriptor, so this
 * reads the descriptor at explicit offsets (a dup shares the sender's file offset). The sender
 * keeps its MemoryFile open until the synchronous call returns, so read before returning.
 */
public class MemoryFileHelper {

    /**
     * The only mode: the receiver reads what the sender wrote.
     */
    public static final int OPEN_READONLY = 0;

    public static SharedMemoryReader openMemoryFile(ParcelFileDescriptor pfd, int length, int mode) {
        // length is the sender's size and bounds every read; the descriptor is only wrapped here,
        // and nothing is read yet.
        return new SharedMemoryReader(new FileInputStream(pfd.getFileDescriptor()), length);
    }

    public static class SharedMemoryReader {
        private final FileInputStream input;
        private final int length;

        SharedMemoryReader(FileInputStream input, int length) {
            this.input = input;
            this.length = length;
        }

        /**
         * Like MemoryFile.readBytes: copies count bytes from srcOffset of the shared memory into
         * buffer at destOffset, no further than its length, and returns how many were read.
         */
        public int readBytes(byte[] buffer, int srcOffset, int destOffset, int count) throws IOException {
            FileChannel channel = input.getChannel();
            // A srcOffset past length makes the count negative and wrap throw. With 16 bytes,
            // srcOffset 2 and count 100, this gives min(100, 14) = 14 bytes into buffer[4..18).
            ByteBuffer target = ByteBuffer.wrap(buffer, destOffset, Math.min(count, length - srcOffset));
            while (target.hasRemaining()) {
                // A positional read at the file offset that matches how far the buffer is filled
                // leaves the shared offset alone; -1 at end of file ends the loop early.
                if (channel.read(target, srcOffset + target.position() - destOffset) < 0) {
                    break;
                }
            }
            // Bytes actually filled, fewer than asked when the file ends first.
            return target.position() - destOffset;
        }

        public void close() throws IOException {
            input.close();
        }
    }
}
