package com.example.mappedbytes;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.Arrays;
import java.util.Map;

/**
 * Static helpers for reading id-keyed byte entries out of a block located in a file; the file is
 * opened read-only.
 */
public final class MappedFileBytes {
    private static final String READ_MODE = "r";

    /**
     * Returns the bytes stored under the given id in the file's block,
     * or null if the file can't be read or holds no such id.
     */
    public static byte[] getEntryBytes(File apkFile, int entryId) {
        Map<Integer, ByteBuffer> entryMap = readEntryMap(apkFile);
        if (entryMap == null) {
            return null;
        }
        ByteBuffer result = entryMap.get(entryId);
        return result == null ? null : toByteArray(result);
    }

    /**
     * Copies only the bytes between position and limit, honouring the array offset, so the caller
     * gets a standalone array. Requires a heap buffer with an accessible backing array.
     */
    private static byte[] toByteArray(ByteBuffer byteBuffer) {
        byte[] bytes = byteBuffer.array();
        int start = byteBuffer.arrayOffset() + byteBuffer.position();
        int end = byteBuffer.arrayOffset() + byteBuffer.limit();
        return Arrays.copyOfRange(bytes, start, end);
    }

    /**
     * Reads the id-to-buffer map from the file's block; null when the file
     * can't be read or the block is not found.
     */
    private static Map<Integer, ByteBuffer> readEntryMap(File apkFile) {
        RandomAccessFile raf = null;
        FileChannel chan = null;
        try {
            raf = new RandomAccessFile(apkFile, READ_MODE);
            chan = raf.getChannel();
            // Only the first element of the found block is passed on to be parsed into the id map.
            return PayloadBlocks.readIdValues(PayloadBlocks.findBlock(chan).getFirst());
        } catch (BlockNotFoundException ex) {
            return null;
        } catch (IOException ex) {
            return null;
        } finally {
            if (chan != null) {
                try {
                    chan.close();
                } catch (IOException e) {
                }
            }
            if (raf != null) {
                try {
                    raf.close();
                } catch (IOException e) {
                }
            }
        }
    }
}
