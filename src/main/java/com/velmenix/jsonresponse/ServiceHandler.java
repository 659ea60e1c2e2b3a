/*
 * Runs blocking HTTP GET, form POST and multipart POST requests with 8-second connect and read
 * timeouts and returns the body as a string. Callers first load name and value pairs into params
 * through setParameters, then call serviceCall or serviceCallWithFile. Timeouts show a styled
 * Snackbar in the given CoordinatorLayout and other IO errors are only logged. In both cases the
 * body returned is null.
 */
package com.velmenix.jsonresponse;

import android.content.Context;
import android.graphics.Typeface;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.Snackbar;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.velmenix.R;
import com.velmenix.utilities.VelmeNix;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicHeader;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;

public class ServiceHandler {

    /**
     * pName and pValues are the lists last passed to setParameters. params collects the pairs
     * actually sent.
     */
    public List<String> pName = new ArrayList<>(), pValues = new ArrayList<>();
    public List<NameValuePair> params = new ArrayList<NameValuePair>();
    /**
     * Set by serviceCallWithFile to each parameter name in turn, so afterwards it holds the last
     * name. isImage compares against it.
     */
    String name = "";
    /**
     * Static, so it is shared by all instances. serviceCallWithFile writes it. serviceCall
     * declares its own local response instead.
     */
    static String response = null;
    public final static int POST = 2;
    public final static int GET = 1;
    public static Context context;

    /**
     * A null array keeps the previous list. Pairs are appended to params, so a second call adds to
     * the first call's pairs. pValues must have at least as many entries as pName, and null values
     * are sent as "".
     */
    public void setParameters(String[] paramName, String[] paramValues) {
        if (paramName != null)
            pName = Arrays.asList(paramName);

        if (paramValues != null)
            pValues = Arrays.asList(paramValues);

        for (int i = 0; i < pName.size(); i++) {
            params.add(new BasicNameValuePair(pName.get(i), (pValues.get(i) == null ? "" : pValues.get(i))));
        }

    }

    /**
     * Same as the array version, but the lists are used directly rather than wrapped.
     */
    public void setParameters(List<String> paramName, List<String> paramValues) {
        if (paramName != null)
            pName = paramName;

        if (paramValues != null)
            pValues = paramValues;

        for (int i = 0; i < pName.size(); i++) {
            params.add(new BasicNameValuePair(pName.get(i), (pValues.get(i) == null ? "" : pValues.get(i))));
        }
    }

