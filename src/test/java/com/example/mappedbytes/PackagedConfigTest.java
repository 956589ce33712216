package com.example.mappedbytes;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.pm.ApplicationInfo;

import com.example.appgame.AppHarness;
import com.melrolor.sdk.api.network.SdkPrefsStore;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** The game's packaged config read from the id-keyed block of the app's package file; and broken blocks. */
@RunWith(RobolectricTestRunner.class)
public class PackagedConfigTest {
    @Test
    public void theSdkTakesGameChannelAndKeyFromThePackagedConfig() throws Exception {
        byte[] config = new JSONObject().put("game_id_value", "2002").put("channel_id_value", "77")
                .put("sign_key_value", "packaged-key").toString().getBytes(StandardCharsets.UTF_8);
        Context context = AppHarness.context();
        ApplicationInfo info = context.getApplicationInfo();
        String sourceDir = info.sourceDir;
        info.sourceDir = write(new File(context.getCacheDir(), "base.apk"), block(7, new byte[]{1, 2}, PackagedConfigReader.CONFIG_ENTRY_ID, config)).getPath();
        try {
            AppHarness.launch();
        } finally {
            info.sourceDir = sourceDir;
        }
        assertEquals("2002", SdkPrefsStore.getInstance().getString(context, "game_id"));
        assertEquals("77", SdkPrefsStore.getInstance().getString(context, "channel_id"));
        assertEquals("packaged-key", SdkPrefsStore.getInstance().getString(context, "gzyx_sign"));
        assertTrue(AppHarness.waitUntil(() -> {
            JSONObject init = AppHarness.BACKEND.lastRequest("app/appinit/dynamicinitdata");
            return init != null && "2002".equals(init.optString("game_id")) && "77".equals(init.optString("channel_id"));
        }));
    }

    @Test
    public void blocksAreSplitByIdAndBrokenOnesAreRefused() throws Exception {
        File dir = AppHarness.context().getCacheDir();
        byte[] good = block(1, "one".getBytes(StandardCharsets.UTF_8), 9, new byte[0], 3, "three".getBytes(StandardCharsets.UTF_8));
        File file = write(new File(dir, "good.apk"), good);
        assertArrayEquals("three".getBytes(StandardCharsets.UTF_8), MappedFileBytes.getEntryBytes(file, 3));
        assertArrayEquals("one".getBytes(StandardCharsets.UTF_8), MappedFileBytes.getEntryBytes(file, 1));
        assertArrayEquals(new byte[0], MappedFileBytes.getEntryBytes(file, 9));
        assertNull(MappedFileBytes.getEntryBytes(file, 2));

        byte[] sizes = good.clone();
        ByteBuffer.wrap(sizes).order(ByteOrder.LITTLE_ENDIAN).putLong(0, good.length);
        byte[] magic = good.clone();
        magic[magic.length - 1] = '3';
        byte[] entry = good.clone();
        ByteBuffer.wrap(entry).order(ByteOrder.LITTLE_ENDIAN).putLong(8, good.length);
        assertThrows(BlockNotFoundException.class, () -> find(write(new File(dir, "sizes.apk"), sizes)));
        assertThrows(BlockNotFoundException.class, () -> find(write(new File(dir, "magic.apk"), magic)));
        File badEntry = write(new File(dir, "entry.apk"), entry);
        assertThrows(IOException.class, () -> PayloadBlocks.readIdValues(find(badEntry)));
        assertNull(MappedFileBytes.getEntryBytes(badEntry, 1));
        assertNull(MappedFileBytes.getEntryBytes(new File(dir, "sizes.apk"), 1));
    }

    private static ByteBuffer find(File file) throws Exception {
        try (RandomAccessFile raf = new RandomAccessFile(file, "r"); FileChannel channel = raf.getChannel()) {
            return PayloadBlocks.findBlock(channel).getFirst();
        }
    }

    /** The block holding the entries given as id, value pairs, in the layout PayloadBlocks reads. */
    private static byte[] block(Object... idValues) {
        int entriesSize = 0;
        for (int i = 1; i < idValues.length; i += 2) {
            entriesSize += 12 + ((byte[]) idValues[i]).length;
        }
        ByteBuffer b = ByteBuffer.allocate(entriesSize + 32).order(ByteOrder.LITTLE_ENDIAN).putLong(entriesSize + 24);
        for (int i = 0; i < idValues.length; i += 2) {
            byte[] value = (byte[]) idValues[i + 1];
            b.putLong(4 + value.length).putInt((Integer) idValues[i]).put(value);
        }
        return b.putLong(entriesSize + 24).put("APK Sig Block 42".getBytes(StandardCharsets.US_ASCII)).array();
    }

    /** A ZIP-like file: local data, the block, an empty central directory and the end record pointing at it. */
    private static File write(File file, byte[] block) throws IOException {
        byte[] local = "PK\u0003\u0004local data of the package".getBytes(StandardCharsets.ISO_8859_1);
        ByteBuffer eocd = ByteBuffer.allocate(22).order(ByteOrder.LITTLE_ENDIAN)
                .putInt(0x06054b50).putLong(0).putInt(0).putInt(local.length + block.length).putShort((short) 0);
        Files.write(file.toPath(), ByteBuffer.allocate(local.length + block.length + 22).put(local).put(block).put(eocd.array()).array());
        return file;
    }
}
