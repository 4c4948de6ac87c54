/*
 * Lays out a BalloonView with a 20 px arrow on its left side, draws it into a bitmap and checks
 * where the child sits and which pixels are painted. It then switches to right-to-left and checks
 * that the arrow, the painted area and the child position are mirrored.
 */
package com.talnenia.android.japaneseexercise.widget;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import jp.co.akademia.missionjapanese.R;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BalloonViewTest {
    /**
     * Set by each call to `layOutLeftArrowBalloon`, so the test reads the child of the balloon it
     * has just drawn.
     */
    private View child;

    /** A 400x200 balloon with its arrow (20 px) on the left, drawn red, holding a 100x50 child. */
    private Bitmap layOutLeftArrowBalloon() {
        // The attributes are built in code: arrow origin "left" and arrow height "20px".
        BalloonView balloon = new BalloonView(RuntimeEnvironment.getApplication(),
                Robolectric.buildAttributeSet()
                        .addAttribute(R.attr.balloonArrowOrigin, "left")
                        .addAttribute(R.attr.balloonArrowHeight, "20px")
                        .build());
        balloon.setBackground(new ColorDrawable(Color.RED));
        child = new View(RuntimeEnvironment.getApplication());
        child.setId(View.generateViewId());
        balloon.addView(child, new FrameLayout.LayoutParams(100, 50));
        // Marks the child as the main content, the view that is expected to be placed clear of the
        // arrow.
        balloon.setMainContentId(child.getId());
        // EXACTLY specs fix the balloon at 400x200 whatever its child asks for.
        balloon.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY));
        balloon.layout(0, 0, 400, 200);
        // An ARGB_8888 bitmap starts transparent, so unpainted pixels read as `Color.TRANSPARENT`.
        Bitmap bitmap = Bitmap.createBitmap(400, 200, Bitmap.Config.ARGB_8888);
        balloon.draw(new Canvas(bitmap));
        return bitmap;
    }

    @Test
    public void childSitsInsideTheBalloonAndRtlMirrorsIt() {
        Bitmap ltr = layOutLeftArrowBalloon();
        // In left-to-right the child starts at x = 20, just past the 20 px arrow.
        assertEquals(20, child.getLeft());
        // x = 5 lies inside the arrow strip: red at the middle height (y = 100), transparent near
        // the top (y = 5), where only the arrow tip is drawn.
        assertEquals(Color.RED, ltr.getPixel(5, 100));        // arrow tip
        assertEquals(Color.TRANSPARENT, ltr.getPixel(5, 5));  // beside the arrow
        assertEquals(Color.RED, ltr.getPixel(395, 5));        // body

        // Adding `+ldrtl` switches to right-to-left, so the next balloon puts its "left" arrow on
        // the right.
        RuntimeEnvironment.setQualifiers("+ldrtl");
        Bitmap rtl = layOutLeftArrowBalloon();
        // Mirrored, x = 394 lies in the right-hand arrow strip and x = 5 is body, while the child
        // moves to x = 0.
        assertEquals(Color.RED, rtl.getPixel(394, 100));
        assertEquals(Color.TRANSPARENT, rtl.getPixel(394, 5));
        assertEquals(Color.RED, rtl.getPixel(5, 5));
        assertEquals(0, child.getLeft());
    }
}
