/*
 * Checks that each of DebugActivity's two buttons points both the API host and the image host at
 * its server. The online click comes after the debug click, so the test also shows the switch
 * back.
 */
package com.up72.childrendub.ui;

import static org.junit.Assert.assertEquals;

import com.up72.childrendub.Constants;
import com.up72.childrendub.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DebugActivityTest {
    @Test
    public void eachButtonSwitchesTheServer() {
        DebugActivity activity = Robolectric.buildActivity(DebugActivity.class).setup().get();

        activity.findViewById(R.id.debug).performClick();
        assertEquals(Constants.baseUrlOfDebug, Constants.baseHostUrl);
        assertEquals(Constants.baseUrlOfDebug, Constants.baseImageUrl);

        activity.findViewById(R.id.online).performClick();
        assertEquals(Constants.baseUrlOfOnline, Constants.baseHostUrl);
        assertEquals(Constants.baseUrlOfOnline, Constants.baseImageUrl);
    }
}
