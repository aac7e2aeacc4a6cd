/*
 * Checks Util's helpers under Robolectric: URL encoding of a file name, reflective field copying,
 * number and serialisation conversions, the shortcut broadcast and the meta-data fallback.
 */
package com.cl253.smssdk.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UtilTest {

    /**
     * The fields are public and of reference types, so each can be null or empty for
     * copyFieldsByReflection.
     */
    public static class Fields {
        public String a;
        public String b;
        public Integer c;

        Fields(String a, String b, Integer c) {
            this.a = a;
            this.b = b;
            this.c = c;
        }
    }

    public static class OtherFields extends Fields {
        OtherFields() {
            super("o", "o", 9);
        }
    }

    @Test
    public void convertUrlEncodeEncodesOnlyTheLastSegment() {
        assertEquals("http://h/d/a+b.apk", Util.convertUrlEncode("http://h/d/a b.apk"));
        // Only the text after the last slash is encoded: a space becomes + and & becomes %26.
        assertEquals("a+b%26c.apk", Util.convertUrlEncode("a b&c.apk"));
    }

    @Test
    public void copyFieldsFillsOnlyNullOrEmptyFieldsOfTheSameClass() {
        // a is null and b is empty, so both are filled from the source; c is 1, not null, so it
        // stays.
        Fields target = new Fields(null, "", 1);
        Util.copyFieldsByReflection(target, new Fields("x", "y", 2));
        assertEquals(Arrays.asList("x", "y", 1), Arrays.asList(target.a, target.b, target.c));

        Fields kept = new Fields("k", null, null);
        // OtherFields is a subclass, not the same class, so nothing is copied, even into the null
        // fields.
        Util.copyFieldsByReflection(kept, new OtherFields());
        assertEquals(Arrays.asList("k", null, null), Arrays.asList(kept.a, kept.b, kept.c));
    }

    @Test
    public void conversionsAndSerialisation() {
        assertEquals(42, Util.LongToInteger(42L));
        // 3000000000 is over Integer.MAX_VALUE, 2147483647, so the conversion throws instead of
        // wrapping.
        assertThrows(NumberFormatException.class, () -> Util.LongToInteger(3000000000L));
        assertEquals(7L, Util.IntegerToLong(7));

        List<String> list = Arrays.asList("a", "b");
        assertEquals(list, Util.ByteAToObj(Util.ObjToByteA(list)));
        // A plain Object is not Serializable, so serialising it gives null.
        assertNull(Util.ObjToByteA(new Object()));
        // Each byte becomes two upper-case hex digits: 10 is 0A, -1 is FF and 127 is 7F.
        assertEquals("0AFF7F", Util.bytes2HexString(new byte[] {10, -1, 127}));
    }

    @Test
    public void createShortCutBroadcastsTheInstallIntent() {
        Application app = RuntimeEnvironment.getApplication();
        Util.createShortCut(app, "Name", android.R.drawable.ic_dialog_info, UtilTest.class);

        Intent sent = shadowOf(app).getBroadcastIntents().get(0);
        assertEquals("com.android.launcher.action.INSTALL_SHORTCUT", sent.getAction());
        assertEquals("Name", sent.getStringExtra(Intent.EXTRA_SHORTCUT_NAME));
        Intent target = sent.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
        assertEquals(UtilTest.class.getName(), target.getComponent().getClassName());
    }

    @Test
    public void getAndroidMetaGivesUnKnowForAMissingKey() {
        assertEquals("unKnow", Util.getAndroidMeta(RuntimeEnvironment.getApplication(), "NO_SUCH_KEY"));
    }
}
