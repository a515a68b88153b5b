/*
 * Covers three helpers: the nearest-airport lookup by coordinates, the message text for a QR
 * result code, and the preference store the app reads and writes. These tests run under
 * Robolectric because the preferences need an Android Context.
 */
package kr.co.zenrevio.app.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import kr.co.zenrevio.app.QR.vo.Result;

@RunWith(RobolectricTestRunner.class)
public class UtilTest {

    @Test
    public void closestAirport() {
        AirportLocationUtil util = new AirportLocationUtil();
        assertEquals("A1106", util.findClosestAirport(36.64, 127.49).get("airportCd"));
        assertEquals("A1114", util.findClosestAirport(37.2, 127.95).get("airportCd"));
        // One degree of latitude gives about 111.19, which is 6371 km times pi/180, so distances
        // come out in kilometres.
        assertEquals(111.19, util.calculateDistance(35, 127, 36, 127), 0.01);
        // A NaN latitude is expected to yield null rather than any airport.
        assertNull(util.findClosestAirport(Double.NaN, 127));
    }

    @Test
    public void errorMessageForResultCode() {
        assertEquals("요청한 사용자의 ID 정보가 없습니다.", Result.getErrorMessage(-104));
        // A code that is not listed falls back to a general message.
        assertEquals("서버 담당자에게 확인 부탁드립니다.", Result.getErrorMessage(12345));
    }

    @Test
    public void preferencesKeptInKacPreferences() {
        Context context = RuntimeEnvironment.getApplication();
        PreferencesUtil.saveData(context, "airportCd", "A1101");
        assertEquals("A1101", PreferencesUtil.getData(context, "airportCd"));
        // The value is read back straight from the kac_preferences file, so code reading that file
        // directly sees the same data.
        assertEquals("A1101", context.getSharedPreferences("kac_preferences", Context.MODE_PRIVATE).getString("airportCd", null));
        PreferencesUtil.removeData(context, "airportCd");
        assertNull(PreferencesUtil.getData(context, "airportCd"));
    }
}
