package com.pelnotra.android.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class VKModelTest {

    @Test
    public void songAndFriendComeBackWholeFromAParcel() {
        VKAudio audio = new VKAudio(true, "download", "/o", "2_4.frogo", "4", "2", "Iron Meadow", "Glass River",
                "198", "https://c/4.png", "https://s/2_4.mp3", "", "del", 3, 4);
        audio.setUid(9);
        audio.setUser("{\"id\"=2}");
        audio.setPlayList("{\"id\"=20}");
        VKAudio back = roundTrip(audio, VKAudio.CREATOR);
        assertEquals(fields(audio), fields(back));
        assertTrue(back.isBlock());

        VKUser friend = roundTrip(new VKUser(2, "Boris Orlov", "https://c/u2.png"), VKUser.CREATOR);
        assertEquals("{'id'=2, 'title'='Boris Orlov', 'cover'='https://c/u2.png'}", friend.toString());
    }

    @Test
    public void friendsTextFormReadsBackAsJsonTheWayTheCacheServiceReadsIt() throws Exception {
        JSONObject object = new JSONObject(new VKUser(7, "Ann Lee", "https://c/u7.png").toString().replace("'", "\""));
        assertEquals(7, object.getLong("id"));
        assertEquals("Ann Lee", object.getString("title"));
        assertEquals("https://c/u7.png", object.getString("cover"));
    }

    private static <T extends Parcelable> T roundTrip(T value, Parcelable.Creator<T> creator) {
        Parcel parcel = Parcel.obtain();
        value.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        return creator.createFromParcel(parcel);
    }

    private static String fields(VKAudio a) {
        return String.join("|", String.valueOf(a.getUid()), String.valueOf(a.getLine()), String.valueOf(a.getSection()),
                a.getId(), a.getDuration(), a.getTitle(), a.getArtist(), a.getUrl(), a.getCover(), a.getUri(), a.getHash(),
                a.getCacheFolder(), a.getCacheName(), a.getOwnerId(), a.getAction(), a.getPlayList(), a.getUser());
    }
}
