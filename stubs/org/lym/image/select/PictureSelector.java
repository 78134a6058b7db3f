/*
 * Stand-in for the picture selector library (not served by any registry). startForResult asks the
 * platform for images (ACTION_GET_CONTENT, image/*, several allowed); obtainPathResult reads the
 * file paths of the picked images from the result's data and clip data. The grid options only
 * shape the library's own screen, which the platform picker replaces.
 */
package org.lym.image.select;

import android.app.Activity;
import android.content.ClipData;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import org.lym.image.select.imageloader.GlideImageLoader;

import java.util.ArrayList;
import java.util.List;

public class PictureSelector {

    private static Context sAppContext;
    private final Activity mActivity;

    private PictureSelector(Activity activity) {
        mActivity = activity;
        sAppContext = activity.getApplicationContext();
    }

    public static PictureSelector with(Activity activity) {
        return new PictureSelector(activity);
    }

    public PictureSelector selectSpec() {
        return this;
    }

    public PictureSelector setImageLoader(GlideImageLoader loader) {
        return this;
    }

    public PictureSelector setSpanCount(int spanCount) {
        return this;
    }

    public PictureSelector setAuthority(String authority) {
        return this;
    }

    public PictureSelector setMaxSelectImage(int max) {
        return this;
    }

    public void startForResult(int requestCode) {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("image/*");
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
        mActivity.startActivityForResult(intent, requestCode);
    }

    public static List<String> obtainPathResult(Intent data) {
        List<Uri> uris = new ArrayList<>();
        ClipData clip = data.getClipData();
        if (clip != null) {
            for (int i = 0; i < clip.getItemCount(); i++) {
                uris.add(clip.getItemAt(i).getUri());
            }
        } else if (data.getData() != null) {
            uris.add(data.getData());
        }
        List<String> paths = new ArrayList<>();
        for (Uri uri : uris) {
            String path = ContentResolver.SCHEME_CONTENT.equals(uri.getScheme()) ? queryPath(uri) : uri.getPath();
            if (path != null) {
                paths.add(path);
            }
        }
        return paths;
    }

    private static String queryPath(Uri uri) {
        String[] projection = {MediaStore.MediaColumns.DATA};
        try (Cursor c = sAppContext.getContentResolver()
                .query(uri, projection, null, null, null)) {
            return c != null && c.moveToFirst() ? c.getString(0) : null;
        } catch (RuntimeException e) {
            return null;
        }
    }
}
