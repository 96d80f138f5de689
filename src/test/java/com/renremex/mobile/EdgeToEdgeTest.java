/*
 * Checks MainActivity's edge-to-edge setup. The content view's padding follows the system bar,
 * cutout and keyboard insets it is given. The window, the content and both bars take one colour,
 * with matching icon contrast, for day and for night.
 */
package com.renremex.mobile;

import static org.junit.Assert.assertEquals;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.Window;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * Pins the screen density that the pixel values below are written for.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "xxhdpi")
public class EdgeToEdgeTest {
    /**
     * Sets a 72 px status bar on top, a cutout of 30 px on the left and 20 px on the right, a 48
     * px navigation bar and a 40 px gesture area at the bottom.
     */
    private static WindowInsetsCompat.Builder systemBars() {
        return new WindowInsetsCompat.Builder()
            .setInsets(WindowInsetsCompat.Type.statusBars(), Insets.of(0, 72, 0, 0))
            .setInsets(WindowInsetsCompat.Type.displayCutout(), Insets.of(30, 0, 20, 0))
            .setInsets(WindowInsetsCompat.Type.navigationBars(), Insets.of(0, 0, 0, 48))
            .setInsets(WindowInsetsCompat.Type.systemGestures(), Insets.of(0, 0, 0, 40));
    }

    @Test
    public void contentIsPaddedClearOfTheBarsAndTheKeyboard() {
        View content = AppStart.created().start().resume().visible().get().findViewById(android.R.id.content);

        WindowInsetsCompat returned = ViewCompat.dispatchApplyWindowInsets(content, systemBars().build());
        // Left and right padding equal the cutout. Top 84 and bottom 60 are each 12 px beyond the
        // status bar's 72 and the navigation bar's 48.
        assertEquals(Insets.of(30, 84, 20, 60), Insets.of(content.getPaddingLeft(), content.getPaddingTop(), content.getPaddingRight(), content.getPaddingBottom()));
        // The returned insets are empty for the checked mask, so views further down do not pad
        // again.
        assertEquals(Insets.NONE, returned.getInsets(159));

        WindowInsetsCompat keyboard = systemBars()
            .setInsets(WindowInsetsCompat.Type.ime(), Insets.of(0, 0, 0, 900))
            .setVisible(WindowInsetsCompat.Type.ime(), true)
            .build();
        ViewCompat.dispatchApplyWindowInsets(content, keyboard);
        // With the keyboard showing, its 900 px becomes the whole bottom padding in place of 60.
        assertEquals(900, content.getPaddingBottom());
    }

    private static void assertBars(MainActivity activity, int color, boolean lightIcons) {
        Window window = activity.getWindow();
        assertEquals(color, ((ColorDrawable) window.getDecorView().getBackground()).getColor());
        assertEquals(color, ((ColorDrawable) activity.findViewById(android.R.id.content).getBackground()).getColor());
        assertEquals(color, window.getStatusBarColor());
        assertEquals(color, window.getNavigationBarColor());
        WindowInsetsControllerCompat controller = new WindowInsetsControllerCompat(window, window.getDecorView());
        assertEquals(lightIcons, controller.isAppearanceLightStatusBars());
        assertEquals(lightIcons, controller.isAppearanceLightNavigationBars());
    }

    @Test
    public void barsTakeTheDayOrNightColour() {
        assertBars(AppStart.created().start().resume().get(), Color.WHITE, true);

        // Switches the configuration to night, so the next activity's applySystemBarStyle picks
        // black.
        RuntimeEnvironment.setQualifiers("+night");
        assertBars(AppStart.created().start().resume().get(), Color.BLACK, false);
    }
}
