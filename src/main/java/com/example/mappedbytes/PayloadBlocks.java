package com.example.mappedbytes;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.FileChannel;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Finds the id-keyed block of a ZIP (APK) file and splits it into its entries. The block has the
 * layout of the APK Signing Block and sits right before the ZIP central directory:
 * uint64 size (of what follows this field), then the entries, each a uint64 length followed by an
 * int32 id and (length - 4) value bytes, then the same uint64 size again and the 16-byte magic
 * "APK Sig Block 42". All numbers are little-endian.
 */
final class PayloadBlocks {
    /**
     * The 16 magic bytes from the class comment read as two little-endian longs: first the low
     * eight bytes, then the high eight.
     */
    private static final long MAGIC_LO = 0x20676953204b5041L;
    private static final long MAGIC_HI = 0x3234206b636f6c42L;
    /**
     * The trailing uint64 size plus the 16-byte magic.
     */
    private static final int FOOTER_SIZE = 8 + 16;
    /**
     * Fixed part of the end-of-central-directory record; a comment of up to MAX_COMMENT_SIZE bytes
     * may follow it.
     */
    private static final int EOCD_MIN_SIZE = 22;
    private static final int EOCD_SIGNATURE = 0x06054b50;
    private static final int MAX_COMMENT_SIZE = 0xffff;

    private PayloadBlocks() {
    }

    /** A pair of values; here the block's bytes and its offset in the file. */
    static final class Pair<A, B> {
        private final A first;
        private final B second;

        Pair(A first, B second) {
            this.first = first;
            this.second = second;
        }

        A getFirst() {
            return first;
        }
    }

    /**
     * Reads the whole block (both size fields and the magic included) into a little-endian heap
     * buffer, paired with the block's offset in the file.
     */
    static Pair<ByteBuffer, Long> findBlock(FileChannel channel) throws IOException, BlockNotFoundException {
        long centralDirOffset = findCentralDirectoryOffset(channel);
        // The block needs the 24-byte footer plus the leading 8-byte size, so at least 32 bytes
        // must precede the central directory.
        if (centralDirOffset < FOOTER_SIZE + 8) {
            throw new BlockNotFoundException("No room for a block before the central directory");
        }
        ByteBuffer footer = read(channel, centralDirOffset - FOOTER_SIZE, FOOTER_SIZE);
        long footerSize = footer.getLong(0);
        if (footer.getLong(8) != MAGIC_LO || footer.getLong(16) != MAGIC_HI) {
            throw new BlockNotFoundException("No block magic before the central directory");
        }
        // The size counts the entries and the footer but not itself, so it is at least 24; the
        // upper bound keeps size + 8 within an int.
        if (footerSize < FOOTER_SIZE || footerSize > Integer.MAX_VALUE - 8) {
            throw new BlockNotFoundException("Block size out of range: " + footerSize);
        }
        // Example: a size of 4096 gives a 4104-byte block that starts 4104 bytes before the
        // central directory.
        int totalSize = (int) (footerSize + 8);
        long blockOffset = centralDirOffset - totalSize;
        if (blockOffset < 0) {
            throw new BlockNotFoundException("Block offset out of range: " + blockOffset);
        }
        ByteBuffer block = read(channel, blockOffset, totalSize);
        // The leading size field must match the trailing one, or the bytes found are not one
        // block.
        if (block.getLong(0) != footerSize) {
            throw new BlockNotFoundException("Block sizes in header and footer differ");
        }
        return new Pair<>(block, blockOffset);
    }

    /** Splits a block from {@link #findBlock} into id to value; each value is a slice of the heap buffer. */
    static Map<Integer, ByteBuffer> readIdValues(ByteBuffer block) throws IOException {
        // duplicate leaves the caller's buffer position alone; duplicate and slice reset the byte
        // order to big-endian, so little-endian is set again.
        ByteBuffer entries = block.duplicate().order(ByteOrder.LITTLE_ENDIAN);
        entries.position(8);
        // Skips the leading size and stops before the trailing size and magic.
        entries.limit(block.capacity() - FOOTER_SIZE);
        entries = entries.slice().order(ByteOrder.LITTLE_ENDIAN);
        Map<Integer, ByteBuffer> values = new LinkedHashMap<>();
        while (entries.hasRemaining()) {
            if (entries.remaining() < 8) {
                throw new IOException("Truncated entry length");
            }
            long length = entries.getLong();
            // length covers the id and the value, so it is at least 4 and must fit in what is
            // left; length 10 means a 4-byte id and 6 value bytes.
            if (length < 4 || length > entries.remaining()) {
                throw new IOException("Entry length out of range: " + length);
            }
            int id = entries.getInt();
            int valueSize = (int) (length - 4);
            // The value shares its bytes with the block; writes through either show in the other.
            ByteBuffer value = entries.slice();
            value.limit(valueSize);
            // A repeated id keeps the later value, in the position of the first.
            values.put(id, value);
            entries.position(entries.position() + valueSize);
        }
        return values;
    }

    /** Offset of the central directory, from the ZIP end-of-central-directory record. */
    private static long findCentralDirectoryOffset(FileChannel channel) throws IOException, BlockNotFoundException {
        long fileSize = channel.size();
        if (fileSize < EOCD_MIN_SIZE) {
            throw new BlockNotFoundException("Not a ZIP file");
        }
        // The record lies within the last 22 + 65535 bytes, since its comment is at most 65535
        // bytes; smaller files are read whole.
        int tailSize = (int) Math.min(fileSize, EOCD_MIN_SIZE + MAX_COMMENT_SIZE);
        long tailOffset = fileSize - tailSize;
        ByteBuffer tail = read(channel, tailOffset, tailSize);
        // Scans backward from the last place a record fits; a signature counts only if its comment
        // length ends exactly at end of file.
        for (int pos = tailSize - EOCD_MIN_SIZE; pos >= 0; pos--) {
            if (tail.getInt(pos) == EOCD_SIGNATURE) {
                int commentSize = tail.getShort(pos + 20) & 0xffff;
                if (pos + EOCD_MIN_SIZE + commentSize == tailSize) {
                    // The offset is an unsigned 32-bit field.
                    long centralDirOffset = tail.getInt(pos + 16) & 0xffffffffL;
                    // The central directory must start no later than the record itself.
                    if (centralDirOffset > tailOffset + pos) {
                        throw new BlockNotFoundException("Central directory offset out of range");
                    }
                    return centralDirOffset;
                }
            }
        }
        throw new BlockNotFoundException("No ZIP end of central directory record");
    }

    private static ByteBuffer read(FileChannel channel, long offset, int size) throws IOException {
        ByteBuffer buffer = ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN);
        // A read may return fewer bytes than asked, so it loops; absolute offsets leave the
        // channel's own position unchanged.
        while (buffer.hasRemaining()) {
            if (channel.read(buffer, offset + buffer.position()) < 0) {
                throw new IOException("Unexpected end of file");
            }
        }
        // Position 0 and limit size, ready for absolute getters and slicing.
        buffer.flip();
        return buffer;
    }
}
