/*
 * Stand-in for the Foursquare venue search (api.foursquare.com/v2/venues/search?ll=lat,lon).
 * The places are set by a test's own call (State.addPlace); the reply lists those within 1 km of
 * ll, nearest first, in the service's envelope (meta, response.venues). Each venue's "name" comes
 * right before a comma, with no space after the colon, which the app's FoursquareVendorParser
 * scans for as text. A missing or malformed ll is answered 400 param_error, as the service does.
 */
package stubserver;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import stubserver.StubServer.Reply;
import stubserver.StubServer.Req;

class FoursquareVenues {

    static Reply reply(State s, Req r) {
        double[] here;
        try {
            String[] ll = r.p("ll").split(",");
            here = new double[] {Double.parseDouble(ll[0]), Double.parseDouble(ll[1])};
        } catch (RuntimeException e) {
            return Reply.json(400, "{\"meta\":{\"code\":400,\"errorType\":\"param_error\",\"errorDetail\":\"Must provide parameter ll\"},\"response\":{}}");
        }
        List<Map.Entry<String, double[]>> near = new ArrayList<>();
        for (Map.Entry<String, double[]> p : s.places.entrySet()) {
            if (metres(here, p.getValue()) <= 1000) {
                near.add(p);
            }
        }
        near.sort(Comparator.comparingDouble(p -> metres(here, p.getValue())));
        StringBuilder venues = new StringBuilder();
        for (Map.Entry<String, double[]> p : near) {
            double[] at = p.getValue();
            venues.append(venues.length() == 0 ? "" : ",").append("{\"name\":\"").append(StubServer.quote(p.getKey()))
                    .append(String.format(Locale.US, "\",\"location\":{\"lat\":%s,\"lng\":%s,\"distance\":%d}}",
                            at[0], at[1], Math.round(metres(here, at))));
        }
        return Reply.json(200, "{\"meta\":{\"code\":200},\"response\":{\"venues\":[" + venues + "]}}");
    }

    /** Great-circle distance in metres between two {lat, lon} points (haversine). */
    private static double metres(double[] a, double[] b) {
        double dLat = Math.toRadians(b[0] - a[0]), dLon = Math.toRadians(b[1] - a[1]);
        double h = Math.pow(Math.sin(dLat / 2), 2)
                + Math.cos(Math.toRadians(a[0])) * Math.cos(Math.toRadians(b[0])) * Math.pow(Math.sin(dLon / 2), 2);
        return 2 * 6371000 * Math.asin(Math.sqrt(h));
    }
}
