/*
 * Applies one translucent look to dialogs and to whole layouts: a dark, semi-transparent rounded
 * panel with a light edge, window blur on API 31 and above, lower opacity for solid backgrounds,
 * white text on coloured labels and buttons, and an animated entry. show and apply style dialogs
 * after they are shown. decorate styles a layout root and repeats its passes after layout changes.
 * glassify and whiten walk the view tree recursively and swallow their own failures.
 */
package com.obrirel.mobilestudiotest.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewOutlineProvider;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.DecelerateInterpolator;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

/**
 * Reusable frosted-glass styling for any dialog/popup: a see-through tinted panel with a
 * bright edge, blurred backdrop on Android 12+, rounded corners and a liquid entry animation.
 */
public final class Glass {
    private Glass() {}

    /** AlertDialog that is glass by default. */
    public static AlertDialog show(AlertDialog.Builder b) {
        // Styling runs after show, so the decor view already holds the dialog's content for
        // glassify and whiten to walk.
        AlertDialog d = b.show();
        apply(d);
        return d;
    }

    /** Any Dialog glass-by-default. */
    public static void show(Dialog d) { d.show(); apply(d); }

    /** Try the themed popup style by name, else fall back. */
    public static int popup(Context c, int fallback) {
        try {
            // getIdentifier returns 0 when no style of that name exists in this package, which
            // selects the fallback.
            int id = c.getResources().getIdentifier("MSPopupTheme", "style", c.getPackageName());
            return id != 0 ? id : fallback;
        } catch (Throwable t) { return fallback; }
    }

    private static GradientDrawable shape(float d, float dp) {
        GradientDrawable g = new GradientDrawable(GradientDrawable.Orientation.TL_BR,
                new int[]{0xBC262A31, 0xB4171A20});
        // The radius is given in dp and scaled by density: 24 dp at density 3 gives 72 px.
        g.setCornerRadius(dp * d);
        // The edge is one pixel per whole density step and never below 1: density 0.75 gives 1 px,
        // and density 2.75 gives 2 px.
        g.setStroke(Math.max(1, (int) d), 0x55FFFFFF);   // bright glass edge
        return g;
    }

    /** Style a (already-created) dialog's window in place — called by the show helpers. */
    public static void apply(final Dialog dlg) {
        try {
            final Window w = dlg.getWindow();
            // A dialog without a window has nothing to style.
            if (w == null) return;
            final float d = dlg.getContext().getResources().getDisplayMetrics().density;
            w.setBackgroundDrawable(shape(d, 24));
            w.setDimAmount(0.30f);                                // light dim, content shows through
            if (Build.VERSION.SDK_INT >= 31) {
                // Blur what lies behind the window (API 31+, via reflection)
                try {
                    // Looked up by reflection. At density 2.75 the radius is (int) 115.5 = 115 px.
                    // Each blur attempt has its own catch, so one failing does not skip the other.
                    Window.class.getMethod("setBackgroundBlurRadius", int.class)
                            .invoke(w, (int) (42 * d));
                } catch (Throwable ignored) {}
                try {
                    w.addFlags(0x00000004); // FLAG_BLUR_BEHIND
                    WindowManager.LayoutParams a = w.getAttributes();
                    // The radius is set reflectively on the attributes object, which is then
                    // written back with setAttributes.
                    a.getClass().getMethod("setBlurBehindRadius", int.class).invoke(a, (int) (14 * d));
                    w.setAttributes(a);
                } catch (Throwable ignored) {}
            }
            View root = w.getDecorView();                         // clip content to the rounded background
            root.setOutlineProvider(ViewOutlineProvider.BACKGROUND); root.setClipToOutline(true);
            glassify(root, 136, d);                                // make opaque surfaces see-through
            whiten(root);                                          // coloured text → white
            liquidIn(root, d);                                     // distort-in slide into place
        } catch (Throwable ignored) {}
    }

    /** Squishy "liquid slide-in": the view rises slightly into place with squash & stretch. */
    public static void liquidIn(final View v, final float d) {
        // Hidden at once so the view is not drawn at full size before the animation starts.
        v.setAlpha(0f);
        v.getViewTreeObserver().addOnPreDrawListener(new android.view.ViewTreeObserver.OnPreDrawListener() {
            public boolean onPreDraw() {
                // Removed first so the animation starts only once, on the first frame after
                // layout, when width and height are known for the pivot.
                v.getViewTreeObserver().removeOnPreDrawListener(this);
                v.setPivotX(v.getWidth() / 2f); v.setPivotY(v.getHeight() / 2f);
                android.animation.PropertyValuesHolder sx = android.animation.PropertyValuesHolder.ofKeyframe("scaleX",
                        android.animation.Keyframe.ofFloat(0f, 0.80f), android.animation.Keyframe.ofFloat(0.5f, 1.05f),
                        android.animation.Keyframe.ofFloat(0.78f, 0.985f), android.animation.Keyframe.ofFloat(1f, 1f));
                // For squash and stretch, height starts at 62% and width at 80%. Width overshoots
                // to 105% halfway while height overshoots to 102.5% at 78%, and both settle at 1.
                android.animation.PropertyValuesHolder sy = android.animation.PropertyValuesHolder.ofKeyframe("scaleY",
                        android.animation.Keyframe.ofFloat(0f, 0.62f), android.animation.Keyframe.ofFloat(0.5f, 0.97f),
                        android.animation.Keyframe.ofFloat(0.78f, 1.025f), android.animation.Keyframe.ofFloat(1f, 1f));
                // Starts 26 dp below its place, rises 3 dp above it at 60%, and settles at 0.
                // Alpha reaches full by 35% of the run.
                android.animation.PropertyValuesHolder ty = android.animation.PropertyValuesHolder.ofKeyframe("translationY",
                        android.animation.Keyframe.ofFloat(0f, 26f * d), android.animation.Keyframe.ofFloat(0.60f, -3f * d),
                        android.animation.Keyframe.ofFloat(1f, 0f));
                android.animation.PropertyValuesHolder a = android.animation.PropertyValuesHolder.ofKeyframe("alpha",
                        android.animation.Keyframe.ofFloat(0f, 0f), android.animation.Keyframe.ofFloat(0.35f, 1f),
                        android.animation.Keyframe.ofFloat(1f, 1f));
                android.animation.ObjectAnimator an = android.animation.ObjectAnimator.ofPropertyValuesHolder(v, sx, sy, ty, a);
                an.setDuration(560);
                // Keyframe fractions apply to interpolated progress, so with deceleration the
                // early keyframes arrive sooner than their share of the 560 ms.
                an.setInterpolator(new DecelerateInterpolator(1.4f));
                an.start();
                // Returning true lets the current frame draw, with alpha 0 and the starting
                // transforms.
                return true;
            }
        });
    }

