/*
 * Checks that AvatarImageButton lists the four avatar names and draws the one it is given, and
 * that an unknown name leaves the current avatar in place.
 */
package com.talnenia.android.japaneseexercise.widget;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * NATIVE graphics mode makes the bitmaps hold real pixels, which the `getPixel` check depends on.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AvatarImageButtonTest {
    @Test
    public void listsAvatarsAndShowsTheNamedOne() {
        Context context = RuntimeEnvironment.getApplication();
        String[] names = AvatarImageButton.listAvatarNames(context);
        // Sorting first means the assertion holds whatever order the names are listed in.
        Arrays.sort(names);
        assertArrayEquals(new String[] {"bear", "cat", "frog", "whale"}, names);

        AvatarImageButton button = new AvatarImageButton(context);
        button.setAvatar("frog");
        assertEquals("frog", button.getAvatarName());
        // The pixel at (32, 32) of the drawn bitmap is expected to be 0xFF66BB6A.
        assertEquals(0xFF66BB6A, ((BitmapDrawable) button.getDrawable()).getBitmap().getPixel(32, 32));

        // a name without an image keeps the avatar shown
        button.setAvatar("nobody");
        assertEquals("frog", button.getAvatarName());
    }
}
