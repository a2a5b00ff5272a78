/*
 * Downloads one resource to a temporary file next to its target, checks the byte count against the
 * expected size, and only then moves it into place. A partial or wrong-size download therefore
 * never replaces the local file. download wraps fetch and copy, reports the outcome through a
 * DLRTrack event carrying a start time, and returns an AlResult whose code is 3 for every failure.
 */
package com.mivaria.operate.impl.dlr;

import com.mivaria.operate.provider.ApiProvider;
import com.mivaria.operate.support.AlResult;
import com.mivaria.operate.support.network.Method;
import com.mivaria.operate.support.network.Request;
import com.mivaria.operate.support.persist.SdkFileIO;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

/**
 * DLR 文件下载器，通过 HttpURLConnection 下载远程资源到指定本地路径。
 */
class DLRDownloader {

    public static final int CONNECT_TIMEOUT = 10000;
    public static final int READ_TIMEOUT = 30000;
    public static final int BUFFER_SIZE = 16384;

    /* 下载到临时文件，校验大小后覆盖本地文件 */
    public static AlResult<Void> download(String name, String url, File target, long size) {
        File temp;

        try {
            SdkFileIO.mkdirsIfNeed(target.getParentFile());

            // Created in the target's own directory so renameTo stays within one file system; if
            // this step fails, no tracking event is sent.
            temp = File.createTempFile("dlr_", ".tmp", target.getParentFile());
        } catch (IOException e) {
            return new AlResult<>(3, false, e.getMessage());
        }

        DLRTrack downloadTrack = DLRTrack.startDownload(name);

        AlResult<Void> result = AlResult.OK;
        try {
            fetch(url, temp);
            if (temp.length() != size) {
                result = new AlResult<>(
                        3,
                        false,
                        String.format(Locale.CHINA,
                                "size mismatch: expected=%d actual=%d url=%s",
                                size, temp.length(), url));
            } else if (!temp.renameTo(target)) {
                // renameTo can fail, for instance when the platform refuses to replace an existing
                // target, so the bytes are copied instead.
                copy(temp, target);
            }
        } catch (IOException e) {
            result = new AlResult<>(3, false, e.getMessage());
        } finally {
            // Runs on success and failure alike, so the temporary file is removed whether it was
            // rejected, renamed or copied.
            SdkFileIO.rm(temp);
        }

        downloadTrack.report(result);

        return result;
    }

    public static void fetch(String url, File file) throws IOException {
        HttpURLConnection connection = null;
        try {
            // An absolute url keeps its own host, because the URL constructor ignores the context
            // when the spec has a scheme.
            Request request = Request.get()
                    .recoverable(false)
                    // A url given as a path resolves against the configured api domain.
                    .api(new URL(new URL(ApiProvider.apiDomain), url).toString())
                    .header("referer", "https://sdk.publisher.example");

            request.print();

            connection = Method.GET.openConnection(request);

            int response = connection.getResponseCode();
            if(response == HttpURLConnection.HTTP_OK) {
                try (
                        InputStream is = connection.getInputStream();
                        FileOutputStream fos = new FileOutputStream(file)
                ) {
                    byte[] buf = new byte[BUFFER_SIZE];

                    int n;
                    while((n = is.read(buf)) != -1) {
                        fos.write(buf, 0, n);
                    }
                }
            } else {
                // Any status other than 200, including other 2xx codes, fails the download;
                // download then discards the temporary file.
                throw new IOException("HTTP " + response + " for " + url);
            }
        } finally {
            if(connection != null) connection.disconnect();
        }
    }

    public static void copy(File src, File dst) throws IOException {
        try (FileInputStream fis = new FileInputStream(src);
             FileOutputStream fos = new FileOutputStream(dst)) {
            byte[] buf = new byte[BUFFER_SIZE];
            int n;

            while ((n = fis.read(buf)) != -1) {
                fos.write(buf, 0, n);
            }
        }
    }
}
