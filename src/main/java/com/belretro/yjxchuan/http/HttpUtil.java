/*
 * Static HTTP helpers over Apache HttpClient, plus reflection that copies a bean's getter values
 * into a map or a Bundle. Each call to httpGet or httpPost builds a fresh HttpUtil. init then sets
 * up a thread-safe connection manager with HTTP 1.1, UTF-8 and fixed timeouts, one request runs,
 * and release shuts the manager down. httpPost reports failure as text in its return value rather
 * than by throwing, so callers compare strings such as "NetWork error!". The proxy helpers read
 * the preferred APN only while Wi-Fi is off.
 */
package com.belretro.yjxchuan.http;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Bundle;

import com.belretro.androidcore.utils.LogUtil;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Set;

import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.params.ConnRoutePNames;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParamBean;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParamBean;
import org.apache.http.protocol.HTTP;

public class HttpUtil {

    private static final String TAG = HttpUtil.class.getSimpleName();

    /**
     * Created by init and shut down by release; a client built on it cannot be used after release.
     */
    private ThreadSafeClientConnManager httpManager;
    private HttpParams httpParams;
    private SchemeRegistry schemeRegistry;
    /**
     * Milliseconds to wait for a connection; init sets the socket read timeout separately to 10000
     * ms.
     */
    private final int connTimeout = 5000;// 连接超时时长

    public void init() {
        // Default ports: 80 for http and 443 for https. httpPost later adds https on 8443 through
        // trustAllCertification.
        this.schemeRegistry = new SchemeRegistry();
        this.schemeRegistry.register(new Scheme("http", PlainSocketFactory
                .getSocketFactory(), 80));
        this.schemeRegistry.register(new Scheme("https", SSLSocketFactory
                .getSocketFactory(), 443));

        this.httpParams = new BasicHttpParams();

        HttpProtocolParamBean paramsBean = new HttpProtocolParamBean(
                this.httpParams);
        paramsBean.setVersion(HttpVersion.HTTP_1_1);
        paramsBean.setContentCharset("UTF-8");
        // With Expect: 100-continue, a POST sends its headers first and waits for the server's
        // go-ahead before sending the body.
        paramsBean.setUseExpectContinue(true);

        HttpConnectionParamBean connBean = new HttpConnectionParamBean(
                this.httpParams);
        connBean.setConnectionTimeout(connTimeout);
        connBean.setSoTimeout(10000);

        // init must run before a DefaultHttpClient is built from httpManager and httpParams,
        // because both are null until then.
        this.httpManager = new ThreadSafeClientConnManager(this.httpParams,
                this.schemeRegistry);
    }

    /**
     * Leaves the client unchanged when either argument is null or when getHttpProxy finds no
     * proxy.
     */
    public void setHttpProxy(Context httpContext, HttpClient client) {
        if (client != null && httpContext != null) {
            HttpHost httpProxy = getHttpProxy(httpContext);
            if (httpProxy != null) {
                // The proxy used for every route.
                client.getParams().setParameter(ConnRoutePNames.DEFAULT_PROXY,
                        httpProxy);
            }
        }
    }

    /**
     * Returns null while Wi-Fi is enabled, when the query gives no cursor, or when the first APN
     * row has a blank or null proxy column. A proxy that is found always gets port 80 and the http
     * scheme.
     */
    public HttpHost getHttpProxy(Context httpContext) {
        WifiManager wifiManager = ((WifiManager) httpContext.getSystemService(Context.WIFI_SERVICE));
        if (!wifiManager.isWifiEnabled()) {
            Uri uri = Uri.parse("content://telephony/carriers/preferapn");

            ContentResolver mResolver = httpContext.getContentResolver();
            Cursor mCursor = mResolver.query(uri, null, null, null, null);
            if (mCursor != null) {
                // An empty cursor has no row to read: no proxy.
                String httpProxy = mCursor.moveToFirst() ? mCursor.getString(mCursor.getColumnIndex("proxy")) : null;
                if ((httpProxy != null) && (httpProxy.trim().length() > 0)) {
                    HttpHost proxyHost = new HttpHost(httpProxy, 80, "http");
                    // The cursor is closed on both the found and the not-found paths before
                    // returning.
                    mCursor.close();
                    return proxyHost;
                }
                mCursor.close();
            }
        }
        return null;
    }

