// Shared by the Dropbox, OneDrive and Amazon Cloud Drive stand-ins: an account's files live in
// <stubs.cloud.dir>/<provider>/<account>/ on this machine (default base ${java.io.tmpdir}/cloud-stubs).
package cloudstubs;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;

public final class LocalCloud {
    public interface Progress {
        void onProgress(long done, long total);
    }

    private static final Map<String, String> MD5S = new ConcurrentHashMap<>();
    public final String provider, account;
    public final File root;

    public LocalCloud(String provider, String account) {
        this.provider = provider;
        this.account = account;
        root = new File(base(), provider + File.separator + account);
        root.mkdirs();
    }

    static File base() {
        return new File(System.getProperty("stubs.cloud.dir",
                System.getProperty("java.io.tmpdir") + File.separator + "cloud-stubs")).getAbsoluteFile();
    }

    /** The account a sign-in stand-in signs in as: system property stubs.cloud.account, default "user". */
    public static String signedInAccount() {
        return System.getProperty("stubs.cloud.account", "user");
    }

    /** A path relative to the account folder ("", "/a", "a//b" ...), kept inside it. */
    public File file(String rel) throws IOException {
        File f = new File(root, rel).getCanonicalFile();
        String r = root.getCanonicalPath();
        if (!f.getPath().equals(r) && !f.getPath().startsWith(r + File.separator))
            throw new IOException("Outside the account folder: " + rel);
        return f;
    }

    public File existing(String rel) throws IOException {
        File f = file(rel);
        if (!f.exists())
            throw new FileNotFoundException(rel);
        return f;
    }

    public File child(File dir, String name) throws IOException {
        return file(rel(dir) + "/" + name);
    }

    /** "" for the account folder, else "a/b" with '/' separators. */
    public String rel(File f) throws IOException {
        return root.getCanonicalFile().toPath().relativize(f.getCanonicalFile().toPath()).toString().replace(File.separatorChar, '/');
    }

    /** Item ids encode the relative path (URL-safe Base64, no '/'), so they survive URIs and need no index. */
    public static String id(String rel) {
        return Base64.getUrlEncoder().withoutPadding().encodeToString(rel.getBytes(StandardCharsets.UTF_8));
    }

    public static String path(String id) {
        return new String(Base64.getUrlDecoder().decode(id), StandardCharsets.UTF_8);
    }

    /** Moves f to <base>/.trash/<provider>/<account>/<its path>, replacing an earlier trashed copy. */
    public void trash(File f) throws IOException {
        File t = new File(base(), ".trash" + File.separator + provider + File.separator + account + File.separator + rel(f));
        delete(t);
        t.getParentFile().mkdirs();
        Files.move(f.toPath(), t.toPath());
    }

    /** A new empty file for an upload in progress, on the same disk as the accounts. */
    public File staging() throws IOException {
        File dir = new File(base(), ".staging");
        dir.mkdirs();
        return File.createTempFile("upload", null, dir);
    }

    public List<File> search(File dir, String query, List<File> out) {
        for (File f : children(dir)) {
            if (f.getName().toLowerCase(Locale.ROOT).contains(query.toLowerCase(Locale.ROOT)))
                out.add(f);
            if (f.isDirectory())
                search(f, query, out);
        }
        return out;
    }

    public long used() {
        return size(root);
    }

    public long free() {
        return root.getUsableSpace();
    }

    public static File[] children(File dir) {
        File[] kids = dir.listFiles();
        if (kids == null)
            return new File[0];
        Arrays.sort(kids);
        return kids;
    }

    public static long size(File f) {
        long n = f.isFile() ? f.length() : 0;
        for (File k : children(f))
            n += size(k);
        return n;
    }

    public static void delete(File f) {
        for (File k : children(f))
            delete(k);
        f.delete();
    }

    /** Copies a file or a whole folder; fails if the target exists. */
    public static void copy(File from, File to) throws IOException {
        Files.copy(from.toPath(), to.toPath());
        for (File k : children(from))
            copy(k, new File(to, k.getName()));
    }

    public static long copy(InputStream in, OutputStream out, long total, Progress progress) throws IOException {
        byte[] buf = new byte[64 * 1024];
        long done = 0;
        for (int n; (n = in.read(buf)) >= 0; ) {
            out.write(buf, 0, n);
            done += n;
            if (progress != null)
                progress.onProgress(done, total);
        }
        return done;
    }

    public static void write(InputStream in, File to, long total, Progress progress) throws IOException {
        try (OutputStream out = new FileOutputStream(to)) {
            copy(in, out, total, progress);
        }
    }

    public static String mime(File f) {
        if (f.isDirectory())
            return null;
        String m = URLConnection.guessContentTypeFromName(f.getName());
        return m != null ? m : "application/octet-stream";
    }

    public static String md5(File f) throws IOException {
        String key = f.getPath() + ":" + f.length() + ":" + f.lastModified(), md5 = MD5S.get(key);
        if (md5 == null) {
            try (InputStream in = new FileInputStream(f)) {
                MessageDigest md = MessageDigest.getInstance("MD5");
                byte[] buf = new byte[64 * 1024];
                for (int n; (n = in.read(buf)) >= 0; )
                    md.update(buf, 0, n);
                md5 = String.format("%032x", new BigInteger(1, md.digest()));
            } catch (java.security.NoSuchAlgorithmException e) {
                throw new IOException(e);
            }
            MD5S.put(key, md5);
        }
        return md5;
    }

    public static String date(long millis, String pattern) {
        SimpleDateFormat df = new SimpleDateFormat(pattern, Locale.US);
        df.setTimeZone(TimeZone.getTimeZone("UTC"));
        return df.format(millis);
    }

    /** The image scaled down to fit width x height, as PNG. */
    public static byte[] thumbnail(File f, int width, int height) throws IOException {
        Bitmap b = BitmapFactory.decodeFile(f.getPath());
        if (b == null)
            throw new IOException("Not an image: " + f.getName());
        float s = Math.min(1f, Math.min((float) width / b.getWidth(), (float) height / b.getHeight()));
        Bitmap t = Bitmap.createScaledBitmap(b, Math.max(1, Math.round(b.getWidth() * s)), Math.max(1, Math.round(b.getHeight() * s)), true);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        t.compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }
}
