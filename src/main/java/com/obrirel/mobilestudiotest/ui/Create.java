/*
 * Shows a full-screen overlay with a spinning arc and caption over the activity, writes a new
 * place file, then fades the overlay out. begin adds the overlay to the window's decor view and
 * records when it appeared, in static fields shared with finish. finish saves first through the
 * activity's writeTo method, then keeps the overlay up until MIN_MS has passed since begin, and
 * then fades and removes it. onRemove deletes a place's file only when its uri points under
 * files/projects.
 */
package com.obrirel.mobilestudiotest.ui;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;
import android.widget.Toast;

import java.io.File;
import java.lang.reflect.Method;

/**
 * Create-place: shows a loading overlay while a new .rbxl is made, then saves it to
 * filesDir/projects/Place N.rbxl through the activity's writeTo method, found by reflection.
 */
public final class Create {
    /**
     * Minimum time the overlay stays visible, measured from begin, so a fast save still shows the
     * spinner briefly.
     */
    private static final long MIN_MS = 1300;
    private static View overlay; private static long shownAt;
    private Create() {}

    public static void begin(Activity a) {
        try {
            // Only one overlay exists at a time. The field stays set until finish's fade-out
            // completes, so a second begin before then returns without adding anything.
            if (overlay != null) return;
            ViewGroup root = (ViewGroup) a.getWindow().getDecorView();
            FrameLayout ov = new FrameLayout(a);
            ov.setBackground(new LiquidDrawable());
            // Clickable so the overlay takes touches instead of letting them reach the views
            // beneath it while it is shown.
            ov.setClickable(true);
            ov.addView(new Spinner(a), new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.CENTER));
            ov.setAlpha(0f);
            root.addView(ov, new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            ov.animate().alpha(1f).setDuration(180).start();
            // The start time is recorded only after the overlay is attached, because finish
            // measures MIN_MS from this moment.
            overlay = ov; shownAt = SystemClock.uptimeMillis();
        } catch (Throwable ignored) {}
    }

    public static void finish(Activity a) {
        // The save runs before the overlay check, so it happens even when begin never showed an
        // overlay. A failed save is reported with a short message and the overlay is still dismissed.
        try { save(a); } catch (Throwable e) {
            try { Toast.makeText(a, "Couldn't create place", Toast.LENGTH_SHORT).show(); } catch (Throwable ignored) {}
        }
        final View ov = overlay;
        if (ov == null) return;
        // This is the time left until MIN_MS. An overlay shown 500 ms ago waits 800 ms more; one
        // shown 2000 ms ago clamps to 0 and fades at once.
        long wait = Math.max(0, MIN_MS - (SystemClock.uptimeMillis() - shownAt));
        ov.postDelayed(new Runnable() { public void run() {
            ov.animate().alpha(0f).setDuration(320).withEndAction(new Runnable() { public void run() {
                try { ((ViewGroup) ov.getParent()).removeView(ov); } catch (Throwable ignored) {}
                // The field is cleared only if it still refers to this overlay, and clearing it
                // lets begin show a new one.
                if (overlay == ov) overlay = null;
            }}).start();
        }}, wait);
    }

    private static void save(Activity a) throws Exception {
        File dir = new File(a.getFilesDir(), "projects"); dir.mkdirs();
        int n = 1; File f;
        // The first free name wins: with Place 1 and Place 2 present the loop stops at Place 3.
        // n++ advances after each name is built.
        do { f = new File(dir, "Place " + (n++) + ".rbxl"); } while (f.exists());
        // getDeclaredMethod searches only the activity's own runtime class, so writeTo must be
        // declared there and not inherited. It may be private, because setAccessible follows.
        Method wt = a.getClass().getDeclaredMethod("writeTo", Uri.class);
        wt.setAccessible(true);
        wt.invoke(a, Uri.fromFile(f));
    }

    /** Reflectively delete a removed place's backing file if it lies under files/projects. */
    public static void onRemove(Object p) {
        try {
            // The object needs a public getUri that returns a String. Any reflection or cast
            // failure lands in the catch and nothing is deleted.
            String u = (String) p.getClass().getMethod("getUri").invoke(p);
            if (u == null || !u.startsWith("file:")) return;
            // Both checks must pass, so non-file uris and files outside the app's projects folder
            // are left untouched.
            if (!u.contains("/files/projects/")) return;
            new File(Uri.parse(u).getPath()).delete();
        } catch (Throwable ignored) {}
    }

    private static final class Spinner extends View {
        private final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint t = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final RectF rf = new RectF();
        private final float d;
        private float ang;
        private ValueAnimator va;

        Spinner(Activity a) {
            super(a);
            d = a.getResources().getDisplayMetrics().density;
            p.setStyle(Paint.Style.STROKE); p.setStrokeCap(Paint.Cap.ROUND); p.setStrokeWidth(5f * d);
            t.setColor(Color.WHITE); t.setTextAlign(Paint.Align.CENTER); t.setTextSize(17f * d);
            t.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        }
        @Override protected void onAttachedToWindow() {
            super.onAttachedToWindow();
            // The angle runs 0 to 360 every 1100 ms, forever, at constant speed. Each step stores
            // it and redraws.
            va = ValueAnimator.ofFloat(0f, 360f); va.setDuration(1100); va.setRepeatCount(ValueAnimator.INFINITE);
            va.setInterpolator(new LinearInterpolator());
            va.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                public void onAnimationUpdate(ValueAnimator u) { ang = (Float) u.getAnimatedValue(); invalidate(); }
            });
            va.start();
        }
        /**
         * Cancels the endless animator when the overlay is removed, so it stops invalidating a
         * detached view.
         */
        @Override protected void onDetachedFromWindow() { if (va != null) va.cancel(); super.onDetachedFromWindow(); }
        @Override protected void onDraw(Canvas c) {
            // The ring is centred 14 dp above the middle with a radius of 30 dp, leaving room for
            // the caption drawn below it.
            float cx = getWidth() / 2f, cy = getHeight() / 2f - 14 * d, r = 30 * d;
            rf.set(cx - r, cy - r, cx + r, cy + r);
            p.setColor(0x33FFFFFF); c.drawArc(rf, 0, 360, false, p);
            // The arc length swings between 80 and 140 degrees: at ang 90 it is 80 + 60 = 140, and
            // at ang 0 or 180 it is 80.
            float sweep = 80 + 60 * (float) Math.abs(Math.sin(Math.toRadians(ang)));
            p.setColor(0xFF00A2FF); c.drawArc(rf, ang * 1.3f, sweep, false, p);
            p.setColor(0xFFFFFFFF); p.setStrokeWidth(2f * d);
            // A thin 30-degree highlight is drawn opposite the blue arc's start. The width then
            // returns to 5 dp because the next frame's base ring reuses paint p.
            c.drawArc(rf, 180 + ang * 1.3f, 30, false, p); p.setStrokeWidth(5f * d);
            c.drawText("Creating your place…", cx, cy + r + 34 * d, t);
        }
    }
}