    /**
     * Does nothing if init never ran.
     */
    public void release() {
        if (this.httpManager != null) {
            this.httpManager.shutdown();
        }
    }

    /**
     * True only when an active network exists and reports connected; this does not test whether
     * any given server answers.
     */
    public static boolean isNetWorkConnected(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = connectivityManager.getActiveNetworkInfo();
        return (info != null) && (info.isConnected());
    }

    /**
     * Returns the body for a status below 300. BasicResponseHandler throws for 300 and above,
     * which lands in the first catch and leaves the empty string.
     */
    public static String httpGet(String url) {
        String result = "";
        LogUtil.d(TAG, "客户端发送的请求地址:" + url);
        // A client on init's connection manager and timeouts, shut down by release() below.
        HttpUtil util = new HttpUtil();
        util.init();
        // Each call builds its own manager and client, so no connection state is shared between
        // calls.
        DefaultHttpClient httpclient = new DefaultHttpClient(util.httpManager, util.httpParams);
        HttpGet httpget = new HttpGet(url);
        ResponseHandler<String> responseHandler = new BasicResponseHandler();
        try {
            result = httpclient.execute(httpget, responseHandler);
            LogUtil.d(TAG, ">>服务器返回的结果信息");
        } catch (ClientProtocolException e) {
            e.printStackTrace();
            LogUtil.e(TAG, "ClientProtocolException客户端获取HTTP请求信息出错\n" + e.getMessage());
        } catch (IOException e) {
            e.printStackTrace();
            LogUtil.e(TAG, "IOException客户端获取HTTP请求信息出错\n" + e.getMessage());
        } finally {
            util.release();
        }

        // An empty body also gives "", so an empty result alone does not mean failure.
        return result;
    }

    /**
     * 请求单笔业务
     *
     * @param requestMap
     * @param url
     * @param context
     */
    public static String httpPost(HashMap<String, String> requestMap,
                                  String url, Context context) {
        // Invalid arguments come back as message strings in the return value, not as exceptions.
        if (requestMap == null) {
            return "requestMap 不能为空";
        }
        if (url == null) {
            return "url 不能为空";
        }
        if (context == null) {
            return "context 不能为空";
        }
        LogUtil.d(TAG, "requestMap:" + requestMap.toString());
        // Pairs follow HashMap key order, so the order of fields in the form body is not fixed.
        ArrayList<NameValuePair> parameters = toNameValuePairs(requestMap);

        return httpPost(parameters, url, context);
    }

    /**
     * Returns the body with every line followed by "\n". On failure it returns "NetWork error!"
     * when offline, the status line for a non-200 reply, or the name of the caught exception
     * class. For example, a 404 reply yields the status line text, such as "HTTP/1.1 404 Not
     * Found".
     */
    public static String httpPost(ArrayList<NameValuePair> parameters,
                                  String url, Context context) {
        LogUtil.d(TAG, "httpPost");
        LogUtil.d(TAG, "url:" + url);
        LogUtil.d(url, "parameters:" + parameters.toString() + " size:"
                + parameters.size());
        StringBuilder responseData = new StringBuilder();
        // Checked before any client is built, so an offline call allocates nothing and needs no
        // release.
        if (!isNetWorkConnected(context)) {
            responseData.append("NetWork error!");
            return responseData.toString();
        }
        // A client on init's connection manager and timeouts, shut down by release() below.
        HttpUtil util = new HttpUtil();
        util.init();
        HttpClient client = new DefaultHttpClient(util.httpManager, util.httpParams);
        HttpPost httpPost = new HttpPost(url);
        // Registers https on port 8443 in the registry of the manager that init just created.
        trustAllCertification(client);
        try {
            // The form body is encoded as UTF-8 application/x-www-form-urlencoded, for example key
            // a, value "b c" is sent as a=b+c.
            UrlEncodedFormEntity entity = new UrlEncodedFormEntity(parameters,
                    HTTP.UTF_8);
            httpPost.setEntity(entity);
            HttpResponse response = client.execute(httpPost);
            // Only exactly 200 counts as success; any other code, including other 2xx codes,
            // returns the status line.
            if (response.getStatusLine().getStatusCode() != 200) {
                LogUtil.d(url,
                        "HttpPost Method failed: " + response.getStatusLine());
                responseData.append(response.getStatusLine());
                // abort closes the connection without reading the response body.
                httpPost.abort();
            } else {
                HttpEntity entityResponse = response.getEntity();
                if (entityResponse != null) {
                    // The stream is decoded as UTF-8 through an 8192-character buffer, whatever
                    // charset the response declares.
                    BufferedReader bufferedReader = new BufferedReader(
                            new InputStreamReader(entityResponse.getContent(),
                                    HTTP.UTF_8), 8192);
                    String line = null;
                    while ((line = bufferedReader.readLine()) != null) {
                        // Line endings are normalized, for example the body "a\r\nb" becomes
                        // "a\nb\n".
                        responseData.append(line + "\n");
                    }
                    bufferedReader.close();
                }
            }
        } catch (UnsupportedEncodingException e) {
            // This exception and ClientProtocolException both extend IOException, so they must be
            // caught before it. Each marker is appended after any partial body already read.
            LogUtil.d(TAG, "UnsupportedEncodingException");
            responseData.append("UnsupportedEncodingException");
            e.printStackTrace();
        } catch (ClientProtocolException e) {
            LogUtil.d(TAG, "ClientProtocolException");
            responseData.append("ClientProtocolException");
            e.printStackTrace();
        } catch (IOException e) {
            LogUtil.d(TAG, "IOException");
            responseData.append("IOException");
            e.printStackTrace();
        } finally {
            // Runs on every path once the client exists, shutting down this call's own manager.
            util.release();
        }

        return responseData.toString();
    }

