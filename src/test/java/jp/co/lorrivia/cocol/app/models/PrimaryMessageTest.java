/*
 * Checks PrimaryMessage's remaining-lifetime percentage, the map that carries a message row into a
 * Bundle and back, and the analytics label built from that map. Test messages get a creation time
 * relative to now, formatted in UTC with milliseconds.
 */
package jp.co.lorrivia.cocol.app.models;

import android.os.Bundle;

import org.junit.Test;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;
import java.util.TimeZone;

import jp.co.lorrivia.cocol.app.AppTestBase;

import static org.junit.Assert.assertEquals;

public class PrimaryMessageTest extends AppTestBase {

    /**
     * A negative argument gives a creation time in the future.
     */
    private static PrimaryMessage createdSecondsAgo(long seconds) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        PrimaryMessage m = new PrimaryMessage();
        m.createdAt = format.format(new Date(System.currentTimeMillis() - seconds * 1000));
        return m;
    }

    @Test
    public void theRemainingTimeRateIsCappedRoundedUpAndNegativeWhenExpired() {
        // With a 3600 s lifetime, 900 s gone leaves 2700 s, or 75 percent, and a future creation
        // time is capped at 100. A message 3600 s old with 1800 s added has 1800 s left of the
        // base 3600, which gives 50.
        assertEquals(75, createdSecondsAgo(900).getRemainingTimeRate(3600));
        assertEquals(100, createdSecondsAgo(-600).getRemainingTimeRate(3600));
        PrimaryMessage extended = createdSecondsAgo(3600);
        extended.additionalLifetime = 1800;
        assertEquals(50, extended.getRemainingTimeRate(3600));
        // 3600 s of 3600 gone but one, rounds up to a visible 1 percent.
        assertEquals(1, createdSecondsAgo(3590).getRemainingTimeRate(3600));
        // Expired by 1800 s, the rate falls below zero and reads -49, not -50; an unparsable
        // createdAt gives 0.
        assertEquals(-49, createdSecondsAgo(5400).getRemainingTimeRate(3600));
        PrimaryMessage unreadable = new PrimaryMessage();
        unreadable.createdAt = "yesterday";
        assertEquals(0, unreadable.getRemainingTimeRate(3600));
    }

    @Test
    public void aRowSurvivesTheBundleToTheDetailsAndLabelsItsLengths() {
        PrimaryMessage m = createdSecondsAgo(900);
        m.messageId = "msg-1";
        m.userId = "user-1";
        m.setUserName("Aki");
        m.setUserImageURL("avatarid:3");
        m.messageText = "hello";
        m.comments = 2;
        m.messageLatitude = 35.5;
        m.messageLongitude = 139.9;
        m.hiddenLocation = true;

        // The suffix follows the comment count for display. The Bundle round trip must keep each
        // value's type: the rate as the string "75", the count as an int, and an unset attachment
        // as null.
        Map<String, Object> row = m.buildHashData(3600, " comments");
        assertEquals("2 comments", row.get("comments"));
        Bundle bundle = PrimaryMessage.buildItemBundle(row);
        Map<String, Object> back = PrimaryMessage.buildHashDataFromBundle(bundle);
        assertEquals("msg-1", back.get("message_id"));
        assertEquals("avatarid:3", back.get("user_image_uri"));
        assertEquals("75", back.get("remaining_time_rate"));
        assertEquals(2, back.get("comment_count"));
        assertEquals(35.5, back.get("latitude"));
        assertEquals(true, back.get("hidden_location"));
        assertEquals(null, back.get("attach_image_uri"));

        String label = "user_image_uri=avatarid:3&user_name_length=3&message_text_length=5"
                + "&remaining_time_rate=75&comment_count=2&attachment=no&latitude=35.5&longitude=139.9&hide_location=yes";
        // The label carries lengths rather than text, so "Aki" gives 3 and "hello" 5; it must be
        // the same whether built from the original row or from the round-tripped one.
        assertEquals(label, PrimaryMessage.gaLabelBuilder(row));
        assertEquals(label, PrimaryMessage.gaLabelBuilder(back));
    }
}
