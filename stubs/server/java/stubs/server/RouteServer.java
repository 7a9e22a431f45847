/*
 * Stand-in for the route mediator (RouteMediatorEngine: "lon,lat;lon,lat&profile=..&alternatives=..&provider=all",
 * answered as MediatorRouteResult JSON) and the BRouter web API (maps.example/brouter?lonlats=lon,lat|lon,lat
 * &format=gpx|geojson). The route runs in straight legs between the given points with a point every 25 m,
 * elevations from StubServers.elevation and a travel time from the profile's speed.
 */
package stubs.server;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class RouteServer {
    private static final String PAIR = "-?\\d+(?:\\.\\d+)?,-?\\d+(?:\\.\\d+)?";
    private static final Pattern POINTS = Pattern.compile(PAIR + "(?:[;|]" + PAIR + ")+");

    private RouteServer() {
    }

    static StubServers.Reply handle(String path, String rawQuery) {
        // The points may sit in the path too: the mediator appends them right after its base URL.
        String request = URLDecoder.decode(path + "?" + rawQuery, StandardCharsets.UTF_8);
        Map<String, String> q = StubServers.query(request.replace('?', '&'));
        Matcher m = POINTS.matcher(request);
        if (!m.find()) return StubServers.Reply.error(400, "At least two lon,lat points are needed");
        List<double[]> given = new ArrayList<>();
        for (String pair : m.group().split("[;|]")) {
            String[] v = pair.split(",");
            given.add(new double[]{Double.parseDouble(v[1]), Double.parseDouble(v[0])});
        }
        String profile = String.valueOf(q.get("profile"));
        double speed = speed(profile);
        List<double[]> track = new ArrayList<>();
        List<Integer> legEnds = new ArrayList<>();
        track.add(given.get(0));
        for (int i = 1; i < given.size(); i++) {
            List<double[]> leg = MapServer.densify(List.of(given.get(i - 1), given.get(i)), 25);
            track.addAll(leg.subList(1, leg.size()));
            legEnds.add(track.size() - 1);
        }
        double[] cum = new double[track.size()];
        double ascent = 0, descent = 0;
        for (int i = 1; i < track.size(); i++) {
            double[] a = track.get(i - 1), b = track.get(i);
            cum[i] = cum[i - 1] + StubServers.distance(a[0], a[1], b[0], b[1]);
            double dh = StubServers.elevation(b[0], b[1]) - StubServers.elevation(a[0], a[1]);
            if (dh > 0) ascent += dh; else descent -= dh;
        }
        if (path.contains("brouter") || q.containsKey("lonlats")) {
            return "geojson".equals(q.get("format")) ? geoJson(track, cum, speed, ascent, profile)
                    : gpx(track, cum, legEnds, speed, profile);
        }
        return mediator(track, cum, legEnds, speed, ascent, descent);
    }

    /** Metres per second for the profile names of the mediator and BRouter. */
    private static double speed(String profile) {
        String p = profile.toLowerCase(Locale.ROOT);
        if (p.contains("car") || p.contains("driv")) return 60 / 3.6;
        if (p.contains("mountain") || p.contains("mtb")) return 12 / 3.6;
        if (p.contains("cycl") || p.contains("bike") || p.contains("trekking")) return 16 / 3.6;
        if (p.contains("hik")) return 4 / 3.6;
        return 5 / 3.6;
    }

    private static StubServers.Reply mediator(List<double[]> track, double[] cum, List<Integer> legEnds, double speed,
                                              double ascent, double descent) {
        double total = cum[cum.length - 1];
        StringBuilder ins = new StringBuilder();
        int start = 0;
        for (int k = 0; k < legEnds.size(); k++) {
            int end = legEnds.get(k);
            double d = cum[end] - cum[start];
            ins.append(k > 0 ? "," : "").append("{\"interval\":[").append(start).append(',').append(end)
                    .append("],\"type\":0,\"text\":").append(StubServers.json("Continue to point " + (k + 2)))
                    .append(",\"distance\":").append(round(d)).append(",\"duration\":").append(Math.round(d / speed * 1000)).append('}');
            start = end;
        }
        ins.append(",{\"interval\":[").append(start).append(',').append(start)
                .append("],\"type\":4,\"text\":\"Arrive at destination\",\"distance\":0,\"duration\":0}");
        return StubServers.Reply.json("{\"success\":true,\"routes\":[{\"provider\":\"stub\",\"distance\":" + round(total)
                + ",\"time\":" + Math.round(total / speed * 1000) + ",\"ascent\":" + round(ascent) + ",\"descent\":" + round(descent)
                + ",\"pathEncoded\":" + StubServers.json(MapServer.encode(track, true))
                + ",\"instructionsReference\":0,\"instructions\":[" + ins + "]}]}");
    }

    private static StubServers.Reply gpx(List<double[]> track, double[] cum, List<Integer> legEnds, double speed, String profile) {
        StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<gpx xmlns=\"http://www.topografix.com/GPX/1/1\""
                + " creator=\"BRouter stand-in\" version=\"1.1\">\n<rte>\n");
        int start = 0;
        for (int end : legEnds) {
            double[] p = track.get(end);
            sb.append(" <rtept lat=\"").append(p[0]).append("\" lon=\"").append(p[1]).append("\"><desc>Continue</desc><extensions><time>")
                    .append(Math.round((cum[end] - cum[start]) / speed)).append("</time><turn>C</turn><offset>").append(end)
                    .append("</offset></extensions></rtept>\n");
            start = end;
        }
        sb.append("</rte>\n<trk><name>brouter_").append(profile).append("_0</name><trkseg>\n");
        for (double[] p : track) {
            sb.append(" <trkpt lat=\"").append(p[0]).append("\" lon=\"").append(p[1]).append("\"><ele>")
                    .append(StubServers.elevation(p[0], p[1])).append("</ele></trkpt>\n");
        }
        return new StubServers.Reply(200, "application/gpx+xml; charset=utf-8",
                sb.append("</trkseg></trk>\n</gpx>\n").toString().getBytes(StandardCharsets.UTF_8));
    }

    private static StubServers.Reply geoJson(List<double[]> track, double[] cum, double speed, double ascent, String profile) {
        double total = cum[cum.length - 1];
        StringBuilder c = new StringBuilder();
        for (double[] p : track) {
            c.append(c.length() > 0 ? "," : "").append('[').append(p[1]).append(',').append(p[0]).append(',')
                    .append(StubServers.elevation(p[0], p[1])).append(']');
        }
        return StubServers.Reply.json("{\"type\":\"FeatureCollection\",\"features\":[{\"type\":\"Feature\",\"properties\":{"
                + "\"creator\":\"BRouter stand-in\",\"name\":" + StubServers.json("brouter_" + profile + "_0")
                + ",\"track-length\":\"" + Math.round(total) + "\",\"filtered ascend\":\"" + Math.round(ascent)
                + "\",\"total-time\":\"" + Math.round(total / speed) + "\"},\"geometry\":{\"type\":\"LineString\",\"coordinates\":["
                + c + "]}}]}");
    }

    private static double round(double v) {
        return Math.round(v * 10) / 10.0;
    }
}
