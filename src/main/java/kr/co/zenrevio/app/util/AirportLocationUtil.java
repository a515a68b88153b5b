/*
 * Holds a fixed table of fourteen airports and finds the one nearest to a given point. The
 * constructor fills the list once, and nothing changes it afterwards. findClosestAirport parses
 * each entry's stored latitude and longitude and ranks them by calculateDistance, a haversine
 * great-circle distance in kilometres, so one instance can serve repeated lookups.
 */
package kr.co.zenrevio.app.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AirportLocationUtil {

    /**
     * Each entry maps "airport", "airportCd", "lat" and "lon" to strings; coordinates are decimal
     * degrees, parsed again on every lookup, so a non-numeric value would make findClosestAirport
     * throw NumberFormatException.
     */
    private List<Map<String, String>> airports;

    public AirportLocationUtil() {
        airports = new ArrayList<>();

        // Double-brace initialization makes each entry an anonymous HashMap subclass whose
        // instance initializer runs the puts.
        airports.add(new HashMap<String, String>() {{
            put("airport", "GMP");
            put("airportCd", "A1101");
            put("lat", "37.55865449999999");
            put("lon", "126.79447389999996");
        }});

        airports.add(new HashMap<String, String>() {{
            put("airport", "PUS");
            put("airportCd", "A1102");
            put("lat", "35.17322");
            put("lon", "128.94645909999997");
        }});

        airports.add(new HashMap<String, String>() {{
            put("airport", "CJU");
            put("airportCd", "A1103");
            put("lat", "33.51041350000001");
            put("lon", "126.49135339999998");
        }});

        airports.add(new HashMap<String, String>() {{
            put("airport", "TAE");
            put("airportCd", "A1104");
            put("lat", "35.89941940000001");
            put("lon", "128.63839499999995");
        }});

        airports.add(new HashMap<String, String>() {{
            put("airport", "USN");
            put("airportCd", "A1105");
            put("lat", "35.5931106");
            put("lon", "129.35568809999995");
        }});

        airports.add(new HashMap<String, String>() {{
            put("airport", "CJJ");
            put("airportCd", "A1106");
            put("lat", "36.7153571");
            put("lon", "127.49702460000003");
        }});

        airports.add(new HashMap<String, String>() {{
            put("airport", "MWX");
            put("airportCd", "A1107");
            put("lat", "34.9935855");
            put("lon", "126.38784379999993");
        }});

        airports.add(new HashMap<String, String>() {{
            put("airport", "KWJ");
            put("airportCd", "A1108");
            put("lat", "35.1404285");
            put("lon", "126.81010790000005");
        }});

        airports.add(new HashMap<String, String>() {{
            put("airport", "RSU");
            put("airportCd", "A1109");
            put("lat", "34.8398491");
            put("lon", "127.61412510000002");
        }});

        airports.add(new HashMap<String, String>() {{
            put("airport", "KPO");
            put("airportCd", "A1110");
            put("lat", "35.9842971");
            put("lon", "129.43414810000002");
        }});

        airports.add(new HashMap<String, String>() {{
            put("airport", "YNY");
            put("airportCd", "A1111");
            put("lat", "38.058812");
            put("lon", "128.6629583");
        }});

        airports.add(new HashMap<String, String>() {{
            put("airport", "HIN");
            put("airportCd", "A1112");
            put("lat", "35.0922128");
            put("lon", "128.08660780000002");
        }});

        airports.add(new HashMap<String, String>() {{
            put("airport", "KUV");
            put("airportCd", "A1113");
            put("lat", "35.9260527");
            put("lon", "126.61557760000005");
        }});

        airports.add(new HashMap<String, String>() {{
            put("airport", "WJU");
            put("airportCd", "A1114");
            put("lat", "37.438056");
            put("lon", "127.97776329999999");
        }});
    }

    /**
     * Linear scan over all entries. The strict less-than keeps the earlier entry on a tie. The
     * returned map is the table's own entry, so changes by the caller alter later lookups. If
     * either argument is NaN, every distance is NaN, no comparison succeeds and null is returned.
     */
    public Map<String, String> findClosestAirport(double currentLat, double currentLon) {
        Map<String, String> closestAirport = null;
        // Starting at MAX_VALUE lets the first finite distance always replace it.
        double minDistance = Double.MAX_VALUE;

        for (Map<String, String> airport : airports) {
            double airportLat = Double.parseDouble(airport.get("lat"));
            double airportLon = Double.parseDouble(airport.get("lon"));
            double distance = calculateDistance(currentLat, currentLon, airportLat, airportLon);

            if (distance < minDistance) {
                minDistance = distance;
                closestAirport = airport;
            }
        }

        return closestAirport;
    }

    /**
     * Haversine formula on a sphere of radius 6371 km. Example: two points one degree of latitude
     * apart on the same meridian give latDistance 0.01745 rad, a about 7.6e-5, c about 0.01745, so
     * about 111.2 km.
     */
    public double calculateDistance(double lat1, double lon1, double lat2, double lon2) {
        final int R = 6371; // Radius of the Earth in kilometers
        double latDistance = Math.toRadians(lat2 - lat1);
        double lonDistance = Math.toRadians(lon2 - lon1);

        double a = Math.sin(latDistance / 2) * Math.sin(latDistance / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2))
                * Math.sin(lonDistance / 2) * Math.sin(lonDistance / 2);

        // c is the central angle in radians between the two points; the atan2 form gives it from a
        // in the range 0 to 1.
        double c = 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));

        return R * c; // Distance in kilometers
    }
}
