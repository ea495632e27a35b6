/*
 * Wraps blocking HTTP calls to a fixed platform host, to the base URL held in the ApplicationExt
 * HTTPURL field, and to caller-given addresses, and reports outcomes to a Handler as Message
 * codes. Most POST calls go through requestExecute. On a non-200 status it posts
 * MSG_HTTPREQUEST_FAILED with the status line and returns null. The public wrappers parse the
 * body, check its Code field, and turn exceptions into MSG_HTTPREQUEST_EXCEPTION messages. GET
 * helpers send bodies or exception names under their own codes. Each request method opens its own
 * client or connection, and CURRENT_REQUEST_WEBAPI is the only mutable static state.
 */
package com.taltetro.cloud.pos.util;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import com.taltetro.cloud.pos.ApplicationExt;
import com.taltetro.cloud.rpos.mobile.R;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.zip.GZIPInputStream;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.conn.HttpHostConnectException;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class HttpHelper
{
    /**
     * 请求服务器返回成功
     */
    public static final int MSG_HTTPREQUEST_OK = 1000;
    /**
     * 请求服务器返回失败
     */
    public static final int MSG_HTTPREQUEST_FAILED = 1001;

    /**
     * 网络异常
     */
    public static final int MSG_HTTPREQUEST_EXCEPTION = 1002;

    /**
     * 网络异常 信息提示
     */
    public static final int MSG_HTTPREQUEST_MESSAGE = 1003;

    /**
     * Message code used by HttpGetRequestByIp for each outcome. msg.obj carries the response body,
     * an empty string for a non-200 status, or the simple name of the exception class that was
     * caught.
     */
    public static final int MSG_LOCALSERVICE_STATE = 999;

    /**
     * Message code used by HttpGetTableRequestByIp in the same way: obj is the body, an empty
     * string, or an exception class name.
     */
    public static final int MSG_GETALLORDER_STATE = 998;
    /**
     * 网络超时else处理方案
     */
    public static final int MSG_HTTPREQUEST_TIMEOUT = 1022;

    public static final int MSG_GETORDER = 105;


    /**
     * 请求服务器访问API
     */
    private static String CURRENT_REQUEST_WEBAPI = "";

    /**
     * Returns the webapi path most recently assigned by RequestToPlatform, Request or
     * RequestWithReturn. The field is static and shared, so with overlapping calls it holds
     * whichever assignment ran last. It stays empty until one of those methods runs.
     */
    public static String GetCurrentWebApi(){
        return CURRENT_REQUEST_WEBAPI;
    }
    /**
     * Builds the common request fields from a fresh CloudUtil, and callers add their own fields
     * before passing the object as postData. RequestWithReturn refuses a body whose TenantCode is
     * empty, so the value placed here decides whether that call reaches the network.
     */
    public static JSONObject getPostJson() throws Exception
    {
        JSONObject param = new JSONObject();
        CloudUtil mUtil = new CloudUtil();

        param.put("AppName", mUtil.AppName());
        param.put("PKV", mUtil.PKV());
        param.put("TenantCode", mUtil.RequestTenantCode());
        param.put("SessionKey", mUtil.RequestSessionKey());
        return param;
    }

    /***
     * 访问平台服务请求
     */
    public static JSONObject RequestToPlatform(Context ctx, String webapi, JSONObject postData,Handler handMessage)
    {
        // Posts postData to the fixed platform base URL with webapi appended, and returns the
        // parsed reply when its Code equals "0" (ignoring case). A non-200 status or a non-zero
        // Code sends a handler message and returns null. If the reply parses but lacks Code or
        // Message, the JSONException lands in the generic catch, which sends
        // MSG_HTTPREQUEST_EXCEPTION while the already-parsed object is still returned.
        JSONObject jsonResponse = null;

        try
        {
            String strJSON = "";
            CURRENT_REQUEST_WEBAPI = webapi;
            // requestExecute returns null only after it has itself posted MSG_HTTPREQUEST_FAILED
            // with the HTTP status, so the null check below returns without sending a second
            // message.
            strJSON = requestExecute("http://api.pos-platform.example/" + webapi,
                    postData, handMessage);


            if (strJSON == null)
            {
                return null;
            }

            //如果strJSON有返回...

            jsonResponse = new JSONObject(strJSON);
            // Any Code other than "0" counts as a failure reported by the server. Its Message text
            // goes to the handler as MSG_HTTPREQUEST_FAILED, and the caller gets null instead of
            // the reply.
            if (!jsonResponse.getString("Code").equalsIgnoreCase("0"))
            {
                // 请求数据异常
                Message msg = new Message();
                msg.what = MSG_HTTPREQUEST_FAILED;
                msg.obj = jsonResponse.getString("Message");
                handMessage.sendMessage(msg);
                return null;
            }
        }
        catch (IllegalArgumentException e)
        {
            // obtainMessage binds the message to this handler. The branches that build a plain
            // Message rely on sendMessage to set the target, so both forms reach the same handler.
            Message msg = handMessage.obtainMessage();
            msg.what = MSG_HTTPREQUEST_EXCEPTION;
            msg.obj = ctx.getResources().getString(R.string.IllegalArgumentException);
            handMessage.sendMessage(msg);
            e.printStackTrace();
        }
        catch (ConnectTimeoutException e)
        {
            // ConnectTimeoutException and SocketTimeoutException are both IOException subclasses.
            // Their catches must stay above the IOException catch to get their own resource
            // strings.
            Message msg = handMessage.obtainMessage();
            msg.what = MSG_HTTPREQUEST_EXCEPTION;
            msg.obj = ctx.getResources().getString(R.string.ConnectTimeoutException);
            handMessage.sendMessage(msg);
            e.printStackTrace();
        }
        catch (SocketTimeoutException e)
        {
            Message msg = handMessage.obtainMessage();
            msg.what = MSG_HTTPREQUEST_EXCEPTION;
            msg.obj = ctx.getResources().getString(R.string.SocketTimeoutException);
            handMessage.sendMessage(msg);
            e.printStackTrace();
        }
        catch (IOException e)
        {
            Message msg = handMessage.obtainMessage();
            msg.what = MSG_HTTPREQUEST_EXCEPTION;
            msg.obj = ctx.getResources().getString(R.string.IOException);
            handMessage.sendMessage(msg);
            e.printStackTrace();
        }
        catch (Exception e)
        {
            // A JSONException from a non-JSON body, including an empty 200 body, ends up here
            // along with any runtime failure, and gets the generic resource text.
            Message msg = handMessage.obtainMessage();
            msg.what = MSG_HTTPREQUEST_EXCEPTION;
            msg.obj = ctx.getResources().getString(R.string.Exception);
            handMessage.sendMessage(msg);
            e.printStackTrace();
        }
        // Holds the parsed reply when the Code check passed. After a catch it is null, unless the
        // exception came from a field lookup on a reply that had already been parsed.
        return jsonResponse;
    }





    /***
     * 访问平台服务请求
     */
    public static JSONObject RequestToPlatform(Context ctx, String webapi, JSONObject postData,Handler handMessage,Boolean hasHandException)
    {
        // Same flow as the four-argument overload, but hasHandException lets the caller take over
        // failure handling. When it is true, a reply with a non-zero Code is returned with no
        // handler message, and a read timeout is sent as MSG_HTTPREQUEST_TIMEOUT instead of
        // MSG_HTTPREQUEST_FAILED.
        JSONObject jsonResponse = null;

        try
        {
            String strJSON = "";
            CURRENT_REQUEST_WEBAPI = webapi;
            strJSON = requestExecute("http://api.pos-platform.example/" + webapi,
                    postData, handMessage);


            if (strJSON == null)
            {
                return null;
            }

            //如果strJSON有返回...

            jsonResponse = new JSONObject(strJSON);
            if (!jsonResponse.getString("Code").equalsIgnoreCase("0"))
            {
                // With hasHandException true this block is skipped and the reply is returned, so
                // the caller must inspect Code itself. For example, a reply with Code "3" comes
                // back as a non-null object.
                if(!hasHandException){
                // 请求数据异常
                Message msg = new Message();
                msg.what = MSG_HTTPREQUEST_FAILED;
                msg.obj = jsonResponse.getString("Message");
                handMessage.sendMessage(msg);
                return null;
                }
            }
        }
        catch (IllegalArgumentException e)
        {
            Message msg = handMessage.obtainMessage();
            msg.what = MSG_HTTPREQUEST_EXCEPTION;
            msg.obj = ctx.getResources().getString(R.string.IllegalArgumentException);
            handMessage.sendMessage(msg);
            e.printStackTrace();
        }
        catch (HttpHostConnectException e)
        {
            // HttpHostConnectException is an IOException subclass, raised when the connection to
            // the host cannot be made. Its catch must come before the IOException catch to get its
            // own text. The four-argument overload reports this case with the general IO text.
            Message msg = handMessage.obtainMessage();
            msg.what = MSG_HTTPREQUEST_EXCEPTION;
            msg.obj = ctx.getResources().getString(R.string.HttpHostConnectException);
            handMessage.sendMessage(msg);
            e.printStackTrace();
        }
        catch (ConnectTimeoutException e)
        {
            Message msg = handMessage.obtainMessage();
            msg.what = MSG_HTTPREQUEST_EXCEPTION;
            msg.obj = ctx.getResources().getString(R.string.ConnectTimeoutException);
            handMessage.sendMessage(msg);
            e.printStackTrace();
        }
        catch (SocketTimeoutException e)
        {
            Message msg = handMessage.obtainMessage();
            // Only read timeouts depend on the flag. MSG_HTTPREQUEST_TIMEOUT lets a caller that
            // handles failures itself tell a slow server apart from other errors, while the
            // default path reports it as an ordinary failure with the same text.
            if(hasHandException){
                msg.what = MSG_HTTPREQUEST_TIMEOUT;
                msg.obj = ctx.getResources().getString(R.string.SocketTimeoutException);
            }else {
                msg.what = MSG_HTTPREQUEST_FAILED;
                msg.obj = ctx.getResources().getString(R.string.SocketTimeoutException);
            }

            handMessage.sendMessage(msg);
            e.printStackTrace();
        }
        catch (IOException e)
        {
            Message msg = handMessage.obtainMessage();
            msg.what = MSG_HTTPREQUEST_EXCEPTION;
            msg.obj = ctx.getResources().getString(R.string.IOException);
            handMessage.sendMessage(msg);
            e.printStackTrace();
        }
        catch (Exception e)
        {
            Message msg = handMessage.obtainMessage();
            msg.what = MSG_HTTPREQUEST_EXCEPTION;
            msg.obj = ctx.getResources().getString(R.string.Exception);
            handMessage.sendMessage(msg);
            e.printStackTrace();
        }
        return jsonResponse;
    }

    /**
     * Posts to the HTTPURL base with webapi appended, and sends the parsed reply as
     * MSG_HTTPREQUEST_OK without looking at its Code, so the handler must check Code itself.
     * Nothing is returned; results arrive only through the handler.
     */
    public static void Request(Context ctx, String webapi, JSONObject postData, Handler handMessage)
    {
        JSONObject jsonResponse = null;

        try
        {
            // The application context must be an ApplicationExt because the base URL comes from
            // its HTTPURL field. Any other type raises ClassCastException, which falls to the
            // generic catch.
            ApplicationExt appcts = (ApplicationExt) ctx.getApplicationContext();

            String strJSON = "";
            CURRENT_REQUEST_WEBAPI = webapi;
            strJSON = requestExecute(appcts.HTTPURL + webapi, postData, handMessage);


            // Null means requestExecute already sent MSG_HTTPREQUEST_FAILED, so no OK message
            // follows.
            if (strJSON == null)
            {
                return ;
            }

            jsonResponse = new JSONObject(strJSON);

            Message msg = new Message();
            msg.what = MSG_HTTPREQUEST_OK;
            msg.obj = jsonResponse;

            handMessage.sendMessage(msg);
            return ;
        }
        catch (IllegalArgumentException e)
        {
            Message msg = handMessage.obtainMessage();
            msg.what = MSG_HTTPREQUEST_EXCEPTION;
            msg.obj = ctx.getResources().getString(R.string.IllegalArgumentException);
            handMessage.sendMessage(msg);
            e.printStackTrace();
        }
        catch (SocketTimeoutException e)
        {
            Message msg = handMessage.obtainMessage();
            msg.what = MSG_HTTPREQUEST_EXCEPTION;
            msg.obj = ctx.getResources().getString(R.string.SocketTimeoutException);
            handMessage.sendMessage(msg);
            e.printStackTrace();
        }
        catch (Exception e)
        {
            // This method has no IOException or ConnectTimeoutException catch. Connect timeouts,
            // refused connections and JSONException from a non-JSON body all arrive here and share
            // the generic resource text.
            Message msg = handMessage.obtainMessage();
            msg.what = MSG_HTTPREQUEST_EXCEPTION;
            msg.obj = ctx.getResources().getString(R.string.Exception);
            handMessage.sendMessage(msg);
            e.printStackTrace();
        }
        return ;
    }

    /**
     * Posts to the HTTPURL base like Request, but returns the reply. The result is non-null only
     * when the body is non-empty JSON whose Code is "0". When type is 0, socket and connect
     * timeouts are printed but not sent to the handler, while other errors are still reported.
     */
    public static JSONObject RequestWithReturn(Context ctx, String webapi, JSONObject postData, Handler handMessage, int type)
    {
        JSONObject jsonResponse = null;

        // optString yields an empty string for a missing key. An absent TenantCode and an empty
        // one are therefore treated alike and stop the call before any network traffic.
        String tenantCode = postData.optString("TenantCode");

        if (TextUtils.isEmpty(tenantCode)) {
            Message msg = handMessage.obtainMessage();
            msg.what = MSG_HTTPREQUEST_EXCEPTION;
            msg.obj = "检测到TenantCode值为空,请先重新登录";
            handMessage.sendMessage(msg);
            return null;

        }else {
            try {
                ApplicationExt appcts = (ApplicationExt) ctx.getApplicationContext();
                String strJSON = "";
                CURRENT_REQUEST_WEBAPI = webapi;
                strJSON = requestExecute(appcts.HTTPURL + webapi, postData, handMessage);
                // A 200 reply with an empty body skips parsing and returns null without any
                // message. The other wrappers try to parse the empty string, which raises
                // JSONException and reports an exception.
                if (strJSON != null && !TextUtils.isEmpty(strJSON)) {
                    jsonResponse = new JSONObject(strJSON);
                    if (!jsonResponse.getString("Code").equalsIgnoreCase("0"))
                    {
                        // 请求数据异常
                        Message msg = new Message();
                        msg.what = MSG_HTTPREQUEST_FAILED;
                        msg.obj = jsonResponse.getString("Message");
                        handMessage.sendMessage(msg);
                        return null;
                    }
                }
            } catch (IllegalArgumentException e) {
                Message msg = new Message();
                msg.what = MSG_HTTPREQUEST_EXCEPTION;
                msg.obj = ctx.getResources().getString(R.string.IllegalArgumentException);
                handMessage.sendMessage(msg);
                e.printStackTrace();
            } catch (SocketTimeoutException e) {
                Message msg = handMessage.obtainMessage();
                msg.what = MSG_HTTPREQUEST_EXCEPTION;
                msg.obj = ctx.getResources().getString(R.string.SocketTimeoutException);
                // With type 0 the message is built but never sent, so the caller can only notice
                // the failure from the null return.
                if (type != 0)
                    handMessage.sendMessage(msg);
                e.printStackTrace();
            }catch (ConnectTimeoutException e)
            {
                Message msg = handMessage.obtainMessage();
                msg.what = MSG_HTTPREQUEST_EXCEPTION;
                msg.obj = ctx.getResources().getString(R.string.ConnectTimeoutException);
                if (type != 0)
                    handMessage.sendMessage(msg);
                e.printStackTrace();
            }catch (Exception e) {
                Message msg = new Message();
                msg.what = MSG_HTTPREQUEST_EXCEPTION;
                msg.obj = ctx.getResources().getString(R.string.Exception);
                handMessage.sendMessage(msg);
                e.printStackTrace();
            }
        }

        return jsonResponse;
    }

    /**
     * Serializes the JSON object to text and delegates to the string overload. IO failures
     * propagate to the public wrappers, which turn them into handler messages.
     */
    private static String requestExecute(String url, JSONObject postData, Handler handMessage) throws IOException {
        String jsonRequest = postData.toString();
        return requestExecute(url, jsonRequest, handMessage);
    }

    /**
     * Shared POST engine. It sends jsonRequest as a UTF-8 application/json body and waits at most
     * 10 s to connect and 10 s for data on the socket. It returns the body text on HTTP 200. On
     * any other status it posts MSG_HTTPREQUEST_FAILED and returns null. IO and protocol
     * exceptions are not caught here and reach the caller.
     */
    private static String requestExecute(String url, String jsonRequest, Handler handMessage) throws IOException {
        Log.d("Http Request API", url);
        // 请求体含SessionKey,只记录长度
        Log.d("Http Request POST", "length=" + jsonRequest.length());
        String strJSON = "";

        HttpPost request = new HttpPost(url);
        StringEntity se = new StringEntity(jsonRequest, "UTF-8");
        se.setContentEncoding("UTF-8");
        se.setContentType("application/json");
        request.setEntity(se);
        // Asking for gzip lets the server compress the reply. The Content-Encoding check further
        // down decides whether to unwrap the stream.
        request.addHeader("Accept-Encoding", "gzip");


        HttpClient httpClient = new DefaultHttpClient();
        httpClient.getParams().setParameter(
                "http.connection.timeout", 10000);
        //连接超时
        httpClient.getParams().setParameter(
                "http.socket.timeout", 10000);
        //响应超时
        try {
        HttpResponse httpResponse = httpClient.execute(request);
        if (httpResponse.getStatusLine().getStatusCode() == 200) {


            String Charset = null;
            HttpEntity entity = httpResponse.getEntity();


            // The charset comes from the entity's Content-Type. When the server omits it, the body
            // is decoded as UTF-8.
            if (TextUtils.isEmpty(EntityUtils.getContentCharSet(entity))) {
                Charset = "UTF-8";
            } else {
                Charset = EntityUtils.getContentCharSet(entity);
            }

            InputStream is = entity.getContent();
            Header contentEncoding = entity.getContentEncoding();
            // 解压缩
            if (contentEncoding != null) {
                // The stream is decompressed only when the Content-Encoding header value contains
                // gzip. A missing header leaves the raw stream untouched.
                if (contentEncoding.getValue() != null
                        && contentEncoding.getValue().contains("gzip")) {
                    is = new GZIPInputStream(is);
                }
                ExtFunc.d("header", "request header is not null");
            }


            BufferedReader reader = new BufferedReader(
                    new InputStreamReader(is, Charset));
            String line;
            // readLine strips line terminators and the lines are joined with nothing between them.
            // A body sent as the two lines {"Code": and "0"} is returned as {"Code":"0"}.
            while ((line = reader.readLine()) != null) {
                strJSON += line;
            }

            reader.close();
            Log.d("Http Response Get", "length=" + strJSON.length());

            return  strJSON;
        } else {
            // 服务器响应错误
            String reason = httpResponse.getStatusLine().getStatusCode()
                    + "  " + httpResponse.getStatusLine().getReasonPhrase();

            // The handler receives the status code and reason phrase joined by two spaces, for
            // example 503  Service Unavailable, and the caller sees null.
            Message msg = handMessage.obtainMessage();
            msg.what = MSG_HTTPREQUEST_FAILED;
            msg.obj = reason;
            handMessage.sendMessage(msg);
            return null;
        }
        } finally {
            // A new DefaultHttpClient is created per call. Shutting down its connection manager in
            // finally releases the connection whether the call returns the body, returns null or
            // throws.
            httpClient.getConnectionManager().shutdown();
        }
    }


    /**
     * 注册请求
     */
    public static JSONObject RegisterRequest(Context ctx, String webapi, JSONObject postData,Handler handMessage)
    {
        // Posts to a different fixed host than RequestToPlatform and notifies the handler on both
        // outcomes. When Code is "0" it sends MSG_HTTPREQUEST_OK with a freshly parsed copy of the
        // reply; otherwise it sends MSG_HTTPREQUEST_FAILED with the Message field. The parsed
        // reply is returned in both cases; null is returned after a non-200 status or an
        // exception.
        JSONObject jsonResponse = null;
        try {
            String strJSON = requestExecute("http://cy.test.pos-platform.example/" + webapi, postData, handMessage);
            if (strJSON != null)
            {
                jsonResponse = new JSONObject(strJSON);
                // optString turns a missing Code into an empty string, so such a reply takes the
                // failure branch instead of throwing. A missing Message likewise becomes an empty
                // obj.
                String code = jsonResponse.optString("Code");
                if ("0".equals(code)) {
                    Message msg = new Message();
                    msg.what = MSG_HTTPREQUEST_OK;
                    // The handler gets its own JSONObject parsed again from the text, separate
                    // from the instance returned to the caller.
                    msg.obj = new JSONObject(strJSON);
                    handMessage.sendMessage(msg);
                } else {
                    // 服务器响应错误
                    Message msg = new Message();
                    msg.what = MSG_HTTPREQUEST_FAILED;
                    msg.obj = jsonResponse.optString("Message");
                    handMessage.sendMessage(msg);
                }
                return jsonResponse;
            }

        }
        catch (IllegalArgumentException e)
        {
            Message msg = handMessage.obtainMessage();
            msg.what = MSG_HTTPREQUEST_EXCEPTION;
            msg.obj = ctx.getResources().getString(R.string.IllegalArgumentException);
            handMessage.sendMessage(msg);
            e.printStackTrace();
        }
        catch (SocketTimeoutException e)
        {
            Message msg = handMessage.obtainMessage();
            msg.what = MSG_HTTPREQUEST_EXCEPTION;
            msg.obj = ctx.getResources().getString(R.string.SocketTimeoutException);
            handMessage.sendMessage(msg);
            e.printStackTrace();
        }
        catch (Exception e)
        {
            Message msg = handMessage.obtainMessage();
            msg.what = MSG_HTTPREQUEST_EXCEPTION;
            msg.obj = ctx.getResources().getString(R.string.Exception);
            handMessage.sendMessage(msg);
            e.printStackTrace();
        }
        return null;
    }

    /**
     * 判断返回值是否成功，Code=1（失败），并显示失败的原因提示对话框
     * @param context	对话框显示的上下文
     * @param response	需要判断的JSONObject数据
     * @return	true(Code不为1),false(response = null或Code = 1)
     */
    public static boolean requestInvalid(Context context, JSONObject response){
        // Returns true when the reply is non-null and its Code is not 1; for example, Code 0 or 2
        // gives true. A null reply or Code 1 shows a dialog and returns false. getInt also accepts
        // a numeric string such as "1". A missing or non-numeric Code throws JSONException, which
        // is only printed, so the method returns false without a dialog.
        boolean status = false;
        try {
            if(response == null) {
                ShowAlertMessage.ShowAlertDialog(context, context.getString(R.string.httphelper_response_null));
            }
            else if(response.getInt("Code") == 1){
                ShowAlertMessage.ShowAlertDialog(context, response.getString("Message"));
            }
            else{
                status = true;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return status;
    }

    /**
     * Posts a ready-made JSON string to a caller-given URL through requestExecute and returns the
     * body. It returns null after a non-200 status or any exception. It needs no Context and
     * reports exceptions with e.toString() instead of resource strings.
     */
    public static String AliPayRequest(String httpUrl, String jsonData, Handler handMessage)
    {
        try
        {
            //请求,获取服务器返回的json数据
            Log.d("Http Request POST", httpUrl);
            return requestExecute(httpUrl,
                    jsonData, handMessage);
        }

        catch (IllegalArgumentException e)
        {
            Message msg = new Message();
            msg.what = MSG_HTTPREQUEST_EXCEPTION;
            msg.obj = e.toString();
            handMessage.sendMessage(msg);
            e.printStackTrace();
        }
        catch (SocketTimeoutException e) {
            Message msg = handMessage.obtainMessage();
            msg.what = MSG_HTTPREQUEST_EXCEPTION;
            // When the exception carries a detail message, it is added to the timeout text after a
            // newline. Otherwise the fixed text is sent alone.
            msg.obj = e.getMessage() == null ?"操作超时!" : "操作超时:\n" + e.getMessage();
            handMessage.sendMessage(msg);
        } catch (Exception e) {
            Message msg = new Message();
            msg.what = MSG_HTTPREQUEST_EXCEPTION;
            msg.obj = e.toString();
            handMessage.sendMessage(msg);
            e.printStackTrace();
        }
        return null;
    }

    /**
     * 功  能：HTTP GET请求
     * 参数：strUrl:响应的API; type:是否向平台请求(非0:不是请求平台；0:请求平台)
     * 返回值：- 响应内容,失败时为空字符串
     */
    public static String HttpGetRequest(String strUrl, int type) {
        // 初始化
        String result = "";

        // Blocking GET with no handler. It returns the body decoded as UTF-8 on status 200, and an
        // empty string for other statuses and IO errors. type 0 prefixes the fixed platform base
        // URL; any other value uses strUrl as a complete URL. No timeouts are set, so the library
        // defaults apply. Runtime exceptions, such as HttpGet rejecting an invalid URL, reach the
        // caller.
        try
        {
            HttpGet httpRequest;
            if (type == 0)//是向平台请求
                httpRequest = new HttpGet("http://api.pos-platform.example/"+strUrl);
            else
                httpRequest = new HttpGet(strUrl);

            HttpClient httpClient = new DefaultHttpClient();
            HttpResponse httpResponse = httpClient.execute(httpRequest);
            httpResponse.getStatusLine().getStatusCode();
            if (httpResponse.getStatusLine().getStatusCode() == 200)
               result = EntityUtils.toString(httpResponse.getEntity(), "utf-8");
            else
                result = "";
        } catch (MalformedURLException e) {
            result = "";
        } catch (ClientProtocolException e) {
            result = "";
        } catch (IOException e) {
            result = "";
        }
        return result;
    }

    /**
     * 功  能：HTTP GET请求
     * 参数：returnCode:成功时发送的消息码(2000时返回JSON对象); 失败时发送2001
     * 返回值：- JSON格式
     */
    public static JSONObject HttpGetRequest(String url, Handler handMessage, int returnCode) {
        // 初始化
        String result = "";
        // GET to url whose outcome goes to the handler. With returnCode 2000 the body is parsed
        // and that object is returned, while msg.obj still carries the raw text. With any other
        // returnCode the raw text is sent under that code and null is returned. Failures send 2001
        // with the name of the caught exception class.
        SissLog.Log("HttpGetRequestByIp: url=" + url);

        try {
            HttpClient client = new DefaultHttpClient();
            HttpGet getMethod = new HttpGet(url);
            HttpResponse response = client.execute(getMethod);//发起GET请求

            int statusCode = response.getStatusLine().getStatusCode();//获取响应码
            if (statusCode == 200) {//如果状态码为200,就是正常返回
                HttpEntity entity = response.getEntity();//获取响应内容
                InputStream responseStream = entity.getContent();//获取输入流
                BufferedReader br = new BufferedReader
                        (new InputStreamReader(responseStream, "UTF-8"));
                String line;
                while ((line = br.readLine()) != null) {
                    result += line;
                }
            }

            // With returnCode 2000 the parse runs before any message is sent. A non-JSON body, or
            // the empty result left by a non-200 status, throws JSONException, and the handler
            // gets 2001 with "Exception" instead.
            if(returnCode==2000)
            {
                JSONObject resultObject = new JSONObject(result);
                Message msg = handMessage.obtainMessage();
                msg.what = returnCode;
                msg.obj = result;
                handMessage.sendMessage(msg);
                SissLog.Log("HttpGetRequestByIp: statusCode=" + statusCode);
                return resultObject;
            }
            else
            {
                Message msg = handMessage.obtainMessage();
                msg.what = returnCode;
                msg.obj = result;
                handMessage.sendMessage(msg);
                SissLog.Log("HttpGetRequestByIp: statusCode=" + statusCode);
            }
            return null;

        } catch (ClientProtocolException e) {
            e.printStackTrace();
            result = "ClientProtocolException";
            Message msg = handMessage.obtainMessage();
            msg.what = 2001;//失败
            msg.obj = result;
            SissLog.Log("----------" + result);
            handMessage.sendMessage(msg);
        } catch (ConnectException e) {
            // ConnectException is an IOException subclass. It is caught before IOException so
            // msg.obj names it specifically.
            e.printStackTrace();
            result = "ConnectException";
            Message msg = handMessage.obtainMessage();
            msg.what = 2001;//失败
            msg.obj = result;
            SissLog.Log("----------" + result);
            handMessage.sendMessage(msg);
        } catch (IOException e) {
            e.printStackTrace();
            result = "IOException";
            Message msg = handMessage.obtainMessage();
            msg.what = 2001;//失败
            msg.obj = result;
            SissLog.Log("----------" + result);
            handMessage.sendMessage(msg);
        }catch (Exception e) {
            result = "Exception";
            e.printStackTrace();
            Message msg = handMessage.obtainMessage();
            msg.what = 2001;//失败
            msg.obj = result;
            SissLog.Log("----------" + result);
            handMessage.sendMessage(msg);
        }
        return null;
    }

    /**
     * 功  能：HTTP GET请求
     * 结果或异常名以MSG_LOCALSERVICE_STATE消息发送
     */
    public static synchronized void HttpGetRequestByIp(String url, Handler handMessage) {
        // 初始化
        String result = "";
        // Synchronized on the HttpHelper class, a lock it shares with HttpGetTableRequestByIp. The
        // two never run at once, and concurrent callers wait while one call spends up to 10 s
        // connecting and 15 s waiting for data. The outcome is sent as MSG_LOCALSERVICE_STATE: the
        // body on 200, an empty string on other statuses, or the caught exception's class name.
        SissLog.Log("HttpGetRequestByIp: url=" + url);

        HttpClient client = new DefaultHttpClient();
        HttpGet getMethod = new HttpGet(url);
        // Sets UTF-8 as the default charset for request content and header elements. The response
        // is decoded as UTF-8 separately below.
        client.getParams().setParameter("http.protocol.content-charset", "UTF-8");
        client.getParams().setParameter("http.protocol.element-charset", "UTF-8");
        client.getParams().setParameter("http.connection.timeout", 10000);// 发起连接超时 - 10s
        client.getParams().setParameter("http.socket.timeout", 15000);// 读取内容超时

        try {
            HttpResponse response = client.execute(getMethod);//发起GET请求

            int statusCode = response.getStatusLine().getStatusCode();//获取响应码
            if (statusCode == 200) {//如果状态码为200,就是正常返回
                HttpEntity entity = response.getEntity();//获取响应内容
                InputStream responseStream = entity.getContent();//获取输入流
                BufferedReader br = new BufferedReader
                        (new InputStreamReader(responseStream, "UTF-8"));
                String line;
                while ((line = br.readLine()) != null) {
                    result += line;
                }
            }
            SissLog.Log("HttpGetRequestByIp: statusCode=" + statusCode);
            SissLog.Log("HttpGetRequestByIp: result=" + result);
            // The message does not carry the status. A non-200 reply arrives as an empty string,
            // the same as a 200 reply with an empty body.
            Message msg = handMessage.obtainMessage();
            msg.what = MSG_LOCALSERVICE_STATE;
            msg.obj = result;
            SissLog.Log("----------" + result);
            handMessage.sendMessage(msg);
        } catch (ClientProtocolException e) {
            e.printStackTrace();
            result = "ClientProtocolException";
            Message msg = handMessage.obtainMessage();
            msg.what = MSG_LOCALSERVICE_STATE;
            msg.obj = result;
            SissLog.Log("----------" + result);
            handMessage.sendMessage(msg);
        } catch (ConnectException e) {
            e.printStackTrace();
            result = "ConnectException";
            Message msg = handMessage.obtainMessage();
            msg.what = MSG_LOCALSERVICE_STATE;
            msg.obj = result;
            SissLog.Log("----------" + result);
            handMessage.sendMessage(msg);
        } catch (IOException e) {
            e.printStackTrace();
            result = "IOException";
            Message msg = handMessage.obtainMessage();
            msg.what = MSG_LOCALSERVICE_STATE;
            msg.obj = result;
            SissLog.Log("----------" + result);
            handMessage.sendMessage(msg);
        }catch (Exception e) {
            result = "Exception";
            Message msg = handMessage.obtainMessage();
            msg.what = MSG_LOCALSERVICE_STATE;
            msg.obj = result;
            SissLog.Log("----------" + result);
            handMessage.sendMessage(msg);
        } finally {
            // Shutting down in finally releases the connection on every path, including after a
            // catch has sent its message.
            client.getConnectionManager().shutdown();
        }
    }

    /**
     * 功  能：HTTP GET请求 - Table
     * 结果或异常名以MSG_GETALLORDER_STATE消息发送
     */
    public static synchronized void HttpGetTableRequestByIp(String url, Handler handMessage) {
        // 初始化
        String result = "";
        // Same request, timeouts and class lock as HttpGetRequestByIp, but reports under
        // MSG_GETALLORDER_STATE. Each catch sends its message and returns. The result message
        // after the try therefore runs only when no exception occurred, so a call sends either an
        // exception name or the result, not both.
        SissLog.Log("HttpGetTableRequestByIp: url=" + url);

        HttpClient client = new DefaultHttpClient();
        HttpGet getMethod = new HttpGet(url);
        client.getParams().setParameter("http.protocol.content-charset", "UTF-8");
        client.getParams().setParameter("http.protocol.element-charset", "UTF-8");
        client.getParams().setParameter("http.connection.timeout", 10000);// 发起连接超时 - 10s
        client.getParams().setParameter("http.socket.timeout", 15000);// 读取内容超时

        try {
            HttpResponse response = client.execute(getMethod);//发起GET请求

            int statusCode = response.getStatusLine().getStatusCode();//获取响应码
            if (statusCode == 200) {//如果状态码为200,就是正常返回
                HttpEntity entity = response.getEntity();//获取响应内容
                InputStream responseStream = entity.getContent();//获取输入流
                BufferedReader br = new BufferedReader
                        (new InputStreamReader(responseStream, "UTF-8"));
                String line;
                while ((line = br.readLine()) != null) {
                    result += line;
                }
            }
            SissLog.Log("HttpGetRequestByIp: statusCode=" + statusCode);
        } catch (ClientProtocolException e) {
            e.printStackTrace();
            result = "ClientProtocolException";
            Message msg = handMessage.obtainMessage();
            msg.what = MSG_GETALLORDER_STATE;
            msg.obj = result;
            SissLog.Log("----------" + result);
            handMessage.sendMessage(msg);
            return;
        } catch (ConnectException e) {
            e.printStackTrace();
            result = "ConnectException";
            Message msg = handMessage.obtainMessage();
            msg.what = MSG_GETALLORDER_STATE;
            msg.obj = result;
            SissLog.Log("----------" + result);
            handMessage.sendMessage(msg);
            return;
        } catch (IOException e) {
            e.printStackTrace();
            result = "IOException";
            Message msg = handMessage.obtainMessage();
            msg.what = MSG_GETALLORDER_STATE;
            msg.obj = result;
            SissLog.Log("----------" + result);
            handMessage.sendMessage(msg);
            return;
        }catch (Exception e) {
            result = "Exception";
            Message msg = handMessage.obtainMessage();
            msg.what = MSG_GETALLORDER_STATE;
            msg.obj = result;
            SissLog.Log("----------" + result);
            handMessage.sendMessage(msg);
            return;
        } finally {
            client.getConnectionManager().shutdown();
        }
        // By the time finally has shut down the client, the body has already been read fully into
        // result, so nothing is lost by sending it here.
        SissLog.Log("HttpGetRequestByIp: result=" + result);
        Message msg = handMessage.obtainMessage();
        msg.what = MSG_GETALLORDER_STATE;
        msg.obj = result;
        SissLog.Log("----------" + result);
        handMessage.sendMessage(msg);
    }


    /**
     * Posts JSON to a caller-given url through requestExecuteWithIp and returns the reply when its
     * Code is "0". A non-200 status returns null after requestExecuteWithIp sends
     * MSG_HTTPREQUEST_FAILED, and an empty 200 body returns null silently. A non-zero Code sends
     * MSG_HTTPREQUEST_FAILED with the Message field. Exceptions are only printed, so a timeout
     * reaches the caller as a null with no message.
     */
    public static JSONObject updateOrderWithIp(String url, JSONObject postData, Handler handMessage)
    {
        JSONObject jsonResponse = null;
        try
        {
            String strJSON = "";
            SissLog.Log("--------updateOrderWithIp------------");
            SissLog.Log("url=" + url);
            SissLog.Log("url=" + postData.toString());
            strJSON = requestExecuteWithIp(url,
                    postData.toString(), handMessage);
            SissLog.Log("--------updateOrderWithIp------------");
            // requestExecuteWithIp returns an empty string rather than null on a non-200 status.
            // This empty check is what stops that case here.
            if (strJSON == null  || "".equals(strJSON))
            {
                return null;
            }

            //如果strJSON有返回...
            jsonResponse = new JSONObject(strJSON);
            if (!jsonResponse.getString("Code").equalsIgnoreCase("0"))
            {
                // 请求数据异常
                Message msg = new Message();
                msg.what = MSG_HTTPREQUEST_FAILED;
                msg.obj = jsonResponse.getString("Message");
                handMessage.sendMessage(msg);
                return null;
            }
        }
        catch (IllegalArgumentException e)
        {
            e.printStackTrace();
        }
        catch (SocketTimeoutException e)
        {
            e.printStackTrace();
        }
        catch (ConnectTimeoutException e)
        {
            e.printStackTrace();
        }
        catch (Exception e)
        {
            e.printStackTrace();

        }
        return jsonResponse;

    }

    /**
     * POST engine for caller-given addresses. Like requestExecute, it sends a UTF-8 JSON body and
     * returns the text on 200, but it allows 15 s of waiting for data. On a non-200 status it
     * sends MSG_HTTPREQUEST_FAILED and returns an empty string instead of null. IO and protocol
     * exceptions propagate to the caller.
     */
    private static String requestExecuteWithIp(String url, String jsonRequest,
                                      Handler handMessage) throws ClientProtocolException, IOException {
        Log.d("Http Request API", url);
        Log.d("Http Request POST", jsonRequest);
        String strJSON = "";
        HttpPost request = new HttpPost(url);// 创建请求对象

        StringEntity se = new StringEntity(jsonRequest,
                "UTF-8");
        se.setContentEncoding("UTF-8");
        se.setContentType("application/json");
        request.setEntity(se);// 设置请求参数
        request.addHeader("Content-Type", "application/json");// 设置请求格式
        request.addHeader("Accept-Encoding", "gzip");


        HttpClient httpClient = new DefaultHttpClient();
        httpClient.getParams().setParameter(
                "http.connection.timeout", 10000);
        // 连接超时
        httpClient.getParams().setParameter(
                "http.socket.timeout", 15000);
        // 读取内容超时 - 15s


        httpClient.getParams().setParameter("http.protocol.content-charset", "UTF-8");
        try {
        HttpResponse httpResponse = httpClient.execute(request);
        httpResponse.getStatusLine();
        if (httpResponse.getStatusLine().getStatusCode() == 200) {
            String charSet = null;
            HttpEntity entity = httpResponse.getEntity();
            if (TextUtils.isEmpty(EntityUtils
                    .getContentCharSet(entity))) {
                charSet = "UTF-8";
            } else {
                charSet = EntityUtils.getContentCharSet(entity);
            }

            InputStream is = entity.getContent();
            BufferedReader reader = new BufferedReader(
                    new InputStreamReader(is, charSet));
            String line;
            while ((line = reader.readLine()) != null) {
                strJSON += line;
            }
            Log.d("Http Response Get", strJSON);
            return  strJSON;
        } else {
            // 服务器响应错误
            String reason = httpResponse.getStatusLine().getStatusCode()
                    + "  " + httpResponse.getStatusLine().getReasonPhrase();

            Message msg = handMessage.obtainMessage();
            msg.what = MSG_HTTPREQUEST_FAILED;
            msg.obj = reason;
            handMessage.sendMessage(msg);
            Log.e("Http Response Post ", "error : " + reason);
            // strJSON is still empty here, so the caller receives "" and relies on its own empty
            // check.
            return strJSON;
        }
        } finally {
            // Shut down on every path, as in requestExecute, because each call owns its client.
            httpClient.getConnectionManager().shutdown();
        }
    }

    /**
     * Overload that posts through HttpURLConnection with no handler. It writes the JSON text as
     * UTF-8 bytes and returns the body with a leading newline on 200. Any exception leaves an
     * empty string. Only a 10 s connect timeout is set; no read timeout is configured.
     */
    public static String updateOrderWithIp(String url, JSONObject postData) {
        String result = "";
        BufferedReader bufferedIn = null;
        try {
            URL realUrl = new URL(url);
            HttpURLConnection conn = (HttpURLConnection) realUrl.openConnection();

            conn.setConnectTimeout(10000);
            // 发起连接超时 - 10s
            conn.setRequestMethod("POST");
            conn.setUseCaches(false);
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            conn.setRequestProperty("Charset", "UTF-8");
            conn.setRequestProperty("Connection","Keep-Alive");// 维持长连接
            conn.setDoOutput(true);
            conn.setDoInput(true);

            // 连接
            conn.connect();

            DataOutputStream dos=new DataOutputStream(conn.getOutputStream());
            dos.write(postData.toString().getBytes("UTF-8"));
            dos.flush();
            dos.close();

            // getResponseCode blocks until the server replies. For status codes of 400 and above,
            // getInputStream throws, so those replies end in the catch and the method returns an
            // empty string.
            int resultCode=conn.getResponseCode();
            Log.d("UpdateOrderWithIp", "resultCode = " + resultCode);
            StringBuilder sb = new StringBuilder();
            if(HttpURLConnection.HTTP_OK== resultCode){
                String readLine=new String();
                BufferedReader responseReader=new BufferedReader(new InputStreamReader(conn.getInputStream(),"UTF-8"));
                while((readLine=responseReader.readLine())!=null){
                    // Each line is stored with a trailing newline, and the second pass below puts
                    // a newline before each line. A one-line body {"Code":"0"} is therefore
                    // returned as a newline followed by {"Code":"0"}.
                    sb.append(readLine).append("\n");
                }
                responseReader.close();
                Log.d("UpdateOrderWithIp", sb.toString());
            }

            // 定义 BufferedReader输入流来读取URL的响应
            bufferedIn = new BufferedReader(HttpURLConnection.HTTP_OK == resultCode
                    ? new StringReader(sb.toString()) : new InputStreamReader(conn.getInputStream()));
            // On 200 the text is re-read from the buffered copy because the connection stream was
            // already consumed and closed. For other non-error statuses the connection stream is
            // read directly, in the platform default charset since none is given.
            String line;
            while ((line = bufferedIn.readLine()) != null) {
                result += "\n" + line;
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                // bufferedIn stays null when the failure happened before it was created, so only a
                // reader that was actually opened gets closed.
                if (bufferedIn != null) {
                    bufferedIn.close();
                }
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }
        return result;
    }


    /**
     * 检测是否能上网(只做Post请求检测)
     */
    public static Boolean httpCheckNet(String url)
    {
        // Returns true when an empty JSON POST to url gets status 200. Any other status, or any
        // exception, gives false; this includes timeouts after 10 s connecting or 15 s waiting for
        // data. The response body is never read.
        Boolean result = false;
        Log.d("Http Request API", url);
        try
        {
            HttpPost request = new HttpPost(url);// 创建请求对象

            StringEntity se = new StringEntity("",
                    "UTF-8");
            se.setContentEncoding("UTF-8");
            se.setContentType("application/json");
            request.setEntity(se);// 设置请求参数
            request.addHeader("Accept-Encoding", "gzip");


            HttpClient httpClient = new DefaultHttpClient();
            httpClient.getParams().setParameter(
                    "http.connection.timeout", 10000);
            // 连接超时
            httpClient.getParams().setParameter(
                    "http.socket.timeout", 15000);
            // 读取内容超时 - 15s

            HttpResponse httpResponse = httpClient.execute(request);
            if (httpResponse.getStatusLine().getStatusCode() == 200)
            {
                result = true;
            }
        }
        catch (Exception e)
        {
            result = false;
        }

        return result;
    }
}
