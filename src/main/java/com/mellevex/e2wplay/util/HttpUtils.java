/*
 * Sends HTTP requests to one fixed API base and hands the response text back through callbacks.
 * Each request method starts a new thread, runs one of the private blocking helpers on it, and
 * calls the callback on that same worker thread, so a caller that touches views must switch
 * threads itself. A failed request comes back as the literal string "error" instead of an
 * exception, and an empty body comes back as "". Images are fetched from any full URL and returned
 * as raw bytes in a Bundle. One shared instance is reached through getInstance().
 */
package com.mellevex.e2wplay.util;

import android.os.Bundle;
import android.util.Log;

import com.mellevex.e2wplay.Const;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProxySelector;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.ProxySelectorRoutePlanner;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

public class HttpUtils {
    /**
     * Holds the single instance, created on the first getInstance call; the private constructor
     * keeps other code from making more.
     */
    public static HttpUtils utils;

    public static HttpUtils getInstance() {
        if (utils == null)
            utils = new HttpUtils();
        return utils;
    }

    public interface HttpCallback {
        public void responseListener(String result);
    }

    public interface HttpImageCallback {
        public void responseListener(Bundle data);
    }

    /**
     * param is appended after the base path, so it carries both the route and any query string,
     * e.g. "a/b?x=1". The callback gets the body text or "error"; a null callback just discards
     * the result.
     */
    public void httpRequest(final String param, final HttpCallback callback) {
        Log.e("000",param);
        new Thread(new Runnable() {
            @Override
            public void run() {
                String data = httpGet(param);
                Log.e("000", "data:" + data);
                if (callback != null)
                    callback.responseListener(data);
            }
        }).start();
    }

