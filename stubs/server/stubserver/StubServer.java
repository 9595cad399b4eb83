// Stand-in for the app's server, which cannot be had here. It answers every AppURL path on
// 127.0.0.1 from its own state (loaded fresh from stubs/server/seed.json per instance), plus
// /img/NAME.jpg with a small generated picture and /group/page with a plain group-buy page.
package stubserver;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import okhttp3.HttpUrl;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;

public class StubServer {
    private static final Logger LOG = Logger.getLogger(MockWebServer.class.getName());
    private final MockWebServer server = new MockWebServer();
    private final Api api;

    private StubServer() throws IOException {
        api = new Api(this);
    }

    /** Starts a new instance with fresh seed state on 127.0.0.1; port 0 picks a free port. */
    public static StubServer start(int port) throws IOException {
        LOG.setLevel(Level.WARNING);
        final StubServer s = new StubServer();
        s.server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                return s.handle(request);
            }
        });
        s.server.start(InetAddress.getByName("127.0.0.1"), port);
        return s;
    }

    public int port() {
        return server.getPort();
    }

    String base() {
        return "http://127.0.0.1:" + port();
    }

    /** The last SMS code made for that phone, or null. */
    public String codeFor(String phone) {
        synchronized (api) {
            return api.codes.get(phone);
        }
    }

    /** Ends every session: later calls that need a login answer 未登录. */
    public void expireSessions() {
        synchronized (api) {
            api.sessions.clear();
        }
    }

    /** How many requests have reached the stand-in so far. */
    public int requestCount() {
        return server.getRequestCount();
    }

    public void shutdown() throws IOException {
        server.shutdown();
    }

    MockResponse handle(RecordedRequest r) {
        HttpUrl url = r.getRequestUrl();
        String path = url.encodedPath();
        if (path.startsWith("/img/")) {
            return new MockResponse().addHeader("Content-Type", "image/png")
                    .setBody(new Buffer().write(png(path.hashCode())));
        }
        if (path.equals("/group/page")) {
            String html = "<html><body><h3>邻里拼团</h3><p>团号：" + url.queryParameter("grNumber") + "</p></body></html>";
            return new MockResponse().addHeader("Content-Type", "text/html; charset=utf-8").setBody(html);
        }
        JSONObject reply;
        String[] cookies;
        synchronized (api) {
            api.setCookies = null;
            try {
                String body = r.getBody().readUtf8();
                JSONObject json = body.trim().isEmpty() ? new JSONObject() : JSON.parseObject(body);
                reply = api.call(path, url, json, r.getHeader("Cookie"));
            } catch (RuntimeException e) {
                reply = Api.err(1, "请求有误");
            }
            cookies = api.setCookies;
        }
        if (reply == null) return new MockResponse().setResponseCode(404);
        MockResponse res = new MockResponse();
        if (cookies != null) {
            // Added before the body so they are the first two headers (the app reads value(0), value(1)).
            res.addHeader("Set-Cookie", cookies[0]).addHeader("Set-Cookie", cookies[1]);
        }
        return res.setBody(JSON.toJSONString(reply)).addHeader("Content-Type", "application/json; charset=utf-8");
    }

    /** An 8x8 PNG of one colour taken from the seed. */
    static byte[] png(int seed) {
        try {
            int rgb = 0x404040 | (seed & 0xbfbfbf);
            ByteArrayOutputStream raw = new ByteArrayOutputStream();
            for (int y = 0; y < 8; y++) {
                raw.write(0);
                for (int x = 0; x < 8; x++) {
                    raw.write(rgb >> 16 & 255);
                    raw.write(rgb >> 8 & 255);
                    raw.write(rgb & 255);
                }
            }
            Deflater d = new Deflater();
            d.setInput(raw.toByteArray());
            d.finish();
            byte[] buf = new byte[1024];
            int n = d.deflate(buf);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            DataOutputStream o = new DataOutputStream(out);
            o.write(new byte[]{(byte) 137, 80, 78, 71, 13, 10, 26, 10});
            chunk(o, "IHDR", new byte[]{0, 0, 0, 8, 0, 0, 0, 8, 8, 2, 0, 0, 0});
            chunk(o, "IDAT", java.util.Arrays.copyOf(buf, n));
            chunk(o, "IEND", new byte[0]);
            return out.toByteArray();
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    private static void chunk(DataOutputStream o, String type, byte[] data) throws IOException {
        byte[] t = type.getBytes("US-ASCII");
        CRC32 crc = new CRC32();
        crc.update(t);
        crc.update(data);
        o.writeInt(data.length);
        o.write(t);
        o.write(data);
        o.writeInt((int) crc.getValue());
    }

    public static void main(String[] args) throws Exception {
        StubServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("Server stand-in on " + s.base() + " (accounts 13800138000 / 13900139000, password 123456)");
        Thread.currentThread().join();
    }
}
