package com.pelnotra.android.model;

import static org.junit.Assert.assertEquals;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class VKModelTest {

    @Test
    public void friendsTextFormReadsBackAsJsonTheWayTheCacheServiceReadsIt() throws Exception {
        JSONObject object = new JSONObject(new VKUser(7, "Ann Lee", "https://c/u7.png").toString().replace("'", "\""));
        assertEquals(7, object.getLong("id"));
        assertEquals("Ann Lee", object.getString("title"));
        assertEquals("https://c/u7.png", object.getString("cover"));
    }
}