    /**
     * Builds one pair per key; a null value gives a pair whose value is null.
     */
    public static ArrayList<NameValuePair> toNameValuePairs(
            HashMap<String, String> param) {
        ArrayList<NameValuePair> parameters = new ArrayList<NameValuePair>();
        Set<String> keys = param.keySet();
        for (String key : keys) {
            BasicNameValuePair record = new BasicNameValuePair(key,
                    param.get(key));
            parameters.add(record);
        }
        return parameters;
    }

    /**
     * Maps each field declared on the object's class and on its direct superclass to
     * String.valueOf of its getter, for example field userId read through getUserId. A field is
     * skipped if it has no such getter or the getter returns null. A superclass field with the
     * same name overwrites the subclass entry.
     */
    public static HashMap<String, String> getObject(Object value) {
        HashMap<String, String> objmap = new HashMap<String, String>();
        if (value == null)
            return objmap;
        Class<? extends Object> clazz = value.getClass();
        boolean isChangeAccessible = false;
        Field[] fields = clazz.getDeclaredFields();
        for (int i = 0; i < fields.length; i++) {
            try {
                Field f = fields[i];
                // Only the last field's value reaches the log line at the end; accessibility is
                // not restored afterwards.
                isChangeAccessible = (f.isAccessible()) ? false : true;
                f.setAccessible(true);
                String name = f.getName();
                // Capitalizes the first letter to build the getter name; serialVersionUID becomes
                // SerialVersionUID and is skipped.
                String firstletter = name.substring(0, 1).toUpperCase();
                name = firstletter + name.substring(1, name.length());
                if (name.equals("SerialVersionUID"))
                    continue;
                Method m;
                try {
                    // getDeclaredMethod finds only getters declared on this exact class, not
                    // inherited ones.
                    m = clazz.getDeclaredMethod("get" + name);
                    Object obj;
                    try {
                        // A non-public getter is invoked without setAccessible, so it throws
                        // IllegalAccessException, which the outer catch handles.
                        obj = m.invoke(value);
                        if (obj != null) {
                            objmap.put(f.getName(), String.valueOf(obj));
                        }
                    } catch (InvocationTargetException e) {
                        e.printStackTrace();
                    }

                } catch (SecurityException e) {
                    e.printStackTrace();
                } catch (NoSuchMethodException e) {
                    e.printStackTrace();
                }
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            }
        }

        // Reads only one level up; for a direct subclass of Object this scans Object, which
        // declares no fields.
        Class<?> theSuperclass = clazz.getSuperclass();
        Field[] fields_s = theSuperclass.getDeclaredFields();
        for (int i = 0; i < fields_s.length; i++) {
            try {
                Field f = fields_s[i];
                isChangeAccessible = (f.isAccessible()) ? false : true;
                f.setAccessible(true);
                String name = f.getName();
                String firstletter = name.substring(0, 1).toUpperCase();
                name = firstletter + name.substring(1, name.length());
                if (name.equals("SerialVersionUID"))
                    continue;
                Method m;
                try {
                    // The getter is looked up on the superclass but invoked on the same object.
                    m = theSuperclass.getDeclaredMethod("get" + name);
                    Object obj;
                    try {
                        obj = m.invoke(value);
                        if (obj != null) {
                            objmap.put(f.getName(), String.valueOf(obj));
                        }
                    } catch (InvocationTargetException e) {
                        e.printStackTrace();
                    }

                } catch (SecurityException e) {
                    e.printStackTrace();
                } catch (NoSuchMethodException e) {
                    e.printStackTrace();
                }
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            }
        }
        LogUtil.d(TAG, "-----isChangeAccessible:" + isChangeAccessible);
        return objmap;
    }

