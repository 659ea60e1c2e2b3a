package com.velmenix.utilities;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.ImageView;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;

// Loads an image from the backend (a user's /profileImage, /carImage, ...) into an ImageView.
// The placeholder is shown first; the download runs in an AsyncTask with the app's token and
// mobile headers, and the picture replaces the placeholder only if the backend sent one
// (it answers JSON when there is none).
public class ImageLoader {
    private SharedPreferences sp;

    public ImageLoader(Context context) {
        sp = context.getSharedPreferences("Green Pool", Context.MODE_PRIVATE);
    }

    public void DisplayImage(String url, int loader, ImageView imageView) {
        // Must run on the main thread, as it touches the view.
        imageView.setImageResource(loader);
        // a recycled list row may be asked for another picture before this one arrives
        imageView.setTag(url);
        // The thread pool lets several images load at once instead of queueing on AsyncTask's
        // default serial executor.
        new LoadImage(url, imageView).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private class LoadImage extends AsyncTask<Void, Void, Bitmap> {
        String url;
        ImageView imageView;

        LoadImage(String url, ImageView imageView) {
            this.url = url;
            this.imageView = imageView;
        }

        @Override
        protected Bitmap doInBackground(Void... params) {
            HttpParams httpParameters = new BasicHttpParams();
            HttpConnectionParams.setConnectionTimeout(httpParameters, 8000);
            HttpConnectionParams.setSoTimeout(httpParameters, 8000);
            DefaultHttpClient httpClient = new DefaultHttpClient(httpParameters);

            HttpGet httpGet = new HttpGet(url);
            httpGet.setHeader("token", sp.getString("tokenId", null));
            httpGet.setHeader("mobile", "true");
            try {
                HttpResponse httpResponse = httpClient.execute(httpGet);
                // A non-200 answer or an empty body leaves the placeholder.
                if (httpResponse.getStatusLine().getStatusCode() != 200 || httpResponse.getEntity() == null)
                    return null;
                Header type = httpResponse.getEntity().getContentType();
                byte[] bytes = EntityUtils.toByteArray(httpResponse.getEntity());
                if (bytes == null || bytes.length == 0)
                    return null;
                // A JSON content type means the backend sent no picture.
                if (type != null && type.getValue().toLowerCase().contains("json"))
                    return null;
                return decode(bytes);
            } catch (Exception e) {
                Log.d("ImageLoader", url + ": " + e);
            } catch (OutOfMemoryError e) {
                Log.d("ImageLoader", url + ": " + e);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            // The tag check drops the picture if the view was asked for another url meanwhile.
            if (bitmap != null && url.equals(imageView.getTag()))
                imageView.setImageBitmap(bitmap);
        }
    }

    // decodes the picture, scaled down by powers of two while it stays above 200 pixels a side
    private static Bitmap decode(byte[] bytes) {
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        // This pass reads only the size, no pixels.
        BitmapFactory.decodeByteArray(bytes, 0, bytes.length, bounds);
        int scale = 1;
        // E.g. 1000x800: scale 2 (500x400), then 4 (250x200), and it stops because 1000/8 = 125.
        // With a side under 400 the scale stays 1.
        while (bounds.outWidth / (scale * 2) >= 200 && bounds.outHeight / (scale * 2) >= 200)
            scale *= 2;
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = scale;
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
    }
}
