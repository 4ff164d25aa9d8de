/*
 * Robolectric tests for text helpers in Public: word wrapping against a maximum width, conversion
 * of numbers to Arabic-Indic digits, and the day label shown for a message time.
 */
package com.garvalor.ticketchanger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.graphics.Paint;

import com.garvalor.ticketchanger.classes.Public;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
public class PublicTest extends AppTest {

    @Test
    public void longTextWrapsAtWordsWithinTheWidth() {
        Paint paint = new Paint();
        // The maximum width is the measured width of "ab cd", so two two-letter words fit on a
        // line and a third does not.
        Public.Companion.setTextViewContentMaxWidth((int) paint.measureText("ab cd"));
        assertEquals("ab cd\nef", Public.Companion.ReplaceBreakWordByNewLines("ab cd ef", paint));
        // The existing newline is treated like a space, so "ab" and "cd" are joined again because
        // they fit together.
        assertEquals("ab cd\nef", Public.Companion.ReplaceBreakWordByNewLines("ab\ncd ef", paint));
        // A word wider than the limit is not split; it moves to its own line whole.
        assertEquals("xy\nabcdefghij", Public.Companion.ReplaceBreakWordByNewLines("xy abcdefghij", paint));
        assertEquals("", Public.Companion.ReplaceBreakWordByNewLines("", paint));
    }

    @Test
    public void numbersTurnIntoArabicDigits() {
        assertEquals("٢٠٢٤", Public.Companion.convertToArabic(2024));
        // The minus sign stays as it is and only the digits are converted.
        assertEquals("-٥٧١٣٦٨٩", Public.Companion.convertToArabic(-5713689));
    }

    @Test
    public void messageDaysAreTodayYesterdayOrTheDate() {
        Calendar now = Calendar.getInstance();
        assertEquals("اليوم", Public.Companion.MsgDayString(now.getTimeInMillis()));
        Calendar yesterday = (Calendar) now.clone();
        yesterday.add(Calendar.DAY_OF_YEAR, -1);
        // Yesterday is checked only when it lies in the same year, so the test does not depend on
        // how a year boundary is handled.
        if (yesterday.get(Calendar.YEAR) == now.get(Calendar.YEAR)) {
            assertEquals("أمس", Public.Companion.MsgDayString(yesterday.getTimeInMillis()));
        }
        Calendar lastYear = (Calendar) now.clone();
        lastYear.add(Calendar.YEAR, -1);
        String day = Public.Companion.MsgDayString(lastYear.getTimeInMillis());
        assertNotEquals("اليوم", day);
        // Dates older than yesterday use the "d MMMM EEE" pattern in the Arabic locale.
        assertEquals(new java.text.SimpleDateFormat("d MMMM EEE", new java.util.Locale("ar")).format(lastYear.getTime()), day);
    }
}
