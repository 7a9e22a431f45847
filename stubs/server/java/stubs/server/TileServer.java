/*
 * Stand-in for the tile servers the map layers use (OSM, OpenTopoMap, LINZ, ESRI, Google, Bing, Thunderforest,
 * OpenSeaMap, Waymarked Trails, DOC and other WMS/WMTS services). Each tile is drawn from the request: the
 * tile address is read from the URL ({z}/{x}/{y} path, ESRI .../tile/{z}/{y}/{x}, Bing quadkey, x=&y=&z=
 * query, WMTS TileMatrix/TileRow/TileCol, WMS BBOX) and the image shows a colour from z/x/y, a grid and the
 * address as text. Also answers WMTS capabilities (read by the LINZ topo layer) and WMS GetLegendGraphic.
 */
package stubs.server;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

/**
 * Checks each request against the tile-address forms in a fixed order: legend request, WMTS
 * capabilities, WMS BBOX, WMTS TileMatrix query, x/y/z parameters, z/x/y path, then Bing quadkey.
 * The first form that matches decides the reply, and a request with no address gets a 404. Each
 * reply is built anew from the request alone, as a drawn PNG or JPEG or as capabilities XML, and
 * no state carries from one request to the next.
 */
final class TileServer {
    private static final Pattern ZXY = Pattern.compile("/(\\d{1,2})/(\\d+)/(\\d+)(?:@\\dx)?(\\.\\w+)?/?$");
    private static final Pattern QUADKEY = Pattern.compile("/[a-zA-Z]*([0-3]+)(\\.\\w+)?(?:&.*)?$");
    private static final double HALF_WORLD = 20037508.342789244;

    static {
        System.setProperty("java.awt.headless", "true");
    }

    private TileServer() {
    }

    static StubServers.Reply handle(String host, String path, String rawQuery) {
        Map<String, String> q = StubServers.query(rawQuery);
        String request = StubServers.param(q, "request");
        String all = (path + "?" + rawQuery).toLowerCase(Locale.ROOT);
        if (all.contains("getlegendgraphic")) {
            String layer = StubServers.param(q, "layer");
            return legend(layer != null ? layer : StubServers.param(q, "layers"));
        }
        if (path.toLowerCase(Locale.ROOT).endsWith("wmtscapabilities.xml")
                || ("GetCapabilities".equalsIgnoreCase(request) && "WMTS".equalsIgnoreCase(StubServers.param(q, "service")))) {
            return wmtsCapabilities(host, path);
        }
        String bbox = StubServers.param(q, "bbox");
        if (bbox != null) return wmsMap(q, bbox);

        String ext = extension(path, StubServers.param(q, "format"));
        String tm = StubServers.param(q, "TileMatrix");
        if (tm != null) {
            return tile(Integer.parseInt(tm.replaceAll(".*:", "")), Long.parseLong(StubServers.param(q, "TileCol")),
                    Long.parseLong(StubServers.param(q, "TileRow")), ext);
        }
        Matcher x = Pattern.compile("(?:^|[/?&])x=(\\d+)").matcher(path + "?" + rawQuery);
        Matcher y = Pattern.compile("(?:^|[/?&])y=(\\d+)").matcher(path + "?" + rawQuery);
        Matcher z = Pattern.compile("(?:^|[/?&])z=(\\d+)").matcher(path + "?" + rawQuery);
        if (x.find() && y.find() && z.find()) {
            return tile(Integer.parseInt(z.group(1)), Long.parseLong(x.group(1)), Long.parseLong(y.group(1)), ext);
        }
        Matcher m = ZXY.matcher(path);
        if (m.find()) {
            int zoom = Integer.parseInt(m.group(1));
            long a = Long.parseLong(m.group(2)), b = Long.parseLong(m.group(3));
            // ESRI MapServer tiles are addressed row (y) before column (x)
            boolean rowFirst = path.toLowerCase(Locale.ROOT).contains("/tile/");
            return tile(zoom, rowFirst ? b : a, rowFirst ? a : b, ext);
        }
        m = QUADKEY.matcher(path);
        if (m.find()) {
            String key = m.group(1);
            long tx = 0, ty = 0;
            for (char c : key.toCharArray()) {
                int d = c - '0';
                tx = tx * 2 + (d & 1);
                ty = ty * 2 + (d >> 1);
            }
            return tile(key.length(), tx, ty, ext);
        }
        return StubServers.Reply.error(404, "No tile address in " + path + "?" + rawQuery);
    }

