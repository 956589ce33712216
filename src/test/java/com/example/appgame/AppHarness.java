package com.example.appgame;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.melrolor.sdk.api.network.SdkPrefsStore;
import com.melrolor.sdk.standin.BackendStandIn;
import com.melrolor.sdk.ui.GZYXActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Runs the app under Robolectric as Android would join it: the backend stand-in as the JVM's proxy, the SDK's
 * own test mode, MainActivity launched with its delayed login, and each SDK screen started from the intent the
 * app asked for, its result handed back when it finishes.
 */
public final class AppHarness {
    /** One backend stand-in for the whole JVM; its state carries over between tests, so each test uses new names. */
    public static final BackendStandIn BACKEND = startBackend();

    private AppHarness() {
    }

    private static BackendStandIn startBackend() {
        BackendStandIn backend = new BackendStandIn();
        try {
            backend.start();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        backend.useAsProxy();
        return backend;
    }

    public static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    /** The SDK's own test switches, as the debug page sets them: save-log on and the test hosts. */
    public static void testMode() {
        SdkPrefsStore.getInstance().saveIsSaveLog(context(), "1");
        SdkPrefsStore.getInstance().saveTestHttp(context(), true);
    }

    /** Launches MainActivity (the manifest's Application is already up) and lets its delayed login run. */
    public static MainActivity launch() {
        testMode();
        setStatic(MainActivity.class, "mActivity", null);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle(600);
        return main;
    }

    public static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Runs the main looper, and lets background work (network) land, until the condition holds or 10 s pass. */
    public static boolean waitUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10_000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return true;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return false;
            }
        }
        return condition.getAsBoolean();
    }

    /** Starts the SDK screen that the activity asked for with startActivityForResult, as Android would. */
    public static GZYXActivity nextSdkScreen(Activity from) {
        ShadowActivity shadow = shadowOf(from);
        if (!waitUntil(() -> shadow.peekNextStartedActivityForResult() != null)) {
            throw new AssertionError("no SDK screen was started");
        }
        Intent intent = shadow.getNextStartedActivityForResult().intent;
        GZYXActivity sdk = Robolectric.buildActivity(GZYXActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return sdk;
    }

    /** Hands a finished SDK screen's result back to the activity that started it. */
    public static void returnResult(Activity from, Activity sdk) {
        waitUntil(sdk::isFinishing);
        ShadowActivity result = shadowOf(sdk);
        shadowOf(from).receiveResult(sdk.getIntent(), result.getResultCode(), result.getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The texts of the visible text views of the activity's window, in layout order. */
    public static List<String> texts(Activity activity) {
        List<String> out = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), out);
        return out;
    }

    public static List<String> texts(View root) {
        List<String> out = new ArrayList<>();
        collect(root, out);
        return out;
    }

    private static void collect(View view, List<String> out) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), out);
            }
        }
    }

    /** The visible view of the activity showing exactly this text (a button or a link). */
    public static View viewWithText(Activity activity, String text) {
        View found = find(activity.getWindow().getDecorView(), text);
        if (found == null) {
            throw new AssertionError("no view shows \"" + text + "\" in " + texts(activity));
        }
        return found;
    }

    private static View find(View view, String text) {
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View hit = find(group.getChildAt(i), text);
                if (hit != null) {
                    return hit;
                }
            }
        }
        return null;
    }

    public static void click(Activity activity, String text) {
        viewWithText(activity, text).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The view of the activity with this resource id name (ids are looked up by name, as the SDK does). */
    @SuppressWarnings("unchecked")
    public static <T extends View> T view(Activity activity, String idName) {
        int id = activity.getResources().getIdentifier(idName, "id", activity.getPackageName());
        View view = activity.getWindow().getDecorView().findViewById(id);
        if (view == null) {
            throw new AssertionError("no view " + idName + " in " + texts(activity));
        }
        return (T) view;
    }

    public static void type(Activity activity, String idName, String text) {
        EditText edit = view(activity, idName);
        edit.setText(text);
    }

    /** The text of the latest toast, plain or the SDK's own toast view. */
    public static String latestToast() {
        Toast toast = ShadowToast.getLatestToast();
        if (toast == null) {
            return null;
        }
        if (toast.getView() != null) {
            return String.join(" ", texts(toast.getView()));
        }
        return ShadowToast.getTextOfLatestToast();
    }

    /** The texts of the latest dialog shown, or an empty list. */
    public static List<String> latestDialogTexts() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog == null || dialog.getWindow() == null ? new ArrayList<>() : texts(dialog.getWindow().getDecorView());
    }

    public static void setStatic(Class<?> type, String field, Object value) {
        try {
            Field f = type.getDeclaredField(field);
            f.setAccessible(true);
            f.set(null, value);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
