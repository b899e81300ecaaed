// Stand-in for the object storage service (OSS and S3 alike): an HTTP/1.1 server on 127.0.0.1 that
// takes whole-object PUTs and multipart uploads (initiate, part, complete, abort), keeps objects in
// memory under "bucket/key" (path style), and can be told to fail or to hold uploads. Signatures are
// not checked. Plain sockets: the JDK's HttpServer sends "Content-type", and the OSS SDK reads
// "Content-Type" by its exact name.
package stubs.storage;

import static java.nio.charset.StandardCharsets.UTF_8;

import java.io.*;
import java.math.BigInteger;
import java.net.*;
import java.security.MessageDigest;
import java.util.*;
import java.util.concurrent.*;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.*;

public final class StorageServer implements AutoCloseable {
    /** Stored objects by "bucket/key". */
    public final Map<String, byte[]> objects = new ConcurrentHashMap<>();
    /** Multipart uploads neither completed nor aborted: their parts by number. */
    public final Map<String, Map<Integer, byte[]>> uploads = new ConcurrentHashMap<>();
    /** PUTs waiting at the gate now. */
    public final AtomicInteger held = new AtomicInteger();
    /** When not 0, every request is answered with this status and an error body. */
    public volatile int failStatus;
    private volatile CountDownLatch gate;
    private final ServerSocket socket = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
    private final ExecutorService pool = Executors.newCachedThreadPool();

    public StorageServer() throws IOException {
        pool.execute(() -> {
            try {
                while (true) {
                    Socket s = socket.accept();
                    pool.execute(() -> serve(s));
                }
            } catch (IOException closed) {
                // stopped
            }
        });
    }

    public String endpoint() {
        return "http://127.0.0.1:" + socket.getLocalPort();
    }

    /** From now on PUTs wait, once their body is read, until open(). */
    public void hold() {
        gate = new CountDownLatch(1);
    }

    public void open() {
        CountDownLatch g = gate;
        gate = null;
        if (g != null) g.countDown();
    }

    @Override
    public void close() throws IOException {
        open();
        socket.close();
        pool.shutdownNow();
    }

    /** One request per connection. */
    private void serve(Socket s) {
        try (s) {
            DataInputStream in = new DataInputStream(new BufferedInputStream(s.getInputStream()));
            String[] request = line(in).split(" ");
            Map<String, String> headers = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
            for (String h = line(in); !h.isEmpty(); h = line(in)) headers.put(h.split(":")[0], h.substring(h.indexOf(':') + 1).trim());
            OutputStream out = s.getOutputStream();
            byte[] body = new byte[Integer.parseInt(headers.getOrDefault("Content-Length", "0"))];
            in.readFully(body);
            if (headers.getOrDefault("x-amz-content-sha256", "").startsWith("STREAMING-")) body = unchunk(body);
            String[] reply = handle(request[0], URI.create(request[1]), body); // status, headers, XML
            byte[] xml = reply[2].getBytes(UTF_8);
            out.write(("HTTP/1.1 " + reply[0] + " X\r\nConnection: close\r\nx-oss-request-id: r1\r\nx-amz-request-id: r1\r\n" + reply[1]
                    + (xml.length > 0 ? "Content-Type: application/xml\r\n" : "") + "Content-Length: " + xml.length + "\r\n\r\n").getBytes(UTF_8));
            out.write(xml);
        } catch (Exception e) {
            // the client went away
        }
    }

    private String[] handle(String method, URI uri, byte[] body) throws Exception {
        String path = uri.getPath().substring(1);
        String query = uri.getRawQuery() == null ? "" : uri.getRawQuery();
        String uploadId = param(query, "uploadId");
        CountDownLatch g = gate;
        if (g != null && method.equals("PUT")) {
            held.incrementAndGet();
            g.await(30, TimeUnit.SECONDS);
            held.decrementAndGet();
        }
        if (failStatus != 0) {
            return new String[]{"" + failStatus, "", "<Error><Code>AccessDenied</Code><Message>storage refused the request</Message>"
                    + "<RequestId>r1</RequestId></Error>"};
        }
        String bucketKey = "<Bucket>" + path.replaceFirst("/.*", "") + "</Bucket><Key>" + path.replaceFirst("[^/]*/", "") + "</Key>";
        if (method.equals("POST") && query.startsWith("uploads")) {
            String id = UUID.randomUUID().toString();
            uploads.put(id, new ConcurrentHashMap<>());
            return new String[]{"200", "", "<InitiateMultipartUploadResult>" + bucketKey + "<UploadId>" + id + "</UploadId></InitiateMultipartUploadResult>"};
        }
        if (method.equals("PUT")) {
            if (uploadId == null) {
                objects.put(path, body);
            } else {
                uploads.get(uploadId).put(Integer.valueOf(param(query, "partNumber")), body);
            }
            return new String[]{"200", "ETag: " + etag(body) + "\r\n", ""};
        }
        if (method.equals("POST") && uploadId != null) {
            // Complete: joins the parts that the request lists, in its order.
            ByteArrayOutputStream whole = new ByteArrayOutputStream();
            Matcher m = Pattern.compile("<PartNumber>(\\d+)</PartNumber>").matcher(new String(body, UTF_8));
            while (m.find()) whole.write(uploads.get(uploadId).get(Integer.valueOf(m.group(1))));
            uploads.remove(uploadId);
            objects.put(path, whole.toByteArray());
            return new String[]{"200", "", "<CompleteMultipartUploadResult>" + bucketKey + "<ETag>" + etag(whole.toByteArray())
                    + "</ETag></CompleteMultipartUploadResult>"};
        }
        if (method.equals("DELETE") && uploadId != null) {
            uploads.remove(uploadId);
            return new String[]{"204", "", ""};
        }
        return new String[]{"400", "", ""};
    }

    private static String param(String query, String name) {
        Matcher m = Pattern.compile("(?:^|&)" + name + "=([^&]*)").matcher(query);
        return m.find() ? m.group(1) : null;
    }

    private static String line(DataInputStream in) throws IOException {
        StringBuilder b = new StringBuilder();
        for (int c = in.read(); c != '\n'; c = in.read()) {
            if (c < 0) throw new IOException("closed");
            if (c != '\r') b.append((char) c);
        }
        return b.toString();
    }

    /** Decodes S3's signed chunks: "hex-size;chunk-signature=...\r\n" data "\r\n", up to size 0. */
    private static byte[] unchunk(byte[] in) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int i = 0; ; ) {
            int eol = i;
            while (in[eol] != '\r') eol++;
            int size = Integer.parseInt(new String(in, i, eol - i, UTF_8).split(";")[0], 16);
            if (size == 0) return out.toByteArray();
            out.write(in, eol + 2, size);
            i = eol + 2 + size + 2;
        }
    }

    private static String etag(byte[] data) throws Exception {
        return "\"" + String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(data))) + "\"";
    }
}
