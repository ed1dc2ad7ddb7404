/*
 * Issues one asynchronous HTTP GET for the URL given at construction and completes the command
 * when the response arrives. On success the body is kept for getResult; on failure errorMsg gets
 * the localized server-error text with the status code appended and errorCode becomes -1; either
 * way Fire notifies the listener. The response handler is tagged with a unique command id so
 * cancel can abort that request.
 */
package app.pattern;

import app.util.Logger;

import com.qualavik.mylittlepet.R;
import com.qualavik.mylittlepet.global.AppInfo;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.TextHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

/**
 * 가장 일반적인 형태의 Http Get Request command
 */
public class SimpleHttpCommand extends SimpleCommand {
    protected String url;
    AsyncHttpClient httpClient;
    TextHttpResponseHandler responseHandler;
    String result, errorMsg;

    public SimpleHttpCommand(String url) {
        super();
        this.url = url;
    }

    public String getResult() {
        return result;
    }

    public String getErrorMsg() {
        return errorMsg;
    }

    @Override
    public void execute() {
        if (Logger.canLog)
                Logger.writeLog(Logger.TAG_COMM, "SimpleHttp : "+url);

        responseHandler = new TextHttpResponseHandler() {

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                if (Logger.canLog) {
                    Logger.writeLog(Logger.TAG_COMM, "SimpleHttp onFailure("+statusCode+") : "+responseString);
                }

                // Example: status 500 gives the resource text followed by "(500)".
                errorMsg = AppInfo.getInstance().getContext().getString(R.string.json_err_server_error)+"("+statusCode+")";
                errorCode = -1;
                Fire();
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {
                if (Logger.canLog) {
                    Logger.writeLog(Logger.TAG_COMM, "SimpleHttp onSuccess("+statusCode+") : "+responseString);
                }

                // errorCode is not touched here, so on a fresh command it stays 0 from
                // construction.
                result = responseString;
                Fire();
            }
        };

        responseHandler.setTag(getCommandId());
        httpClient = new AsyncHttpClient();
        httpClient.setConnectTimeout(5000);		// 타임아웃 시간 5초
        httpClient.setResponseTimeout(15000);	// Response 응답 대기시간 15초

        httpClient.get(AppInfo.getInstance().getContext(), url, responseHandler);
    }

    @Override
    public void cancel() {
        if (httpClient != null) {
            // true allows interrupting a running request; clearing both fields makes a second
            // cancel, or a cancel before execute, do nothing.
            httpClient.cancelRequestsByTAG(responseHandler.getTag(), true);
            httpClient = null;
            responseHandler = null;
        }
    }
}
