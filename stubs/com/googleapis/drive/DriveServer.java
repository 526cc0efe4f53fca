// Stand-in for Google's Drive v2 server (www.googleapis.com/drive/v2 and /upload/drive/v2): an HTTP server on the
// loopback address answering the calls DriveFile makes (files list with a parent or title filter, get, alt=media
// download, folder insert, resumable media upload, patch/update of title and parents, delete, about) from the folder
// <stubs.cloud.dir>/drive/<account>/ (cloudstubs.LocalCloud), the account told by the "token-<account>" bearer token
// that the Google sign-in stand-in hands out. A file's id is LocalCloud's id of its path; "root" is the account folder.
// Start: com.googleapis.drive.DriveServer [port], then run the app with -Dstubs.drive.url=<the printed url>.
package com.googleapis.drive;

import cloudstubs.LocalCloud;

import com.google.api.client.json.JsonFactory;
import com.google.api.client.json.jackson2.JacksonFactory;
import com.google.api.client.util.DateTime;
import com.google.api.services.drive.model.About;
import com.google.api.services.drive.model.File;
import com.google.api.services.drive.model.FileList;
import com.google.api.services.drive.model.ParentReference;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

public class DriveServer implements HttpHandler {
    public static final String FOLDER = "application/vnd.google-apps.folder";
    private static final Pattern PARENT = Pattern.compile("'([^']*)' in parents");
    private static final Pattern TITLE = Pattern.compile("title contains '([^']*)'");
    private static final Pattern RANGE = Pattern.compile("bytes (?:(\\d+)-(\\d+)|\\*)/(\\d+|\\*)");

    private final HttpServer server;
    private final JsonFactory json = JacksonFactory.getDefaultInstance();
    private final Map<String, java.io.File> uploads = new HashMap<>();

