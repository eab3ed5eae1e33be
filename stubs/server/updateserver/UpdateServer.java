// Stand-in for the loader's update server and the report servers, which can't be had here.
// It runs in-process on a loopback port and is the JVM's HTTP proxy, so the code's fixed
// ".example" hosts reach it. Every answer is computed from the files it serves and the request:
// the self-update and rrgdev checks, the patch XML, the files (with Content-Length and byte
// ranges) and the report pages. Each request is printed and recorded. A test can make it ignore
// byte ranges, or break one range's connection midway.
package updateserver;

import java.io.BufferedReader;
import java.io.File;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class UpdateServer {
    public static final String UPDATE_HOST = "http://update.nceo.example";

    private final Map<String, File> files = new HashMap<String, File>();
    private final Map<String, String> checksums = new HashMap<String, String>();
    private final List<String> requests = new ArrayList<String>();
    private final List<Socket> open = new ArrayList<Socket>();
    private ServerSocket serverSocket;

    private String resourceVersion;
    private String resourceZip;
    private String runtimeZip;
    private String runtimeApk;
    private String selfApk;
    private int selfVersion;
    private String rrgdevApk;
    private int rrgdevVersion;
    private int reportStatus = 200;
    private boolean ignoreRanges;
    private long brokenRangeFrom = -1;

    /** The game resources zip and its version: the patch XML's version and link. */
    public synchronized void publishResources(String version, File zip) throws IOException {
        resourceVersion = version;
        resourceZip = publish(zip);
    }

    /** The runtime library zip: the patch XML's airsolink. */
    public synchronized void publishRuntimeZip(File zip) throws IOException {
        runtimeZip = publish(zip);
    }

    /** The runtime APK: the patch XML's airlink. */
    public synchronized void publishRuntimeApk(File apk) throws IOException {
        runtimeApk = publish(apk);
    }

    /** An app update offered by the self-update check. */
    public synchronized void publishSelfUpdate(File apk, int versionCode) throws IOException {
        selfApk = publish(apk);
        selfVersion = versionCode;
    }

    /** An app update offered by the rrgdev check. */
    public synchronized void publishRrgdevUpdate(File apk, int versionCode) throws IOException {
        rrgdevApk = publish(apk);
        rrgdevVersion = versionCode;
    }

    /** The status the report pages answer with: 200, or an error to make reports fail. */
    public synchronized void setReportStatus(int status) {
        reportStatus = status;
    }

    /** Answers every file request with the whole file and 200, as a server without byte ranges does. */
    public synchronized void ignoreRanges() {
        ignoreRanges = true;
    }

    /** Resets the connection of the range request starting at the given byte after its first 4 KiB. */
    public synchronized void breakRangeFrom(long from) {
        brokenRangeFrom = from;
    }

    /** Every request so far, as absolute URLs, each followed by its byte range if it asks one. */
    public synchronized List<String> requests() {
        return new ArrayList<String>(requests);
    }

    public synchronized List<String> requests(String containing) {
        List<String> found = new ArrayList<String>();
        for (String request : requests) {
            if (request.contains(containing)) {
                found.add(request);
            }
        }
        return found;
    }

    /** Files are served under /files/ by name; the checksum is taken when the file is published. */
    private String publish(File file) throws IOException {
        files.put(file.getName(), file);
        checksums.put(file.getName(), md5(file));
        return UPDATE_HOST + "/files/" + file.getName();
    }

    public int start() throws IOException {
        serverSocket = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        Thread acceptor = new Thread(new Runnable() {
            public void run() {
                while (!serverSocket.isClosed()) {
                    try {
                        final Socket socket = serverSocket.accept();
                        synchronized (open) {
                            open.add(socket);
                        }
                        Thread handler = new Thread(new Runnable() {
                            public void run() {
                                handle(socket);
                            }
                        }, "update-server-connection");
                        handler.setDaemon(true);
                        handler.start();
                    } catch (IOException e) {
                        return;
                    }
                }
            }
        }, "update-server");
        acceptor.setDaemon(true);
        acceptor.start();
        return serverSocket.getLocalPort();
    }

    /** Points the JVM's HTTP proxy at this server, so that every host of the code reaches it. */
    public void useAsProxy() {
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(serverSocket.getLocalPort()));
    }

    public void stop() throws IOException {
        serverSocket.close();
        synchronized (open) {
            for (Socket socket : open) {
                socket.close();
            }
            open.clear();
        }
    }

    private void handle(Socket socket) {
        try {
            BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(),
                    StandardCharsets.ISO_8859_1));
            String requestLine = in.readLine();
            if (requestLine == null) {
                return;
            }
            Map<String, String> headers = new HashMap<String, String>();
            String line;
            while ((line = in.readLine()) != null && line.length() > 0) {
                int colon = line.indexOf(':');
                if (colon > 0) {
                    headers.put(line.substring(0, colon).trim().toLowerCase(), line.substring(colon + 1).trim());
                }
            }
            String[] parts = requestLine.split(" ");
            String target = parts.length > 1 ? parts[1] : "/";
            String url = target.startsWith("/") ? "http://" + headers.get("host") + target : target;
            String range = headers.get("range");
            synchronized (this) {
                requests.add(url + (range != null ? " " + range : ""));
            }
            System.out.println("[update server] " + parts[0] + " " + url + (range != null ? " " + range : ""));
            OutputStream out = socket.getOutputStream();
            synchronized (this) {
                if (range != null && range.startsWith("bytes=" + brokenRangeFrom + "-")) {
                    socket.setSoLinger(true, 0);
                    out = new FilterOutputStream(out) {
                        private int left = 4096;

                        @Override
                        public void write(int b) throws IOException {
                            if (left-- == 0) {
                                throw new IOException("connection broken");
                            }
                            super.write(b);
                        }
                    };
                }
                if (ignoreRanges) {
                    range = null;
                }
            }
            respond(out, url, range);
        } catch (IOException e) {
            // the client went away, as the loader's length checks do after reading the headers
        } finally {
            try {
                socket.close();
            } catch (IOException ignored) {
            }
            synchronized (open) {
                open.remove(socket);
            }
        }
    }

    private void respond(OutputStream out, String url, String range) throws IOException {
        Matcher m = Pattern.compile("https?://[^/]+(/[^?]*)\\??(.*)").matcher(url);
        String path = m.matches() ? m.group(1) : "/";
        Map<String, String> query = parseQuery(m.matches() ? m.group(2) : "");
        synchronized (this) {
            if (path.equals("/self/check")) {
                int version = Integer.parseInt(query.get("version"));
                boolean update = selfApk != null && selfVersion > version;
                String body = "{\"update\":" + update + (update ? ",\"data\":{\"version\":\"" + selfVersion
                        + "\",\"url\":\"" + selfApk + "\"}" : "") + "}";
                send(out, 200, "application/json", body);
                return;
            }
            if (path.equals("/rrgdev/check")) {
                int version = Integer.parseInt(query.get("versionCode"));
                boolean latest = rrgdevApk == null || rrgdevVersion <= version;
                String body = "{\"isLatestVersion\":" + latest + (latest ? "" : ",\"latestVersionInfo\":{\"versionName\":\""
                        + rrgdevVersion + ".0\",\"versionCode\":\"" + rrgdevVersion + "\",\"downloadUrl\":\"" + rrgdevApk
                        + "\"}") + "}";
                send(out, 200, "application/json", body);
                return;
            }
            if (path.equals("/szcsj/patch.xml")) {
                StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<patch>\n");
                if (resourceZip != null) {
                    xml.append("  <version ver=\"").append(resourceVersion).append("\"/>\n");
                    xml.append("  <link link=\"").append(resourceZip).append("\" checksum=\"")
                            .append(checksumOf(resourceZip)).append("\"/>\n");
                }
                if (runtimeApk != null) {
                    xml.append("  <airlink airlink=\"").append(runtimeApk).append("\"/>\n");
                }
                if (runtimeZip != null) {
                    xml.append("  <airsolink airsolink=\"").append(runtimeZip).append("\" checksum=\"")
                            .append(checksumOf(runtimeZip)).append("\"/>\n");
                }
                send(out, 200, "text/xml", xml.append("</patch>\n").toString());
                return;
            }
        }
        if (path.startsWith("/files/")) {
            File file;
            synchronized (this) {
                file = files.get(path.substring("/files/".length()));
            }
            sendFile(out, file, range);
        } else if (path.endsWith(".html")) {
            int status;
            synchronized (this) {
                status = reportStatus;
            }
            send(out, status, "text/plain", status == 200 ? "ok " + path.substring(1) : "error " + status);
        } else {
            send(out, 404, "text/plain", "not found: " + path);
        }
    }

    private String checksumOf(String link) {
        return checksums.get(link.substring(link.lastIndexOf('/') + 1));
    }

    private void sendFile(OutputStream out, File file, String range) throws IOException {
        if (file == null || !file.isFile()) {
            send(out, 404, "text/plain", "no such file");
            return;
        }
        long length = file.length();
        long from = 0;
        long to = length - 1;
        int status = 200;
        String extra = "";
        if (range != null) {
            // A suffix range such as bytes=-500 gets 416 here, while an HTTP server following RFC
            // 7233 answers it with the file's tail.
            Matcher m = Pattern.compile("bytes=(\\d+)-(\\d*)").matcher(range);
            if (!m.matches() || Long.parseLong(m.group(1)) >= length) {
                send(out, 416, "text/plain", "bad range " + range);
                return;
            }
            from = Long.parseLong(m.group(1));
            if (m.group(2).length() > 0) {
                to = Math.min(to, Long.parseLong(m.group(2)));
            }
            status = 206;
            extra = "Content-Range: bytes " + from + "-" + to + "/" + length + "\r\n";
        }
        writeHead(out, status, "application/octet-stream", to - from + 1, extra);
        RandomAccessFile in = new RandomAccessFile(file, "r");
        try {
            in.seek(from);
            byte[] buffer = new byte[8192];
            long left = to - from + 1;
            while (left > 0) {
                int n = in.read(buffer, 0, (int) Math.min(buffer.length, left));
                if (n < 0) {
                    break;
                }
                out.write(buffer, 0, n);
                left -= n;
            }
            out.flush();
        } finally {
            in.close();
        }
    }

    private void send(OutputStream out, int status, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        writeHead(out, status, type + "; charset=utf-8", bytes.length, "");
        out.write(bytes);
        out.flush();
    }

    private void writeHead(OutputStream out, int status, String type, long length, String extra) throws IOException {
        String reason = status == 200 ? "OK" : status == 206 ? "Partial Content" : status == 404 ? "Not Found" : "Error";
        String head = "HTTP/1.1 " + status + " " + reason + "\r\nContent-Type: " + type + "\r\nContent-Length: "
                + length + "\r\n" + extra + "Connection: close\r\n\r\n";
        out.write(head.getBytes(StandardCharsets.ISO_8859_1));
    }

    private static Map<String, String> parseQuery(String query) throws IOException {
        Map<String, String> params = new HashMap<String, String>();
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                params.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return params;
    }

    public static String md5(File file) throws IOException {
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            InputStream in = Files.newInputStream(file.toPath());
            try {
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    md.update(buffer, 0, n);
                }
            } finally {
                in.close();
            }
            StringBuilder hex = new StringBuilder();
            for (byte b : md.digest()) {
                hex.append(String.format("%02x", b & 0xff));
            }
            return hex.toString();
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IOException(e);
        }
    }
}
