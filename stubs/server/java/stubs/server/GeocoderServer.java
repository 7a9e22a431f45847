/*
 * Stand-in for the Nominatim (nominatim.openstreetmap.org /search, /reverse) and Photon (photon.komoot.io
 * /api, /reverse) geocoders. Searches the place list nz-places.csv beside this class by name substring and
 * answers reverse lookups with the nearest place, in each service's JSON format.
 */
package stubs.server;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

final class GeocoderServer {
    private static final List<Place> PLACES = load();

    private GeocoderServer() {
    }

    static final class Place {
        final String name, type, district, region;
        final double lat, lon;

        Place(String[] f) {
            name = f[0];
            lat = Double.parseDouble(f[1]);
            lon = Double.parseDouble(f[2]);
            type = f[3];
            district = f[4];
            region = f[5];
        }

        String displayName() {
            return name + ", " + district + ", " + region + ", New Zealand";
        }
    }

    private static List<Place> load() {
        List<Place> list = new ArrayList<>();
        try (BufferedReader r = new BufferedReader(new InputStreamReader(
                GeocoderServer.class.getResourceAsStream("nz-places.csv"), StandardCharsets.UTF_8))) {
            for (String line; (line = r.readLine()) != null; ) {
                if (!line.isBlank() && !line.startsWith("#")) list.add(new Place(line.split(";")));
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return list;
    }

    /** Places whose name or district contains the first comma-separated part of the term, ignoring case. */
    static List<Place> search(String term, int limit) {
        String t = term == null ? "" : term.split(",")[0].trim().toLowerCase(Locale.ROOT);
        List<Place> hits = new ArrayList<>();
        if (t.isEmpty()) return hits;
        for (Place p : PLACES) {
            if (p.name.toLowerCase(Locale.ROOT).contains(t) || p.district.toLowerCase(Locale.ROOT).contains(t)) hits.add(p);
        }
        hits.sort(Comparator.comparingInt(p -> p.name.toLowerCase(Locale.ROOT).startsWith(t) ? 0 : 1));
        return hits.subList(0, Math.min(limit, hits.size()));
    }

    static Place nearest(double lat, double lon) {
        return PLACES.stream().min(Comparator.comparingDouble(p -> StubServers.distance(lat, lon, p.lat, p.lon))).orElseThrow();
    }

    private static int limit(Map<String, String> q, int dflt) {
        String l = q.get("limit");
        return l == null ? dflt : Integer.parseInt(l);
    }

    private static String placeClass(Place p) {
        return p.type.equals("peak") ? "natural" : "place";
    }

    private static String nominatimObject(Place p, boolean address) {
        StringBuilder sb = new StringBuilder("{\"place_id\":").append(PLACES.indexOf(p) + 1)
                .append(",\"lat\":\"").append(p.lat).append("\",\"lon\":\"").append(p.lon)
                .append("\",\"display_name\":").append(StubServers.json(p.displayName()))
                .append(",\"class\":").append(StubServers.json(placeClass(p)))
                .append(",\"type\":").append(StubServers.json(p.type))
                .append(",\"boundingbox\":[\"").append(p.lat - 0.05).append("\",\"").append(p.lat + 0.05).append("\",\"")
                .append(p.lon - 0.05).append("\",\"").append(p.lon + 0.05).append("\"]");
        if (address) {
            sb.append(",\"address\":{\"suburb\":").append(StubServers.json(p.district))
                    .append(",\"city\":").append(StubServers.json(p.name))
                    .append(",\"county\":").append(StubServers.json(p.region))
                    .append(",\"state\":").append(StubServers.json(p.region))
                    .append(",\"country\":\"New Zealand\",\"country_code\":\"nz\"}");
        }
        return sb.append('}').toString();
    }

    static StubServers.Reply nominatim(String path, Map<String, String> q) {
        if (path.startsWith("/reverse")) {
            Place p = nearest(Double.parseDouble(q.get("lat")), Double.parseDouble(q.get("lon")));
            return StubServers.Reply.json(nominatimObject(p, !"0".equals(q.get("addressdetails"))));
        }
        if (path.startsWith("/search")) {
            StringBuilder sb = new StringBuilder("[");
            for (Place p : search(q.get("q"), limit(q, 10))) {
                if (sb.length() > 1) sb.append(',');
                sb.append(nominatimObject(p, "1".equals(q.get("addressdetails"))));
            }
            return StubServers.Reply.json(sb.append(']').toString());
        }
        return StubServers.Reply.error(404, "Unknown Nominatim call " + path);
    }

    private static String photonFeature(Place p) {
        return "{\"type\":\"Feature\",\"geometry\":{\"type\":\"Point\",\"coordinates\":[" + p.lon + "," + p.lat + "]},"
                + "\"properties\":{\"osm_key\":" + StubServers.json(placeClass(p)) + ",\"osm_value\":" + StubServers.json(p.type)
                + ",\"name\":" + StubServers.json(p.name) + ",\"district\":" + StubServers.json(p.district)
                + ",\"city\":" + StubServers.json(p.name) + ",\"state\":" + StubServers.json(p.region)
                + ",\"country\":\"New Zealand\",\"countrycode\":\"NZ\",\"type\":" + StubServers.json(p.type) + "}}";
    }

    static StubServers.Reply photon(String path, Map<String, String> q) {
        List<Place> found;
        if (path.startsWith("/reverse")) found = List.of(nearest(Double.parseDouble(q.get("lat")), Double.parseDouble(q.get("lon"))));
        else if (path.startsWith("/api")) found = search(q.get("q"), limit(q, 15));
        else return StubServers.Reply.error(404, "Unknown Photon call " + path);
        StringBuilder sb = new StringBuilder("{\"type\":\"FeatureCollection\",\"features\":[");
        for (int i = 0; i < found.size(); i++) sb.append(i > 0 ? "," : "").append(photonFeature(found.get(i)));
        return StubServers.Reply.json(sb.append("]}").toString());
    }
}