    /**
     * param is a ready-made query string that the helper writes into both the URL and the body
     * without encoding it, so values need encoding beforehand, e.g. with getURLEncoderString.
     */
    public void httpPostRequest(final String url, final String param, final HttpCallback callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                String data = httpPost(url, param);
                Log.e("000", "data:" + data);
                if (callback != null)
                    callback.responseListener(data);
            }
        }).start();
    }

    /**
     * params must not be null and is modified, because the helper adds the app id and key to it.
     * files may be null or empty, which selects a plain form post instead of multipart.
     */
    public void httpPostRequest(final String url, final Map<String, String> params, final Map<String, File> files, final HttpCallback callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                String data = httpPost(url, params, files);
                Log.e("000", "data:" + data);
                if (callback != null)
                    callback.responseListener(data);
            }
        }).start();
    }

    private HttpUtils() {
    }

    private String httpGet(String param) {
        String path = "http://203.0.113.10/api/index.php/" + param;
        String data = "";
        try {
            URL url = new URL(path);
            HttpURLConnection urlConn = (HttpURLConnection) url.openConnection();
            // getInputStream throws IOException for HTTP error statuses, and the catch below turns
            // that into "error".
            BufferedReader bufferReader = new BufferedReader(new InputStreamReader(urlConn.getInputStream()));
            String readline = null;
            // readLine drops line breaks and the lines are joined as they are, so a body "a\nb"
            // arrives as "ab".
            while ((readline = bufferReader.readLine()) != null) {
                data += readline;
            }
            bufferReader.close();
            urlConn.disconnect();
        } catch (MalformedURLException e) {
            data = "error";
            e.printStackTrace();
        } catch (IOException e) {
            data = "error";
            e.printStackTrace();
        }
        return data;
    }

    private String httpPost(String strUrl, Map<String, String> params, Map<String, File> files) {
        String data = "";
        try {
            // These two puts change the caller's map and leave it with at least two entries, so
            // the count > 0 branch below is entered whenever they succeed.
            params.put("appid/", Const.appid);
            params.put("appkey/", Const.appkey);
            String charset = "utf-8";
            DefaultHttpClient httpClient = new DefaultHttpClient();
            // route through the system's proxy, as HttpURLConnection does
            httpClient.setRoutePlanner(new ProxySelectorRoutePlanner(
                    httpClient.getConnectionManager().getSchemeRegistry(), ProxySelector.getDefault()));
            HttpPost httpPost = new HttpPost("http://203.0.113.10/api/index.php/" + strUrl);
            int count = params.size() + (files == null ? 0 : files.size());
            if (count > 0) {
                // With no files the body is a UTF-8 url-encoded form. With any file, every string
                // becomes a UTF-8 text part next to the file parts, each part named by its map
                // key.
                if (files == null || files.size() == 0) {
                    List<NameValuePair> postData = new ArrayList<NameValuePair>();
                    for (String key : params.keySet()) {
                        Log.e("000", "k:" + key);
                        postData.add(new BasicNameValuePair(key, params.get(key)));
                    }
                    UrlEncodedFormEntity entity = new UrlEncodedFormEntity(postData, charset);
                    httpPost.setEntity(entity);
                } else {
                    MultipartEntity entity = new MultipartEntity();
                    for (String key : params.keySet()) {
                        Log.e("000", "k:" + key);
                        entity.addPart(key, new StringBody(params.get(key), Charset.forName(charset)));
                    }
                    for (String key : files.keySet()) {
                        Log.e("000", "k:" + key + "  v:" + files.get(key).getName());
                        entity.addPart(key, new FileBody(files.get(key)));
                    }
                    httpPost.setEntity(entity);
                }
                HttpResponse response = httpClient.execute(httpPost);
                if (response != null) {
                    HttpEntity resEntity = response.getEntity();
                    if (resEntity != null) {
                        // Decodes the reply as UTF-8; data stays "" when the response carries no
                        // entity.
                        data = EntityUtils.toString(resEntity, charset);
                    }
                }
            }
        } catch (UnsupportedEncodingException e) {
            data = "error";
            e.printStackTrace();
        } catch (ClientProtocolException e) {
            data = "error";
            e.printStackTrace();
        } catch (IOException e) {
            data = "error";
            e.printStackTrace();
        }
        // 返回数据结果
        return data;
    }

    /**
     * Unlike the map overload, this one adds no app id or key. param goes unchanged into both the
     * query string and the body.
     */
    private String httpPost(String strUrl, String param) {
        Log.d("000","http://203.0.113.10/api/index.php/" + strUrl);
        try {
            URL url = new URL("http://203.0.113.10/api/index.php/" + strUrl + "?" + param);
            // 打开一个HttpURLConnection连接
            HttpURLConnection urlConn = (HttpURLConnection) url.openConnection();
            // 设置允许输入
            urlConn.setDoInput(true);
            // 设置允许输出
            urlConn.setDoOutput(true);
            // 设置不用缓存
            urlConn.setUseCaches(false);
            // 设置传递方式
            urlConn.setRequestMethod("POST");
            // 开始连接请求
            urlConn.connect();
            // Flushing pushes the body into the connection before getInputStream sends the request
            // and waits for the reply.
            PrintWriter out = new PrintWriter(urlConn.getOutputStream());
            out.write(param);
            out.flush();

            BufferedInputStream bis = new BufferedInputStream(urlConn.getInputStream());
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            // Bytes are collected whole and decoded as UTF-8 once at the end, so a multi-byte
            // character split across two 1024-byte reads stays intact.
            byte[] arr = new byte[1024];
            int len = -1;
            while ((len = bis.read(arr)) != -1) {
                bos.write(arr, 0, len);
                bos.flush();
            }
            bos.close();
            return bos.toString("utf-8");
        } catch (Exception e) {
            e.printStackTrace();
            return "error";
        }
    }

    /**
     * Form-encodes with UTF-8, e.g. "a b&c" becomes "a+b%26c". null gives "", and an encoding
     * failure also leaves "".
     */
    public String getURLEncoderString(String str) {
        String result = "";
        if (null == str) {
            return "";
        }
        try {
            result = URLEncoder.encode(str, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * The callback runs on the worker thread only for a 200 response; other statuses and
     * exceptions produce no callback at all. tag and key are echoed in the Bundle under "tag" and
     * "key" so the receiver can tell downloads apart, and the bytes go under "data".
     */
    public void httpGetImage(final String path, final int tag, final String key, final HttpImageCallback callback) {
        new Thread(new Runnable() {
            public void run() {
                try {
                    URL url = new URL(path);
                    HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                    // Only connecting is bounded, at five seconds; no read timeout is set here.
                    conn.setConnectTimeout(5 * 1000);
                    conn.setRequestMethod("GET");
                    InputStream in = conn.getInputStream();
                    if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                        ByteArrayOutputStream out = new ByteArrayOutputStream();
                        byte[] buffer = new byte[1024];
                        int len = -1;
                        while ((len = in.read(buffer)) != -1) {
                            out.write(buffer, 0, len);
                        }
                        out.close();
                        in.close();
                        Bundle bundle = new Bundle();
                        bundle.putString("key", key);
                        bundle.putInt("tag", tag);
                        bundle.putByteArray("data", out.toByteArray());
                        callback.responseListener(bundle);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }
}
