/*
 * Turns an HTTP response into a typed callback. onResponse reads the body with Gson into a
 * ResultData envelope. A 200 status with a successful envelope goes to doSuccess, which serializes
 * the envelope's data back to JSON and parses it into DataType using the Type or Class given to
 * the constructor. Any other status, a failed envelope or an exception goes to doFailure. Unless a
 * subclass overrides onMainHandler to return false, both callbacks are posted to the main looper
 * inside a SafeTask.
 */
package com.dramerix.manywine.http;

import android.os.Handler;
import android.os.Looper;

import com.google.gson.Gson;
import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.dramerix.manywine.util.JsonUtil;
import com.dramerix.manywine.util.LogUtil;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Type;
import java.net.HttpURLConnection;

import org.apache.http.HttpResponse;

public abstract class OnResultHandler<DataType>{
    private static String TAG = "HttpImpl";
    /**
     * Each constructor sets only one of mClaz and mType, and doSuccess uses mType whenever it is
     * non-null.
     */
    private Class mClaz;
    private Type mType;
    private Gson mGson;
    /**
     * A ResultData adapter is fetched once per handler and reused for each read in onResponse.
     */
    private TypeAdapter<ResultData> mAdapter;

    /**
     * Suits a plain target type. A generic target such as a list of items needs the Type
     * constructor, because a Class drops the type argument.
     */
    public OnResultHandler(Class claz) {
        mClaz = claz;
        mGson = new Gson();
        mAdapter = mGson.getAdapter(ResultData.class);
    }

    public OnResultHandler(Type type) {
        mType = type;
        mGson = new Gson();
        mAdapter = mGson.getAdapter(ResultData.class);
    }

    protected abstract void onSuccess(DataType data);

    protected abstract void onFail(String status, String reason);

    /**
     * The default true posts callbacks to the main thread. Returning false runs onSuccess and
     * onFail on whichever thread called onResponse.
     */
    protected boolean onMainHandler() {
        return true;
    }

    /**
     * Bound to the main looper whatever thread creates the handler object.
     */
    private Handler mMainHandler = new Handler(Looper.getMainLooper());

    public void doFailure(ResultData result) {
        LogUtil.logStub(TAG, "doFailure: " + JsonUtil.toJson(result));

        if (!onMainHandler()) {
            // msg goes through String.valueOf, so a null message reaches onFail as the text
            // "null".
            onFail(result.code, String.valueOf(result.msg));
        } else {
            if (mMainHandler != null) mMainHandler.post(new SafeTask<ResultData>(result) {
                @Override
                void execute() {
                    onFail(result.code, String.valueOf(result.msg));
                }
            });
        }
    }

    public void doSuccess(ResultData resultData) {
        LogUtil.logStub(TAG, "doSuccess: " + JsonUtil.toJson(resultData));
        if (!onMainHandler()) {
            try {
                // Round-tripping data through JSON lets Gson map the envelope's loosely typed
                // content onto DataType. A conversion error is reported through doFailure as code
                // "-1" with the exception's message.
                String json = JsonUtil.toJson(resultData.data);
                DataType data;
                if (mType != null) data = JsonUtil.fromJson(json, mType);
                else data = (DataType) JsonUtil.fromJson(json, mClaz);
                onSuccess(data);
            } catch (Exception e) {
                e.printStackTrace();
                doFailure(new ResultData<>("-1", e.getMessage()));
            }
        } else {
            // Parsing happens inside the posted task, so the conversion runs on the main thread
            // too. If it fails, doFailure posts a second task for onFail.
            if (mMainHandler != null) mMainHandler.post(new SafeTask<ResultData>(resultData) {
                @Override
                void execute() {
                    try {
                        String json = JsonUtil.toJson(resultData.data);
                        DataType data;
                        if (mType != null) data = JsonUtil.fromJson(json, mType);
                        else data = (DataType) JsonUtil.fromJson(json, mClaz);
                        onSuccess(data);
                    } catch (Exception e) {
                        e.printStackTrace();
                        doFailure(new ResultData<>("-1", e.getMessage()));
                    }
                }
            });
        }
    }

    public void onResponse(HttpResponse response) {
        InputStream inputStream = null;
        try {
            inputStream = response.getEntity().getContent();
            BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, "utf-8"));
            // The status is read after the stream is opened, so the finally block closes the
            // stream in every branch.
            int statusCode = response.getStatusLine().getStatusCode();

            switch (statusCode) {
                case HttpURLConnection.HTTP_OK:
                    JsonReader jsonReader = mGson.newJsonReader(reader);
                    ResultData result = mAdapter.read(jsonReader);
                    // A null read becomes "-1" with "result is null", while a parsed envelope that
                    // is not successful reaches doFailure with its own code and msg.
                    if (result != null && result.isSuccess()) {
                        doSuccess(result);
                        LogUtil.logDebug("POST", "SUCCESS RESULT: " + result);
                    } else {
                        LogUtil.logDebug("POST", "FAILED RESULT: result is null");
                        doFailure(result != null ? result : new ResultData<>("-1", "result is null"));
                    }
                    break;
                // Any status other than 200, including other 2xx codes, fails with code "-1" and
                // the status in the message, and the body is never read.
                default:
                    LogUtil.logDebug("POST", "FAILED RESULT: failed code is " + statusCode);
                    doFailure(new ResultData<>("-1", "fail:statusCode=" + statusCode));
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
            // Covers I/O and JSON errors from reading the body, which are reported with code "-1"
            // and the exception's message.
            doFailure(new ResultData<>("-1", e.getMessage()));
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Wraps a callback so that an exception thrown by onSuccess or onFail is printed instead of
     * escaping run on the main looper. payload keeps the result handed in, but the execute bodies
     * here read the enclosing variables instead.
     */
    abstract class SafeTask<T> implements Runnable {
        T payload;

        public SafeTask(T payload) {
            this.payload = payload;
        }

        abstract void execute();

        @Override
        public void run() {
            try {
                execute();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
