/*
 * Stand-in for the Google Distance Matrix service (maps.googleapis.com/maps/api/distancematrix/json).
 * Distances between places are set by a test's own call (State.setDistance); a pair the state does
 * not know is answered NOT_FOUND, as the service does for a place it can not find. The JSON keeps
 * the service's layout and spacing ("status" : "OK", "value" last in its object), which the app's
 * DistanceParser scans for as text.
 */
package stubserver;

import java.util.Locale;

import stubserver.StubServer.Reply;
import stubserver.StubServer.Req;

class DistanceMatrix {

    static Reply reply(State s, Req r) {
        String from = r.p("origins");
        String to = r.p("destinations");
        String json;
        if (from == null || to == null || from.trim().isEmpty() || to.trim().isEmpty()) {
            json = "{\n   \"destination_addresses\" : [],\n   \"origin_addresses\" : [],\n   \"rows\" : [],\n"
                    + "   \"status\" : \"INVALID_REQUEST\"\n}\n";
        } else {
            Long metres = s.distances.get(State.placeKey(from, to));
            if (metres == null) {
                metres = s.distances.get(State.placeKey(to, from));
            }
            String element = metres == null ? "\"status\" : \"NOT_FOUND\""
                    : "\"distance\" : {\n                  \"text\" : \"" + String.format(Locale.US, "%.1f km", metres / 1000.0)
                    + "\",\n                  \"value\" : " + metres + "\n               },\n               \"status\" : \"OK\"";
            json = "{\n   \"destination_addresses\" : [ \"" + StubServer.quote(to) + "\" ],\n   \"origin_addresses\" : [ \"" + StubServer.quote(from)
                    + "\" ],\n   \"rows\" : [\n      {\n         \"elements\" : [\n            {\n               " + element
                    + "\n            }\n         ]\n      }\n   ],\n   \"status\" : \"OK\"\n}\n";
        }
        return Reply.json(200, json);
    }
}
