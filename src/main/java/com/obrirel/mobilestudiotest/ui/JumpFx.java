/*
 * Draws a round jump button on a canvas: a filled disc, a rim, a solid up arrow and a bar beneath
 * it, in dimmer colours when live is false. All sizes scale from the outer radius r and the
 * density d.
 */
package com.obrirel.mobilestudiotest.ui;

import android.graphics.Canvas;
import android.graphics.Paint;

/** Draws a jump indicator: a tinted disc with a rim, an "up" arrow and a short line beneath it. */
public final class JumpFx {
    private JumpFx() {}

    /**
     * Shared by every call, so draw sets style, width and colour before each shape and restores
     * the default cap at the end.
     */
    private static final Paint P = new Paint(Paint.ANTI_ALIAS_FLAG);
    private static final android.graphics.Path PATH = new android.graphics.Path();

    /** Draw the indicator centred at (cx,cy) with outer radius r. */
    public static void draw(Canvas cv, float cx, float cy, float r, boolean live, float d) {
        // soft tinted disc
        P.setStyle(Paint.Style.FILL);
        P.setColor(live ? 0xE0404247 : 0xC8303236);
        cv.drawCircle(cx, cy, r - 4.5f * d, P);
        // bright rim
        P.setStyle(Paint.Style.STROKE);
        // Never thinner than 1.5 px, even at densities below 1.
        P.setStrokeWidth(Math.max(1.5f * d, 1.5f));
        P.setColor(live ? 0xFFD8D8DC : 0xB0C4C4C8);
        cv.drawCircle(cx, cy, r - 0.8f * d, P);
        // up-arrow
        float s = r * 0.46f;
        PATH.reset();
        PATH.moveTo(cx, cy - s * 1.05f);          // point
        PATH.lineTo(cx - s * 0.98f, cy - s * 0.12f);
        PATH.lineTo(cx - s * 0.46f, cy - s * 0.12f);
        PATH.lineTo(cx - s * 0.46f, cy + s * 0.42f);
        PATH.lineTo(cx + s * 0.46f, cy + s * 0.42f);
        PATH.lineTo(cx + s * 0.46f, cy - s * 0.12f);
        PATH.lineTo(cx + s * 0.98f, cy - s * 0.12f);
        PATH.close();
        P.setStyle(Paint.Style.FILL_AND_STROKE);
        P.setStrokeJoin(Paint.Join.ROUND);
        P.setStrokeWidth(1.5f * d);
        P.setColor(live ? 0xFFE6E6E8 : 0xFFA9A9AC);
        cv.drawPath(PATH, P);
        // short line beneath the arrow
        float ly = cy + s * 0.66f;
        P.setStrokeCap(Paint.Cap.ROUND);
        P.setStyle(Paint.Style.STROKE);
        P.setStrokeWidth(2.4f * d);
        // The bar spans the shaft's width, 0.92 s. It sits 0.66 s plus 1.5 dp below the centre,
        // just under the shaft's bottom at 0.42 s.
        cv.drawLine(cx - s * 0.46f, ly + 1.5f * d, cx + s * 0.46f, ly + 1.5f * d, P);
        P.setStrokeCap(Paint.Cap.BUTT);
    }
}