    /**
     * Walks the same fields and getters as getObject, but stores the values in a Bundle as strings
     * URL-encoded with the platform default charset, for example "a b" is stored as "a+b".
     */
    public static Bundle getBundleFromObject(Object value) {
        Bundle bundle = new Bundle();
        if (value == null)
            return bundle;
        Class<? extends Object> clazz = value.getClass();
        boolean isChangeAccessible = false;
        Field[] fields = clazz.getDeclaredFields();
        for (int i = 0; i < fields.length; i++) {
            try {
                Field f = fields[i];
                isChangeAccessible = (f.isAccessible()) ? false : true;
                f.setAccessible(true);
                String name = f.getName();
                String firstletter = name.substring(0, 1).toUpperCase();
                name = firstletter + name.substring(1, name.length());
                if (name.equals("SerialVersionUID"))
                    continue;
                Method m;
                try {
                    m = clazz.getDeclaredMethod("get" + name);
                    Object obj;
                    try {
                        obj = m.invoke(value);
                        if (obj != null) {
                            bundle.putString(f.getName(), URLEncoder.encode(String.valueOf(obj)));
                        }
                    } catch (InvocationTargetException e) {
                        e.printStackTrace();
                    }

                } catch (SecurityException e) {
                    e.printStackTrace();
                } catch (NoSuchMethodException e) {
                    e.printStackTrace();
                }
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            }
        }

        Class<?> theSuperclass = clazz.getSuperclass();
        Field[] fields_s = theSuperclass.getDeclaredFields();
        for (int i = 0; i < fields_s.length; i++) {
            try {
                Field f = fields_s[i];
                isChangeAccessible = (f.isAccessible()) ? false : true;
                f.setAccessible(true);
                String name = f.getName();
                String firstletter = name.substring(0, 1).toUpperCase();
                name = firstletter + name.substring(1, name.length());
                if (name.equals("SerialVersionUID"))
                    continue;
                Method m;
                try {
                    m = theSuperclass.getDeclaredMethod("get" + name);
                    Object obj;
                    try {
                        obj = m.invoke(value);
                        if (obj != null) {
                            bundle.putString(f.getName(), URLEncoder.encode(String.valueOf(obj)));
                        }
                    } catch (InvocationTargetException e) {
                        e.printStackTrace();
                    }

                } catch (SecurityException e) {
                    e.printStackTrace();
                } catch (NoSuchMethodException e) {
                    e.printStackTrace();
                }
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            }
        }
        LogUtil.d(TAG, "-----isChangeAccessible:" + isChangeAccessible);
        return bundle;
    }

    /**
     * 注册https的SocketFactory
     *
     * @param httpClient http请求
     * @Description 为端口8443上的https注册使用系统默认证书校验的SocketFactory
     */
    public static void trustAllCertification(HttpClient httpClient) {
        // The scheme goes into the registry of the client's own connection manager, so it affects
        // only clients that share that manager.
        Scheme sch = new Scheme("https", SSLSocketFactory.getSocketFactory(), 8443);
        httpClient.getConnectionManager().getSchemeRegistry().register(sch);
    }

}