    /** Recursively lower the alpha of opaque colour/gradient backgrounds to the given level. */
    public static void glassify(View v, int alpha, float d) {
        try {
            Drawable bg = v.getBackground();
            if (bg instanceof ColorDrawable) {
                int c = ((ColorDrawable) bg).getColor();
                // Only backgrounds clearly more opaque than the target change. With alpha 136,
                // anything above 144 becomes 136 and keeps its RGB, while 140 is left as it is.
                if (Color.alpha(c) > alpha + 8) v.setBackground(new ColorDrawable((alpha << 24) | (c & 0x00FFFFFF)));
            } else if (bg instanceof GradientDrawable) {
                GradientDrawable g = (GradientDrawable) bg.mutate();
                android.content.res.ColorStateList cs = null;
                // The colour getter is looked up reflectively. If it is missing or returns null,
                // the gradient stays unchanged.
                try { cs = (android.content.res.ColorStateList) GradientDrawable.class.getMethod("getColor").invoke(g); }
                catch (Throwable ignored) {}
                if (cs != null) {
                    int c = cs.getDefaultColor();
                    if (Color.alpha(c) > alpha + 8) {
                        // Gradients get a slightly higher alpha than plain colours, plus a faint
                        // light edge: 136 becomes 152, and 102 from decorate becomes 118.
                        g.setColor((((alpha + 16) << 24)) | (c & 0x00FFFFFF));
                        g.setStroke(Math.max(1, (int) d), 0x38FFFFFF);
                    }
                }
            }
        } catch (Throwable ignored) {}
        // Children are visited even when this view's own background could not be read.
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) glassify(g.getChildAt(i), alpha, d);
        }
    }

    /** Turn coloured (saturated, not near-black) text and all button text white; edit fields are left alone. */
    public static void whiten(View v) {
        try {
            if (v instanceof TextView && !(v instanceof EditText)) {
                TextView t = (TextView) v;
                int c = t.getCurrentTextColor();
                float[] hsv = new float[3]; Color.colorToHSV(c, hsv);
                // Coloured means saturation above 0.25 and brightness above 0.20. Grey or black
                // text has near-zero saturation and keeps its colour, while a saturated blue label
                // turns white.
                boolean tinted = hsv[1] > 0.25f && hsv[2] > 0.20f;
                // button text is always whitened
                if (tinted || v instanceof Button) t.setTextColor(0xFFFFFFFF);
            }
            if (v instanceof ViewGroup) {
                ViewGroup g = (ViewGroup) v;
                for (int i = 0; i < g.getChildCount(); i++) whiten(g.getChildAt(i));
            }
        } catch (Throwable ignored) {}
    }

    /** One-call polish for any full layout: animated liquid backdrop, then glassify its child
     *  surfaces and whiten coloured text, repeated shortly after each layout pass. */
    public static void decorate(final View root) {
        try {
            final float d = root.getResources().getDisplayMetrics().density;
            // This check lets repeated calls keep the existing backdrop instead of replacing it.
            if (!(root.getBackground() instanceof LiquidDrawable)) root.setBackground(new LiquidDrawable());
            final Runnable pass = new Runnable() {
                public void run() {
                    // Only the children are glassified, so the root keeps its backdrop. Text on
                    // the root itself is still whitened.
                    if (root instanceof ViewGroup) { glassifyKids((ViewGroup) root, 102, d); whiten(root); }
                }
            };
            root.getViewTreeObserver().addOnGlobalLayoutListener(new android.view.ViewTreeObserver.OnGlobalLayoutListener() {
                // Each layout cancels the pending pass and reschedules it, so a burst of layouts
                // yields one pass 250 ms after the last one.
                public void onGlobalLayout() { root.removeCallbacks(pass); root.postDelayed(pass, 250); }
            });
            // Runs a first pass even if no layout change follows.
            root.post(pass);
        } catch (Throwable ignored) {}
    }

    /**
     * Applies glassify to each direct child, which then recurses, and leaves the group's own
     * background alone.
     */
    private static void glassifyKids(ViewGroup g, int alpha, float d) {
        for (int i = 0; i < g.getChildCount(); i++) glassify(g.getChildAt(i), alpha, d);
    }
}