    private static String extension(String path, String format) {
        String f = (format != null ? format : path).toLowerCase(Locale.ROOT);
        return f.endsWith(".jpg") || f.endsWith(".jpeg") || f.endsWith("/jpeg") || f.endsWith("/jpg") ? "jpg" : "png";
    }

    private static StubServers.Reply tile(int z, long x, long y, String ext) {
        float hue = ((x * 31 + y * 17 + z * 7) % 64) / 64f;
        return image(Color.getHSBColor(hue, 0.25f, 0.95f), z + "/" + x + "/" + y, 256, 256, ext);
    }

    /** WMS GetMap: the box is turned into the web-mercator tile it covers, for the colour and the label. */
    private static StubServers.Reply wmsMap(Map<String, String> q, String bbox) {
        String[] v = bbox.split(",");
        double minX = Double.parseDouble(v[0]), minY = Double.parseDouble(v[1]);
        double maxX = Double.parseDouble(v[2]), maxY = Double.parseDouble(v[3]);
        String srs = String.valueOf(StubServers.param(q, "srs") != null ? StubServers.param(q, "srs") : StubServers.param(q, "crs"));
        boolean degrees = srs.endsWith(":4326") || (Math.abs(maxX) <= 180 && Math.abs(maxY) <= 90);
        if (degrees) {
            if (srs.endsWith(":4326") && "1.3.0".equals(StubServers.param(q, "version"))) {
                double t = minX; minX = minY; minY = t;
                t = maxX; maxX = maxY; maxY = t;
            }
            minX = minX * HALF_WORLD / 180;
            maxX = maxX * HALF_WORLD / 180;
            minY = Math.log(Math.tan(Math.PI / 4 + Math.toRadians(minY) / 2)) * HALF_WORLD / Math.PI;
            maxY = Math.log(Math.tan(Math.PI / 4 + Math.toRadians(maxY) / 2)) * HALF_WORLD / Math.PI;
        }
        // Unlike a real WMS, which renders exactly the requested box at the requested width and
        // height, this reduces the box to the one web-mercator zoom whose tile width is nearest
        // the box width. Two different boxes over the same tile therefore come back looking alike;
        // for example, a box 2*HALF_WORLD wide gives z=0.
        int z = (int) Math.round(Math.log(2 * HALF_WORLD / Math.max(1e-6, maxX - minX)) / Math.log(2));
        double size = 2 * HALF_WORLD / (1L << z);
        long x = (long) Math.floor(((minX + maxX) / 2 + HALF_WORLD) / size);
        long y = (long) Math.floor((HALF_WORLD - (minY + maxY) / 2) / size);
        int w = parseInt(StubServers.param(q, "width"), 256), h = parseInt(StubServers.param(q, "height"), 256);
        float hue = ((x * 31 + y * 17 + z * 7) % 64) / 64f;
        Color c = Color.getHSBColor(hue, 0.6f, 0.9f);
        boolean transparent = "true".equalsIgnoreCase(StubServers.param(q, "transparent"));
        return image(transparent ? new Color(c.getRed(), c.getGreen(), c.getBlue(), 90) : c,
                StubServers.param(q, "layers") + " " + z + "/" + x + "/" + y, w, h, extension("", StubServers.param(q, "format")));
    }

    private static int parseInt(String s, int dflt) {
        try {
            return s == null ? dflt : Integer.parseInt(s);
        } catch (NumberFormatException e) {
            return dflt;
        }
    }

