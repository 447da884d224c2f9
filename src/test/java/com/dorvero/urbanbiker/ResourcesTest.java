package com.dorvero.urbanbiker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Application;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import org.robolectric.RuntimeEnvironment;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The resource pipeline: aapt's R resolves strings and inflates layouts, with the first commit's ids. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ResourcesTest {
    @Test
    public void stringResolvesAndLayoutInflatesThroughR() {
        Context context = RuntimeEnvironment.getApplication();
        assertEquals("Urban Biker", context.getString(R.string.app_name));
        assertEquals(0x7f0b00d3, R.id.buttonsLayout);
        View view = LayoutInflater.from(context).inflate(R.layout.activity_main, null);
        assertNotNull(view);
    }
}
