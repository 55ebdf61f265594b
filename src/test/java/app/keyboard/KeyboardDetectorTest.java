/*
 * Drives the keyboard detector with a fake anchor view. The test sets the bottom of the anchor's
 * visible frame and then fires a global layout, so the detector measures again. The listener
 * records each change as "open@top". From that record the tests check that repeated layouts report
 * once, that gaps of 300 pixels or less count as no keyboard, and that a measured height is stored
 * per orientation.
 */
package app.keyboard;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.graphics.Point;
import android.graphics.Rect;
import android.view.View;

import app.core.SdkContext;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class KeyboardDetectorTest {
    /** An anchor whose visible window frame ends where the test says (where the keyboard begins). */
    static class Anchor extends View {
        int frameBottom;

        Anchor(Context context) {
            super(context);
        }

        @Override
        public void getWindowVisibleDisplayFrame(Rect outRect) {
            // Only the bottom of this frame matters here. With visible height H and keyboard
            // height k it is H − k, e.g. H − 500 for the first layout below.
            outRect.set(0, 0, 1, frameBottom);
        }

        void layoutWithKeyboard(int keyboardHeight) {
            frameBottom = CurrentScreen.Companion.getInstance().getVisibleSize().y - keyboardHeight;
            // Firing the global layout by hand takes the place of the relayout that a keyboard's
            // arrival would cause.
            getViewTreeObserver().dispatchOnGlobalLayout();
        }
    }

    private final List<String> changes = new ArrayList<>();
    private final KeyboardDetector detector = new KeyboardDetector();
    private Anchor anchor;

    @Before
    public void startDetecting() {
        SdkContext.context = RuntimeEnvironment.getApplication();
        anchor = new Anchor(SdkContext.context);
        detector.startDetecting(anchor, (open, top, statusBar, navigationBar, anchorY) -> changes.add(open + "@" + top));
    }

    @After
    public void clearContext() {
        SdkContext.context = null;
    }

    @Test
    public void reportsShownAndHiddenAndKeepsTheHeightPerOrientation() {
        int portraitHeight = CurrentScreen.Companion.getInstance().getVisibleSize().y;
        anchor.layoutWithKeyboard(500);
        // This second layout with the same height must add no entry, so only changes of state are
        // reported.
        anchor.layoutWithKeyboard(500);
        anchor.layoutWithKeyboard(0);
        // one call per change; on closing, the top is where the keyboard last stood
        assertEquals(Arrays.asList("true@" + (portraitHeight - 500), "false@" + (portraitHeight - 500)), changes);

        RuntimeEnvironment.setQualifiers("+land");
        anchor.layoutWithKeyboard(0);
        Point landscape = CurrentScreen.Companion.getInstance().getVisibleSize();
        // nothing measured in landscape yet: half the shorter side
        assertEquals(landscape.y / 2, KeyboardDetector.Companion.getStoredKeyboardHeight(detector));
        anchor.layoutWithKeyboard(400);
        assertEquals(400, KeyboardDetector.Companion.getStoredKeyboardHeight(detector));

        RuntimeEnvironment.setQualifiers("+port");
        // Back in portrait, the earlier 500 is returned, so the 400 measured in landscape is kept
        // apart from it.
        assertEquals(500, KeyboardDetector.Companion.getStoredKeyboardHeight(detector));
    }

    @Test
    public void aGapOfUpTo300PixelsIsNoKeyboard() {
        // A gap of 300 gives no change. A gap of 301 opens the keyboard once and becomes the
        // stored height.
        anchor.layoutWithKeyboard(300);
        anchor.layoutWithKeyboard(301);
        assertEquals(1, changes.size());
        assertEquals(301, KeyboardDetector.Companion.getStoredKeyboardHeight(detector));
    }
}
