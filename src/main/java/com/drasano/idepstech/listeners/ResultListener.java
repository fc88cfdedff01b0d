/*
 * Turns an OkHttp response into an integer result code and spreads the result over several hooks.
 * onParseResponse reads the body once and pulls out its "code" field. It then runs the per-request
 * error check, hands subclasses the raw JSON, and returns that code, which onResponse passes on to
 * onResponseInMainThread. onFailure shows the exception against the activity before calling
 * onFailed.
 */
package com.drasano.idepstech.listeners;

import com.torrelin.baselib.exceptions.RequestException;
import com.torrelin.baselib.okhttp.CallBackUtil;
import com.torrelin.baselib.okhttp.JsonParser;
import com.drasano.idepstech.BaseActivity;
import com.drasano.idepstech.view.ExceptionUI;

import okhttp3.Call;
import okhttp3.Response;

public abstract class ResultListener extends CallBackUtil<Integer> {
    /**
     * Used here only as the context for showing a failure in onFailure.
     */
    private BaseActivity activity;

    public ResultListener(BaseActivity activity) {
        this.activity = activity;
    }

    @Override
    public Integer onParseResponse(int reqType, Call call, Response response) {
        // Starts at -1, so -1 is returned when an exception is thrown before the code is parsed; a
        // parsed value of -1 also skips the error check.
        int code = -1;
        try {
            // An OkHttp body string can be consumed only once, so the text is kept here for both
            // hooks.
            String resultStr = response.body().string();
            code = JsonParser.getIntValue(resultStr, "code");
            if (code != -1) {
                // Runs before onResponseString, so a code flagged as an error is reported even
                // though the raw JSON is still handed over afterwards.
                onResponseInWorkThread(reqType, code);
            }
            if (resultStr != null) {
                onResponseString(code, resultStr);
            }
        } catch (Exception e) {
            // Any exception from reading, parsing or either subclass hook lands here, and the code
            // parsed so far, or -1, is still returned.
            onError(reqType, call, e);
        }
        return code;
    }

    @Override
    public void onResponse(int reqType, Integer code) {
        onResponseInMainThread(reqType, code);
    }

    @Override
    public void onFailure(int reqType, Call call, Exception e) {
        ExceptionUI.showException(activity, e);
        onFailed(reqType, e);
    }

    /**
     * 所有有返回的请求都会调用，返回字段为Json的原始数据
     *
     * @param code
     * @param result
     */
    public void onResponseString(int code, String result) {
    }

    /**
     * 在子线程中调用,主要用来处理非200成功返回的错误,在onError()中抛出非200错误，
     * 在activity的onFailure()中弹出窗口。
     *
     * @param reqType
     * @param code
     */
    public void onResponseInWorkThread(int reqType, int code) {

        parseError(reqType, code);

    }

    private void parseError(int reqType, int code) {
        // Each request type has its own failing code: 1003, 1005 and 1008 fail on 0, and 1006 and
        // 1007 fail on 2; any other type never fails here. For example reqType 1006 with code 2
        // raises RequestException(1006, 2), while 1006 with code 0 passes silently.
        switch (reqType) {
            // 点击关闭回看
            case 1003:
                if (code == 0) {
                    // No Call is available at this point, so onError receives null for it.
                    onError(reqType, null, new RequestException(reqType, code));
                }
                break;
            // 开始回看
            case 1005:
                if (code == 0) {
                    onError(reqType, null, new RequestException(reqType, code));
                }
                break;
            // 暂停，播放回看
            case 1006:
                if (code == 2) {

                    onError(reqType, null, new RequestException(reqType, code));
                }
                break;
            case 1007:
                if (code == 2) {

                    onError(reqType, null, new RequestException(reqType, code));
                }
                break;
            // 回看视频进度控制
            case 1008:
                if (code == 0) {
                    onError(reqType, null, new RequestException(reqType, code));
                }
                break;


            default:
                break;
        }
    }

    /**
     * 在ui线程中调用，主要用来处理200返回了,但是需要根据返回编码选择性处理的内容
     *
     * @param reqType
     * @param code
     */
    public abstract void onResponseInMainThread(int reqType, int code);

    /**
     * 在ui线程中调用。主要用来处理错误时,进行ui的处理
     *
     * @param reqType
     * @param e
     */
    public abstract void onFailed(int reqType, Exception e);

}
