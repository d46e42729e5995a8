/*
 * Robolectric tests that hand ReceiveActivity a plain-text ACTION_SEND intent and check which
 * texts appear under its content view. share builds and sets up the activity with that intent,
 * then drains the main looper so work posted during setup has run. texts walks the view tree
 * depth-first and collects each non-empty TextView's text in child order, so the assertions
 * compare every visible string at once.
 */
package com.pelnotra.android.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pelnotra.android.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ReceiveActivityTest {

    @Test
    public void sharedShazamLineShowsArtistAndTitle() {
        ReceiveActivity activity = share("Shazam to discover Bohemian Rhapsody by Queen. https://www.shazam.com/track/1");
        // A one-element list means the artist and title, with a trailing space, are the only
        // non-empty text on screen; any other label would break the equality.
        assertEquals(List.of("Queen Bohemian Rhapsody "), texts(activity.findViewById(android.R.id.content)));
    }

    @Test
    public void textOfAnotherFormTellsSomethingWentWrongAndDoesNotCrash() {
        ReceiveActivity activity = share("just a line of text");
        // An unrecognised share keeps the activity open instead of finishing it, and shows only
        // the error string.
        assertFalse(activity.isFinishing());
        assertEquals(List.of(activity.getString(R.string.msj_something_went_wrong)), texts(activity.findViewById(android.R.id.content)));
    }

    private static ReceiveActivity share(String text) {
        Intent intent = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text);
        ReceiveActivity activity = Robolectric.buildActivity(ReceiveActivity.class, intent).setup().get();
        // Setup alone may leave posted messages unrun, and the assertions would then see the
        // screen before the shared text is handled.
        ShadowLooper.idleMainLooper();
        return activity;
    }

    private static List<String> texts(View view) {
        List<String> found = new ArrayList<>();
        // Empty TextViews are skipped so blank placeholders don't count as found text.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            found.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                found.addAll(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return found;
    }
}