    /** Listens on the loopback address; port 0 picks a free one. */
    public DriveServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this);
        server.start();
    }

    public static void main(String[] args) throws IOException {
        DriveServer s = new DriveServer(args.length > 0 ? Integer.parseInt(args[0]) : 8089);
        System.out.println("Drive server for " + new LocalCloud("drive", "").root + " at " + s.getRootUrl());
    }

    /** The value for Drive.Builder#setRootUrl. */
    public String getRootUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        server.stop(0);
    }

    @Override
    public void handle(HttpExchange ex) throws IOException {
        try {
            String method = ex.getRequestMethod();
            String override = ex.getRequestHeaders().getFirst("X-HTTP-Method-Override");
            if (override != null)
                method = override;
            String[] p = ex.getRequestURI().getPath().substring(1).split("/");
            Map<String, String> q = query(ex.getRequestURI().getRawQuery());
            // links handed out in thumbnailLink and webContentLink load without a token: /thumb|uc/<account>/<id>
            if (p.length == 3 && (p[0].equals("thumb") || p[0].equals("uc"))) {
                // The =s size suffix is stripped and the file is sent whole, where Drive would
                // send a scaled image.
                sendFile(ex, file(new LocalCloud("drive", p[1]), p[2].replaceFirst("=s\\d+$", "")));
                return;
            }
            String auth = ex.getRequestHeaders().getFirst("Authorization");
            // Any token of the form token-<account> is accepted without a check, whereas real
            // Drive verifies the OAuth token.
            if (auth == null || !auth.startsWith("Bearer token-")) {
                error(ex, 401, "Login Required");
                return;
            }
            String account = auth.substring("Bearer token-".length());
            LocalCloud home = new LocalCloud("drive", account);
            // the client fetches alt=media from download/drive/v2/...
            String path = String.join("/", p).replaceFirst("^download/", "");
            if (path.equals("drive/v2/about")) {
                // Only the two quota fields are filled; Drive's about resource carries many more,
                // such as the user.
                send(ex, 200, new About().setQuotaBytesUsed(home.used()).setQuotaBytesTotal(home.used() + home.free()));
            } else if (path.equals("drive/v2/files") && method.equals("GET")) {
                list(ex, account, home, q.get("q"));
            } else if (path.equals("drive/v2/files") && method.equals("POST")) {
                File meta = json.fromInputStream(body(ex), File.class);
                java.io.File f = home.child(file(home, meta.getParents().get(0).getId()), meta.getTitle());
                // A title already in the folder fails with 409, while Drive itself allows several
                // files with one title.
                if (FOLDER.equals(meta.getMimeType()) ? !f.mkdir() : !f.createNewFile())
                    error(ex, 409, "Could not create " + meta.getTitle());
                else
                    send(ex, 200, meta(account, home, f));
            } else if (path.equals("upload/drive/v2/files") && method.equals("POST")) {
                File meta = json.fromInputStream(body(ex), File.class);
                java.io.File f = home.child(file(home, meta.getParents().get(0).getId()), meta.getTitle());
                // Starting an upload creates or empties the named file at once; Drive adds a new
                // file only when the upload completes.
                new java.io.FileOutputStream(f).close();
                String id = Long.toString(System.nanoTime());
                uploads.put(id, f);
                ex.getResponseHeaders().set("Location", getRootUrl() + "upload/drive/v2/files?uploadType=resumable&upload_id=" + id);
                ex.sendResponseHeaders(200, -1);
            } else if (path.equals("upload/drive/v2/files") && method.equals("PUT")) {
                upload(ex, account, home, uploads.get(q.get("upload_id")));
            } else if (path.matches("drive/v2/files/[^/]+")) {
                String id = path.substring("drive/v2/files/".length());
                java.io.File f = file(home, id);
                if (method.equals("GET")) {
                    if ("media".equals(q.get("alt")))
                        sendFile(ex, f);
                    else
                        send(ex, 200, meta(account, home, f));
                } else if (method.equals("DELETE")) {
                    LocalCloud.delete(f);
                    ex.sendResponseHeaders(204, -1);
                } else if (method.equals("PATCH") || method.equals("PUT")) {
                    File meta = json.fromInputStream(body(ex), File.class);
                    java.io.File dir = meta.getParents() != null ? file(home, meta.getParents().get(0).getId()) : f.getParentFile();
                    java.io.File to = home.child(dir, meta.getTitle() != null ? meta.getTitle() : f.getName());
                    // A move onto an existing name fails with 409, unlike Drive, where titles need
                    // not be unique.
                    if (!to.equals(f) && (to.exists() || !f.renameTo(to)))
                        error(ex, 409, "Could not move to " + to.getName());
                    else
                        send(ex, 200, meta(account, home, to));
                } else {
                    error(ex, 405, method);
                }
            } else {
                error(ex, 404, "Not found: " + path);
            }
        } catch (java.io.FileNotFoundException e) {
            error(ex, 404, "File not found: " + e.getMessage());
        } catch (Exception e) {
            error(ex, 500, String.valueOf(e));
        } finally {
            ex.close();
        }
    }

    /** Children of the "'<id>' in parents" folder, or every file below the account whose title contains the text. */
    private void list(HttpExchange ex, String account, LocalCloud home, String query) throws IOException {
        List<File> items = new ArrayList<>();
        // Only the first parent or title clause is read and other terms are ignored; with neither,
        // the list is empty, whereas Drive would list all files.
        Matcher parent = PARENT.matcher(query == null ? "" : query);
        Matcher title = TITLE.matcher(query == null ? "" : query);
        if (parent.find()) {
            for (java.io.File c : LocalCloud.children(file(home, parent.group(1))))
                items.add(meta(account, home, c));
        } else if (title.find()) {
            for (java.io.File c : home.search(home.root, title.group(1), new ArrayList<java.io.File>()))
                items.add(meta(account, home, c));
        }
        // Results are never paged, so nextPageToken is absent; Drive pages long lists.
        send(ex, 200, new FileList().setItems(items));
    }

    /** One chunk of a resumable upload: 308 with the Range received so far, or the file's metadata when complete. */
    private void upload(HttpExchange ex, String account, LocalCloud home, java.io.File f) throws IOException {
        Matcher m = RANGE.matcher(String.valueOf(ex.getRequestHeaders().getFirst("Content-Range")));
        if (f == null || !m.matches()) {
            error(ex, 400, "Bad upload");
            return;
        }
        long end = -1;
        if (m.group(1) != null) {
            try (RandomAccessFile out = new RandomAccessFile(f, "rw")) {
                out.seek(Long.parseLong(m.group(1)));
                out.write(IOUtils.toByteArray(body(ex)));
            }
            end = Long.parseLong(m.group(2));
        }
        if (m.group(3).equals("*") || end + 1 < Long.parseLong(m.group(3))) {
            ex.getResponseHeaders().set("Range", "bytes=0-" + end);
            ex.sendResponseHeaders(308, -1);
        } else {
            uploads.values().remove(f);
            send(ex, 200, meta(account, home, f));
        }
    }

    private java.io.File file(LocalCloud home, String id) throws IOException {
        return home.existing("root".equals(id) ? "" : LocalCloud.path(id));
    }

    private String id(LocalCloud home, java.io.File f) throws IOException {
        String rel = home.rel(f);
        return rel.isEmpty() ? "root" : LocalCloud.id(rel);
    }

    private File meta(String account, LocalCloud home, java.io.File f) throws IOException {
        String id = id(home, f);
        boolean root = id.equals("root");
        File m = new File().setId(id).setTitle(root ? "My Drive" : f.getName())
                .setModifiedDate(new DateTime(f.lastModified())).setLabels(new File.Labels().setTrashed(false));
        if (!root) {
            String parent = id(home, f.getParentFile());
            m.setParents(Collections.singletonList(new ParentReference().setId(parent).setIsRoot(parent.equals("root"))));
        }
        if (f.isDirectory())
            return m.setMimeType(FOLDER);
        String mime = LocalCloud.mime(f);
        m.setMimeType(mime).setFileSize(f.length()).setMd5Checksum(LocalCloud.md5(f))
                .setDownloadUrl(getRootUrl() + "drive/v2/files/" + id + "?alt=media")
                .setWebContentLink(getRootUrl() + "uc/" + account + "/" + id);
        if (mime.startsWith("image/"))
            m.setThumbnailLink(getRootUrl() + "thumb/" + account + "/" + id + "=s220");
        return m;
    }

    private static Map<String, String> query(String raw) throws IOException {
        Map<String, String> q = new HashMap<>();
        if (raw != null)
            for (String kv : raw.split("&")) {
                int i = kv.indexOf('=');
                if (i > 0)
                    q.put(kv.substring(0, i), URLDecoder.decode(kv.substring(i + 1), "UTF-8"));
            }
        return q;
    }

    /** The request body; the client gzips what it sends. */
    private static InputStream body(HttpExchange ex) throws IOException {
        boolean gzip = "gzip".equals(ex.getRequestHeaders().getFirst("Content-Encoding"));
        return gzip ? new GZIPInputStream(ex.getRequestBody()) : ex.getRequestBody();
    }

    private void send(HttpExchange ex, int code, Object body) throws IOException {
        byte[] bytes = json.toByteArray(body);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        ex.sendResponseHeaders(code, bytes.length);
        ex.getResponseBody().write(bytes);
    }

    private void sendFile(HttpExchange ex, java.io.File f) throws IOException {
        if (!f.isFile()) {
            error(ex, 404, "File not found");
            return;
        }
        ex.sendResponseHeaders(200, f.length() == 0 ? -1 : f.length());
        try (OutputStream out = ex.getResponseBody()) {
            FileUtils.copyFile(f, out);
        }
    }

    private void error(HttpExchange ex, int code, String message) throws IOException {
        // The error body has only code and message, without the errors array Drive also sends.
        Map<String, Object> err = new HashMap<>();
        err.put("code", code);
        err.put("message", message);
        send(ex, code, Collections.singletonMap("error", err));
    }
}