    /**
     * method should be POST (2) or GET (1). The token goes in a "token" header along with "mobile:
     * true". Returns null on timeout or IO error.
     */
    public String serviceCall(String url, int method, String accessToken, CoordinatorLayout coordinatorLayout) {
        String response = null;

        try {

            // setting timeouts
            HttpParams httpParameters = new BasicHttpParams();
            // Set the timeout in milliseconds until a connection is established.
            int timeoutConnection = 8000;
            HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
            // Set the default socket timeout (SO_TIMEOUT)
            int timeoutSocket = 8000;
            HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
            DefaultHttpClient httpClient = new DefaultHttpClient(httpParameters);
            // Checking http request method type
            HttpResponse httpResponse = null;
            if (method == POST) {
                HttpPost httpPost = new HttpPost(url);
                // adding post params
                httpPost.setHeader("token", accessToken);
                httpPost.setHeader("mobile", "true");
                if (params != null) {
                    // Params are sent form-encoded in the body. The entity's content-encoding
                    // header is set to application/json.
                    UrlEncodedFormEntity encodedFormEntity = new UrlEncodedFormEntity(params);
                    encodedFormEntity.setContentEncoding(new BasicHeader(HTTP.CONTENT_TYPE, "application/json"));
                    httpPost.setEntity(encodedFormEntity);
                }
                httpResponse = httpClient.execute(httpPost);

            } else if (method == GET) {
                // appending params to url
                if (params != null) {
                    // For GET the pairs become a query string. A pair a with value "x y" gives url
                    // + "?a=x+y".
                    String paramString = URLEncodedUtils.format(params, "utf-8");
                    url += "?" + paramString;
                }

                HttpGet httpGet = new HttpGet(url);
                httpGet.setHeader("token", accessToken);
                httpGet.setHeader("mobile", "true");
                httpResponse = httpClient.execute(httpGet);

            }

            response = EntityUtils.toString(httpResponse.getEntity());
            Log.d("response",response);

        } catch (ConnectTimeoutException | SocketTimeoutException e) {
            snackBarWithButton("Connection Timeout !", "OOPS !", coordinatorLayout);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (ClientProtocolException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return response;
    }

    public String serviceCallWithFile(String url, String accessToken, CoordinatorLayout coordinatorLayout) {

        // setting timeouts
        HttpParams httpParameters = new BasicHttpParams();
        // Set the timeout in milliseconds until a connection is established.
        int timeoutConnection = 8000;
        HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
        // Set the default socket timeout (SO_TIMEOUT)
        int timeoutSocket = 8000;
        HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);

        DefaultHttpClient httpClient = new DefaultHttpClient(httpParameters);

        HttpPost httpPost = new HttpPost(url);

        httpPost.setHeader("token", accessToken);
        httpPost.setHeader("mobile", "true");

        try {
            MultipartEntityBuilder builder = MultipartEntityBuilder.create();
            builder.setMode(HttpMultipartMode.BROWSER_COMPATIBLE);

            // The parameter names panImg, dLicenseImg, carImg and profileImg are treated as file
            // paths and sent as file parts. Every other value is sent as a string part typed
            // application/json.
            for (int index = 0; index < params.size(); index++) {

                name = params.get(index).getName();
                if (name.equals("panImg") || name.equals("dLicenseImg")
                        || name.equals("carImg") || name.equals("profileImg")) {
                    builder.addPart(params.get(index).getName(), new FileBody(new File(params.get(index).getValue())));
                } else {
                    builder.addPart(params.get(index).getName(), new StringBody(params.get(index).getValue(), ContentType.APPLICATION_JSON));
                }
            }

            httpPost.setEntity(builder.build());
            // Cleared before the request, so a failed request returns null rather than the
            // previous call's body.
            response = null;
            response = EntityUtils.toString(httpClient.execute(httpPost).getEntity());

        } catch (ConnectTimeoutException | SocketTimeoutException e) {
            snackBarWithButton("Connection Timeout !", "OOPS !", coordinatorLayout);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return response;
    }

    //encodes image bytes as a Base64 string
    public static String encodeImage(byte[] imageByteArray) {
        // Base64.DEFAULT inserts line breaks into long output.
        return Base64.encodeToString(imageByteArray, Base64.DEFAULT);
    }

    //check if the given key is an image
    public boolean isImage(String imgName) {
        // True only when imgName equals the last parameter name handled by serviceCallWithFile.
        return name.equals(imgName);
    }

    public void snackBarWithButton(String text, String actionText, CoordinatorLayout coordinatorLayout) {

        // Uses the application context rather than an activity and stores it in the static context
        // field. The font is loaded from assets on every call.
        context = VelmeNix.getAppContext();
        Typeface containerFont = Typeface.createFromAsset(context.getAssets(),
                "fonts/robotocondensedregular.ttf");
        Snackbar snackbar = Snackbar
                .make(coordinatorLayout, text, Snackbar.LENGTH_LONG)
                .setAction(actionText, new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                    }
                });
        // Changing action button text color
        snackbar.setActionTextColor(context.getResources().getColor(R.color.yellow));
        // Changing message text color
        TextView tv = (TextView) snackbar.getView().findViewById(R.id.snackbar_text);
        tv.setTypeface(containerFont);
        tv.setTextColor(context.getResources().getColor(R.color.white));
        tv.setTextSize(17);

        Button button = (Button) snackbar.getView().findViewById(R.id.snackbar_action);
        button.setTypeface(containerFont);
        button.setTextSize(15);

        // Showing the Snackbar
        snackbar.show();
    }
}
