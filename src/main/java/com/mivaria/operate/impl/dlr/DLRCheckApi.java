/*
 * Defines the two ways of building the resource index that DLR.initialize chooses between. Builtin
 * returns no index, which makes every fill use its fallback drawable. External reads a JSON list
 * bundled as a raw resource of the implementation package. It downloads each valid image entry
 * whose local copy is missing or has the wrong length, and maps each key whose file is in place to
 * its absolute path.
 */
package com.mivaria.operate.impl.dlr;

import android.content.Context;
import android.content.res.Resources;

import com.mivaria.operate.dll.DLLImplApk;
import com.mivaria.operate.support.AlLog;
import com.mivaria.operate.support.AlResult;
import com.mivaria.operate.support.persist.SdkFileIO;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * DLR 资源检查策略，决定如何获取资源 JSON 与解析资源列表。
 * <p>
 * 内置两种策略：
 * <ul>
 *     <li>{@link #Builtin} — 跳过全部下载，直接使用内置资源</li>
 *     <li>{@link #External} — 读取 raw/thee_ope_impl_dlr.json，逐资源比对文件大小并下载</li>
 * </ul>
 * External 策略解析 "resources" 中每个 type 为 webp / png 且带有 path / url / size 字段的条目，
 * 本地文件存在且大小一致时复用，否则重新下载。
 * </p>
 */
enum DLRCheckApi {

    /**
     * 内置策略：跳过所有下载与解析，返回 null 索引，
     * 由 DLRFiller 检测到索引为空后使用内置资源。
     */
    Builtin {
        @Override
        public DLRIndex load(Context context, File storage) {
            AlLog.v("[DLR] Builtin: skip load, use fallback");
            return null;
        }
    },

    /**
     * 外部策略：读取 raw/thee_ope_impl_dlr.json 中的资源列表，
     * 通过文件大小判断是否需要下载到本地缓存目录。
     */
    External {
        /* 从实现包的 raw/thee_ope_impl_dlr.json 读取 JSON，返回 "resources" 对象 */
        private JSONObject parseRawResources(Context context) throws IOException {
            Resources resources = DLLImplApk.singleton().getResources();
            // getIdentifier returns 0 when the implementation package has no raw resource of that
            // name.
            int id = resources.getIdentifier("thee_ope_impl_dlr", "raw", DLLImplApk.singleton().getImplPkgName());

            if(id == 0) throw new IOException("raw/thee_ope_impl_dlr.json not found");

            try (InputStream is = resources.openRawResource(id);
                 BufferedReader reader = new BufferedReader(new InputStreamReader(is, StandardCharsets.UTF_8))) {
                StringBuilder builder = new StringBuilder();
                String line;
                // Lines are joined without separators, which the JSON parser accepts because line
                // breaks between tokens are only whitespace.
                while((line = reader.readLine()) != null) {
                    builder.append(line);
                }
                return new JSONObject(builder.toString()).getJSONObject("resources");
            } catch (JSONException e) {
                // Parse errors are rethrown as IOException so load has one failure type; it
                // propagates out of initialize, where startInit logs it and allows a retry.
                throw new IOException("thee_ope_impl_dlr.json parse error: " + e.getMessage(), e);
            }
        }

        /* 遍历资源列表：本地文件大小匹配则复用文件，否则从 URL 下载 */
        @Override
        public DLRIndex load(Context context, File storage) throws IOException {
            AlLog.v("[DLR] External: loading raw/thee_ope_impl_dlr.json");

            JSONObject resources = parseRawResources(context);
            SdkFileIO.mkdirsIfNeed(storage);

            DLRIndex index = new DLRIndex();
            int ok = 0, skip = 0, fail = 0;

            Iterator<String> keys = resources.keys();
            while(keys.hasNext()) {
                String resourceKey = keys.next();
                JSONObject resource;
                try {
                    resource = resources.getJSONObject(resourceKey);
                } catch (JSONException e) { continue; }

                String type = resource.optString("type");

                if(!type.equals("webp") && !type.equals("png")) continue;

                String relativePath = resource.optString("path");
                String url = resource.optString("url");
                long size = resource.optLong("size", -1);

                // A missing size reads as -1 and skips the entry, while a size of 0 is accepted.
                if(relativePath.isEmpty() || url.isEmpty() || size < 0) continue;

                File file = new File(storage, relativePath);

                // Example: the entry says 1200 bytes and the local file has 1000, so it is
                // downloaded again; an equal length is trusted without checking the content.
                if(!file.exists() || file.length() != size) {
                    DLRTrack.trackDetect(resourceKey);
                    AlLog.v("[DLR] download: %s (%d bytes)", resourceKey, size);
                    AlResult<Void> result = DLRDownloader.download(resourceKey, url, file, size);
                    if (!result.success()) {
                        AlLog.e("[DLR] download failed: name=%s msg=%s", resourceKey, result.message());
                        fail++;
                        // A failed download leaves the key out of the index, so fills for it use
                        // the built-in drawable.
                        continue;
                    }
                    AlLog.v("[DLR] download done: %s", resourceKey);
                    ok++;
                } else {
                    AlLog.v("[DLR] local cache: %s (%d bytes)", resourceKey, size);
                    skip++;
                }

                // Reached both for fresh downloads and for reused local files.
                index.put(resourceKey, file.getAbsolutePath());
            }

            AlLog.v("[DLR] External: done ok=%d skip=%d fail=%d", ok, skip, fail);
            return index;
        }
     };

    /**
     * 加载资源并返回本地映射。
     *
     * @param context App 上下文
     * @param storage 本地缓存根目录（File/dlr/）
     * @return 本地绝对路径映射，可能为 null
     * @throws IOException 读取或解析资源列表失败时抛出
     */
    public abstract DLRIndex load(Context context, File storage) throws IOException;
}
