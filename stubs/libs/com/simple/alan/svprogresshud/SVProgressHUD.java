// Stand-in for SVProgressHUD (library): a small HUD dialog built in code, one per screen, closing itself after a time.
package com.simple.alan.svprogresshud;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.Map;
import java.util.WeakHashMap;

public class SVProgressHUD {
    private static final long DEFAULT_MILLIS = 2000;
    private static final Map<Context, Dialog> HUDS = new WeakHashMap<Context, Dialog>();

    public static void show(Context context) {
        open(context, null, null, 0);
    }

    public static void showInfoWithStatus(Context context, String status) {
        open(context, "i", status, DEFAULT_MILLIS);
    }

    public static void showInfoWithStatus(Context context, String status, long millis) {
        open(context, "i", status, millis);
    }

    public static void showErrorWithStatus(Context context, String status) {
        open(context, "\u2715", status, DEFAULT_MILLIS);
    }

    public static void showErrorWithStatus(Context context, String status, long millis) {
        open(context, "\u2715", status, millis);
    }

    public static void showSuccessWithStatus(Context context, String status, long millis) {
        open(context, "\u2713", status, millis);
    }

    public static void dismiss(final Context context) {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    dismiss(context);
                }
            });
            return;
        }
        Dialog d = HUDS.remove(context);
        if (d != null && d.isShowing()) {
            try {
                d.dismiss();
            } catch (RuntimeException ignored) {
                // the window is already gone with its activity
            }
        }
    }

    /**
     * The library draws its own icon images and loading spinner; this stub builds a Dialog with a
     * text glyph for info, error and success, and a plain ProgressBar for show().
     */
    private static void open(final Context context, final String mark, final String status, final long millis) {
        Handler main = new Handler(Looper.getMainLooper());
        if (Looper.myLooper() != Looper.getMainLooper()) {
            main.post(new Runnable() {
                @Override
                public void run() {
                    open(context, mark, status, millis);
                }
            });
            return;
        }
        dismiss(context);
        if (context == null || (context instanceof Activity && ((Activity) context).isFinishing())) return;
        float dp = context.getResources().getDisplayMetrics().density;
        LinearLayout box = new LinearLayout(context);
        box.setOrientation(LinearLayout.VERTICAL);
        box.setGravity(Gravity.CENTER);
        box.setMinimumWidth((int) (100 * dp));
        box.setMinimumHeight((int) (100 * dp));
        box.setPadding((int) (16 * dp), (int) (12 * dp), (int) (16 * dp), (int) (12 * dp));
        GradientDrawable bg = new GradientDrawable();
        bg.setColor(0xCC000000);
        bg.setCornerRadius(10 * dp);
        box.setBackground(bg);
        if (mark == null) box.addView(new ProgressBar(context));
        else box.addView(text(context, mark, 32, dp));
        if (status != null) box.addView(text(context, status, 15, dp));

        final Dialog d = new Dialog(context);
        d.requestWindowFeature(Window.FEATURE_NO_TITLE);
        d.setContentView(box);
        d.setCanceledOnTouchOutside(false);
        Window w = d.getWindow();
        if (w != null) {
            w.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            w.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        }
        try {
            d.show();
        } catch (WindowManager.BadTokenException e) {
            return; // not a screen context
        }
        HUDS.put(context, d);
        if (millis > 0) {
            main.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (HUDS.get(context) == d) dismiss(context);
                }
            }, millis);
        }
    }

    private static TextView text(Context context, String s, int sp, float dp) {
        TextView t = new TextView(context);
        t.setText(s);
        t.setTextColor(Color.WHITE);
        t.setTextSize(sp);
        t.setGravity(Gravity.CENTER);
        t.setMaxWidth((int) (220 * dp));
        return t;
    }
}
