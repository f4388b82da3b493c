/*
 * Checks how AspectRatioImageView measures, using Robolectric. Each test inflates
 * aspect_ratio_test and gives one of its views a 200x100 drawable. The view is then measured with
 * an exact width and a maximum height, and its measured size is compared. The cases cover fitting
 * the width, fitting both limits, a cap taken from an ancestor, and an ancestor id that matches no
 * view.
 */
package com.mivorio.dev547329.app554478;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.drawable.ShapeDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.MeasureSpec;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {

    // Measures the view of the test layout with that id, showing a 200x100 image
    private static int[] measure(int id, int width, int height) {
        return measure(LayoutInflater.from(RuntimeEnvironment.getApplication())
                .inflate(R.layout.aspect_ratio_test, null), id, width, height);
    }

    /**
     * The drawable's 2:1 ratio drives every expected size: the height is half the width unless the
     * height limit or a cap is smaller.
     */
    private static int[] measure(View layout, int id, int width, int height) {
        AspectRatioImageView view = layout.findViewById(id);
        ShapeDrawable image = new ShapeDrawable();
        image.setIntrinsicWidth(200);
        image.setIntrinsicHeight(100);
        view.setImageDrawable(image);
        // The width is EXACTLY and the height AT_MOST, so the view may shrink its height but not
        // exceed the limit.
        view.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(height, MeasureSpec.AT_MOST));
        return new int[] {view.getMeasuredWidth(), view.getMeasuredHeight()};
    }

    @Test
    public void fitsWidthBothAndAncestorCap() {
        // 400 wide at 2:1 gives 200 high, well inside the 1000 limit.
        int[] fitWidth = measure(R.id.fit_width, 400, 1000);
        assertEquals(400, fitWidth[0]);
        assertEquals(200, fitWidth[1]);

        // 400 wide would need 200 high, over the 100 limit, so the height is held at 100 and the
        // width becomes 200.
        int[] fitBoth = measure(R.id.fit_both, 400, 100);
        assertEquals(200, fitBoth[0]);
        assertEquals(100, fitBoth[1]);

        // half of the 1000 px ancestor: 500 wide, not the 800 the space allows
        int[] capped = measure(R.id.capped, 800, 800);
        assertEquals(500, capped[0]);
        assertEquals(250, capped[1]);
    }

    @Test
    public void ratioViewIdOfNoAncestorLeavesAShownViewUncapped() {
        // in a window, so that the root's parent is no view
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        activity.setContentView(R.layout.aspect_ratio_test);
        // No ancestor has the ratio id, so nothing caps the view: it takes the full 800 width and
        // 800 / 2 = 400 height.
        int[] size = measure(activity.getWindow().getDecorView(), R.id.no_ratio_ancestor, 800, 800);
        assertEquals(800, size[0]);
        assertEquals(400, size[1]);
    }
}