    /**
     * A real GetLegendGraphic returns the legend the server holds for that layer. Here any name,
     * or none (drawn as "Layer null"), gets the same 160x24 swatch, coloured from the hash of the
     * name.
     */
    private static StubServers.Reply legend(String layer) {
        BufferedImage img = new BufferedImage(160, 24, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = img.createGraphics();
        g.setColor(Color.getHSBColor((Math.abs(String.valueOf(layer).hashCode()) % 64) / 64f, 0.6f, 0.9f));
        g.fillRect(2, 4, 16, 16);
        g.setColor(Color.BLACK);
        g.setFont(new Font(Font.SANS_SERIF, Font.PLAIN, 12));
        g.drawString("Layer " + layer, 24, 17);
        g.dispose();
        return encode(img, "png");
    }

    private static StubServers.Reply image(Color fill, String label, int w, int h, String ext) {
        BufferedImage img = new BufferedImage(w, h, ext.equals("png") ? BufferedImage.TYPE_INT_ARGB : BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g.setColor(fill);
        g.fillRect(0, 0, w, h);
        g.setColor(new Color(0, 0, 0, 60));
        for (int i = 0; i <= w; i += w / 4) g.drawLine(i, 0, i, h);
        for (int i = 0; i <= h; i += h / 4) g.drawLine(0, i, w, i);
        g.setStroke(new BasicStroke(2));
        g.setColor(new Color(0, 0, 0, 140));
        g.drawRect(0, 0, w - 1, h - 1);
        g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 18));
        int tw = g.getFontMetrics().stringWidth(label);
        g.drawString(label, Math.max(2, (w - tw) / 2), h / 2 + 6);
        g.dispose();
        return encode(img, ext);
    }

    private static StubServers.Reply encode(BufferedImage img, String ext) {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ImageIO.write(img, ext, out);
            return new StubServers.Reply(200, ext.equals("png") ? "image/png" : "image/jpeg", out.toByteArray());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** A WMTS 1.0.0 document for the layer the path names, with a GLOBAL_MERCATOR matrix set on this host. */
    private static StubServers.Reply wmtsCapabilities(String host, String path) {
        String[] parts = path.split("/");
        String layer = parts.length > 2 ? parts[parts.length - 2] : "layer";
        String base = "https://" + host + path.substring(0, path.lastIndexOf('/') + 1);
        StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                + "<Capabilities xmlns=\"http://www.opengis.net/wmts/1.0\" xmlns:ows=\"http://www.opengis.net/ows/1.1\""
                + " xmlns:xlink=\"http://www.w3.org/1999/xlink\" version=\"1.0.0\">\n"
                + "<ows:ServiceIdentification><ows:Title>" + layer + "</ows:Title><ows:ServiceType>OGC WMTS</ows:ServiceType>"
                + "<ows:ServiceTypeVersion>1.0.0</ows:ServiceTypeVersion></ows:ServiceIdentification>\n<Contents>\n"
                + "<Layer><ows:Title>" + layer + "</ows:Title><ows:Identifier>" + layer + "</ows:Identifier>"
                + "<ows:WGS84BoundingBox><ows:LowerCorner>165.0 -48.0</ows:LowerCorner><ows:UpperCorner>179.9 -34.0</ows:UpperCorner></ows:WGS84BoundingBox>"
                + "<Style isDefault=\"true\"><ows:Identifier>default</ows:Identifier></Style><Format>image/png</Format>"
                + "<TileMatrixSetLink><TileMatrixSet>GLOBAL_MERCATOR</TileMatrixSet></TileMatrixSetLink>"
                + "<ResourceURL format=\"image/png\" resourceType=\"tile\" template=\"" + base
                + "GLOBAL_MERCATOR/{TileMatrix}/{TileCol}/{TileRow}.png\"/></Layer>\n"
                + "<TileMatrixSet><ows:Identifier>GLOBAL_MERCATOR</ows:Identifier><ows:SupportedCRS>urn:ogc:def:crs:EPSG::3857</ows:SupportedCRS>\n");
        for (int z = 0; z <= 19; z++) {
            sb.append("<TileMatrix><ows:Identifier>").append(z).append("</ows:Identifier><ScaleDenominator>")
                    .append(559082264.0287178 / (1L << z)).append("</ScaleDenominator><TopLeftCorner>")
                    .append(-HALF_WORLD).append(' ').append(HALF_WORLD).append("</TopLeftCorner><TileWidth>256</TileWidth>")
                    .append("<TileHeight>256</TileHeight><MatrixWidth>").append(1L << z).append("</MatrixWidth><MatrixHeight>")
                    .append(1L << z).append("</MatrixHeight></TileMatrix>\n");
        }
        return StubServers.Reply.xml(sb.append("</TileMatrixSet>\n</Contents>\n</Capabilities>\n").toString());
    }
}
