/*
 * Sends HTTP POST requests with the Apache HttpClient and returns or forwards the server's reply.
 * postJson and doPost both attach the headers NetworkUtil builds from the current UserSession id
 * and send a UTF-8 JSON body. postJson blocks and returns the body text, while postAsync hands
 * doPost to the application's executor, which passes the raw response or a failure to an
 * OnResultHandler. postFile sends one file as a multipart part without those headers. Each call
 * builds its own client and shuts its connection manager down in finally, so no connection state
 * is shared between calls.
 */
package com.dramerix.manywine.util;

import com.dramerix.manywine.ManyWineApp;
import com.dramerix.manywine.common.NetworkUtil;
import com.dramerix.manywine.session.UserSession;
import com.dramerix.manywine.http.OnResultHandler;
import com.dramerix.manywine.http.ResultData;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Map;
import java.util.Set;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.HttpVersion;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.CoreProtocolPNames;

public class HttpHelper {
    private static String TAG = "HttpImpl";
    private static int CONNECT_TIMEOUT = 1000000;
    private static int READ_TIMEOUT = 1000000;
    private static String CHARSET = "utf-8";
    private static String CONTENT_TYPE_JSON = "application/json";
    private static String LINE_SEPARATOR = "\n";

    /**
     * Blocks the calling thread until the whole reply has been read, so it belongs off the UI
     * thread. It returns the body with every line ending in a newline only when the status is 200;
     * a non-200 status or any exception inside the try yields null, which is logged as the result.
     */
    public static String postJson(String urlParam, String content) {
        // 创建httpclient工具对象
        HttpClient client = new DefaultHttpClient();

        // Headers are fetched before the try block, so an exception thrown while building them
        // reaches the caller instead of producing null.
        Map<String,String> headers = NetworkUtil.getHeaders(UserSession.getInstance().id);

        try {
            HttpPost post = new HttpPost(urlParam);

            // A null map from NetworkUtil sends the request with no extra headers.
            if(headers != null) {
                Set<String> keySet = headers.keySet();
                for (String key : keySet) {
                    post.addHeader(key,headers.get(key));
                }
            }

            // 创建请求Entity
            StringEntity entity = new StringEntity(content, CHARSET);
            // Marks the body as JSON; the text itself was encoded as UTF-8 by the entity
            // constructor above.
            entity.setContentType(CONTENT_TYPE_JSON);
            // 将请求Entity设置到post中
            post.setEntity(entity);
            // 使用httpClient发送请求，返回httpResponse
            HttpResponse response = client.execute(post);
            // 通过httpResponse的getEntity()方法获取服务器响应的内容
            InputStream in = response.getEntity().getContent();
            // 将响应内容转换为字符串
            BufferedReader reader = new BufferedReader(new InputStreamReader(
                    in, CHARSET));
            StringBuilder strber = new StringBuilder();
            String line = null;
            // readLine strips line endings, so each line gets LINE_SEPARATOR back; a body of
            // "a\r\nb" comes back as "a\nb\n".
            while ((line = reader.readLine()) != null)
                strber.append(line + LINE_SEPARATOR);

            in.close();
            // The body is read before the status is checked, so an error body is drained and
            // discarded; only 200 counts as success, so 201 or 204 also return null.
            if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK)
            {
                LogUtil.logDebug(TAG, "success");
                LogUtil.logHttp("POST", urlParam, content, strber.toString());
                return strber.toString();
            } else {
                LogUtil.logError(TAG, "fail: result = " + response.getStatusLine().getStatusCode());
            }
        } catch (Exception e) {
            e.printStackTrace();
            LogUtil.logError(TAG, "post fail: " + e.toString());
        } finally {
            // 关闭连接,释放资源
            client.getConnectionManager().shutdown();
        }
        // Reached after a non-200 status or an exception; both paths log the request with the text
        // null as its result.
        LogUtil.logHttp("POST", urlParam, content, "null");
        return null;
    }

    /**
     * Uploads file as a single multipart part named by name, forcing HTTP/1.1, and returns the
     * reply under the same 200-only rule as postJson. Unlike postJson it sends no session headers
     * and does not call logHttp; any failure returns null.
     */
    public static String postFile(String url, String name, File file) {
        HttpClient httpclient = new DefaultHttpClient();
        try {
            httpclient.getParams().setParameter(CoreProtocolPNames.PROTOCOL_VERSION, HttpVersion.HTTP_1_1);
            HttpPost httppost = new HttpPost(url);

            MultipartEntity entity = new MultipartEntity();
            entity.addPart(name, new FileBody(file));
            httppost.setEntity(entity);
            HttpResponse response = httpclient.execute(httppost);
            InputStream in = response.getEntity().getContent();

            BufferedReader reader = new BufferedReader(new InputStreamReader(
                    in, CHARSET));
            StringBuilder strber = new StringBuilder();
            String line = null;
            while ((line = reader.readLine()) != null)
                strber.append(line + LINE_SEPARATOR);
            in.close();
            if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK)
            {
                LogUtil.logDebug(TAG, "success");
                return strber.toString();
            } else {
                LogUtil.logError(TAG, "fail: result = " + response.getStatusLine().getStatusCode());
            }

        } catch (Exception e) {
            LogUtil.logError(TAG, "post fail: " + e.toString());
        } finally {
            httpclient.getConnectionManager().shutdown();
        }
        return null;
    }

    /**
     * Returns at once; the post runs on the application's shared executor, so handler callbacks
     * arrive on that executor's thread, not on the caller's.
     */
    public static void postAsync(final String url,final String data,final OnResultHandler handler) {

        ManyWineApp.getInstance().executor.execute(new Runnable() {
            @Override
            public void run() {
                doPost(url, data, handler);
            }
        });
    }

    /**
     * Unlike postJson, this neither reads the body nor checks the status: any response, including
     * error statuses, goes to handler.onResponse, and only exceptions go to doFailure with code
     * "-1" and the exception message.
     */
    private static void doPost(String url, String data, OnResultHandler handler) {
        LogUtil.logDebug("POST", "*********************BEGIN**************************");
        LogUtil.logDebug("POST", "URL   : " + url);
        LogUtil.logDebug("POST", "BODY  : " + data);

        // 创建httpclient工具对象
        HttpClient client = new DefaultHttpClient();

        Map<String,String> headers = NetworkUtil.getHeaders(UserSession.getInstance().id);
        try {
            HttpPost post = new HttpPost(url);

            if(headers != null) {
                Set<String> keySet = headers.keySet();
                for (String key : keySet) {
                    post.addHeader(key,headers.get(key));
                }
            }

            // 创建请求Entity
            StringEntity entity = new StringEntity(data, CHARSET);
            entity.setContentType(CONTENT_TYPE_JSON);
            // 将请求Entity设置到post中
            post.setEntity(entity);
            // 使用httpClient发送请求，返回httpResponse
            HttpResponse response = client.execute(post);

            // The response is handed over before finally shuts the connection manager down, so the
            // handler has to read the entity inside onResponse before returning.
            if(handler != null)
                handler.onResponse(response);
        } catch (Exception e) {
            e.printStackTrace();
            LogUtil.logError("POST", "post fail: " + e.toString());
            // With a null handler a failure is only logged.
            if(handler != null)
                handler.doFailure(new ResultData<String>("-1",e.getMessage()));
        } finally {
            // 关闭连接,释放资源
            client.getConnectionManager().shutdown();
        }
        LogUtil.logDebug("POST", "*********************END  **************************");
    }
}
