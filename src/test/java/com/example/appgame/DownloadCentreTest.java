/*
 * Walks the download centre end to end. A registration that BACKEND refuses raises a dialog, and
 * the dialog's left button opens the game list. The test then starts one row, pauses it, resumes
 * it, and compares the finished file byte for byte with a fresh GET of its URL. DownloadService is
 * driven by hand: each tap makes the page start an intent, startedDownload() takes it from
 * Robolectric's queue of started services, and startCommand runs it with start ids 1, 2 and 3.
 */
package com.example.appgame;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.melrolor.sdk.api.network.download.DownloadEntity;
import com.melrolor.sdk.api.network.download.DownloadService;
import com.melrolor.sdk.api.network.download.HttpRequester;
import com.melrolor.sdk.api.ui.adapter.DownloadModel;
import com.melrolor.sdk.api.util.FileLogUtils;
import com.melrolor.sdk.api.util.ResourceUtils;
import com.melrolor.sdk.ui.GZYXActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

/**
 * The download centre from the dialog of a refused registration; a download paused part-way resumes from its records.
 * The range writers are held at their first record (FileLogUtils' lock) so the pause lands part-way.
 */
@RunWith(RobolectricTestRunner.class)
public class DownloadCentreTest {
    /**
     * Title of the row under test; row() finds the row by this text, so the order of the list does
     * not matter.
     */
    private static final String GAME = "样例游戏A";

    @Test
    public void listsGamesAndDownloadsWithPauseAndResume() throws Exception {
        GZYXActivity sdk = AppHarness.nextSdkScreen(AppHarness.launch());
        // A base-36 nanoTime suffix makes the account name differ from one run to the next.
        AppHarness.type(sdk, "gz_reg_et_account", "d" + Long.toString(System.nanoTime(), 36));
        AppHarness.type(sdk, "gz_reg_et_pwd", "secret1");
        AppHarness.BACKEND.setRegistrationClosed(true);
        // The finally turns registration back on even if the dialog never shows, because BACKEND
        // is a static shared with later tests.
        try {
            AppHarness.view(sdk, "gz_reg_btn_reg").performClick();
            assertTrue(AppHarness.waitUntil(() -> AppHarness.latestDialogTexts().contains("本游戏已停止新用户注册")));
        } finally {
            AppHarness.BACKEND.setRegistrationClosed(false);
        }
        assertEquals(Arrays.asList("温馨提示", "本游戏已停止新用户注册", "下载其他游戏"), AppHarness.latestDialogTexts());
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(ResourceUtils.getViewId(sdk, "gz_dialog_msg_btn_left")).performClick();
        AppHarness.idle(100);
        ListView list = AppHarness.view(sdk, "gz_download_lv");
        assertTrue(AppHarness.waitUntil(() -> row(list) != null));
        assertTrue(AppHarness.texts(list).contains("样例游戏B"));
        // The row's texts in view order: title, title with version, size 0.20M (the 200 KB used
        // below), and the label of the action button.
        assertEquals(Arrays.asList(GAME, GAME + " 1.0.0 版", "0.20M", "下载"), AppHarness.texts(row(list)));
        String url = ((DownloadModel) list.getItemAtPosition(0)).getDownloadUrl();
        File file = FileLogUtils.getDownloadFile(url);

        ServiceController<DownloadService> service;
        // While this monitor is held, the first tap starts the download and the second tap pauses
        // it. Both happen before any range can finish.
        synchronized (FileLogUtils.class) {
            tap(list);
            service = Robolectric.buildService(DownloadService.class, startedDownload()).create().startCommand(0, 1);
            // The file exists before any progress is written, so the status is expected to read
            // exactly 0%.
            assertTrue(AppHarness.waitUntil(() -> file.length() > 0));
            assertEquals("0%", status(list));
            tap(list);
            service.withIntent(startedDownload()).startCommand(0, 2);
            AppHarness.idle(100);
            assertEquals("继续", status(list));
        }
        // Once the monitor is released, the paused writers get half a second to stop and save
        // their records before those are summed.
        Thread.sleep(500);
        long done = 0;
        for (DownloadEntity entity : FileLogUtils.getDownloadEntities(url)) {
            done += entity.getFinishedLength();
        }
        // Strictly between zero and 204800 bytes proves the pause landed part-way.
        assertTrue(done > 0 && done < 200 * 1024);
        // Integer percent that the resume should show. For example, 51200 bytes done gives
        // 51200*100/204800 = 25.
        int resumedAt = (int) (done * 100 / (200 * 1024));

        synchronized (FileLogUtils.class) {
            tap(list);
            service.withIntent(startedDownload()).startCommand(0, 3);
            // Waits until the label is a percentage again, which means the resume has reported
            // progress from the saved records.
            assertTrue(AppHarness.waitUntil(() -> status(list).endsWith("%")));
            assertEquals(resumedAt + "%", status(list));
            ProgressBar bar = row(list).findViewById(ResourceUtils.getViewId(sdk, "gz_item_download_pb"));
            assertEquals(View.VISIBLE, bar.getVisibility());
            assertEquals(resumedAt, bar.getProgress());
        }
        // The label turns to the install text once all ranges are written.
        assertTrue(AppHarness.waitUntil(() -> "安装".equals(status(list))));
        // A resume that skipped or repeated bytes would make the saved file differ from a direct
        // fetch of the same URL.
        assertArrayEquals(HttpRequester.OKHTTP.executeGet(url).body().bytes(), Files.readAllBytes(file.toPath()));
    }

    /**
     * Looks only at rows laid out as ListView children, and returns null while the row is not
     * attached yet.
     */
    private static View row(ListView list) {
        for (int i = 0; i < list.getChildCount(); i++) {
            if (AppHarness.texts(list.getChildAt(i)).contains(GAME)) {
                return list.getChildAt(i);
            }
        }
        return null;
    }

    private static String status(ListView list) {
        // Index 3 is the button label: a percentage while running, the resume text when paused, or
        // the install text when done.
        return AppHarness.texts(row(list)).get(3);
    }

    private static void tap(ListView list) {
        // Clicks the row's action button, which makes the page start DownloadService with a new
        // intent.
        row(list).findViewById(ResourceUtils.getViewId(list.getContext(), "gz_item_download_btn")).performClick();
    }

    /** The intent the page sent to DownloadService (the log service's start is passed over). */
    private static Intent startedDownload() {
        // Drains the queue of started services, skipping any intent whose SERVICE_TYPE is not 0.
        // It returns null if the queue runs out first.
        Intent next;
        do {
            next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        } while (next != null && next.getIntExtra("SERVICE_TYPE", -1) != 0);
        return next;
    }
}
