/*
 * Keeps avatar images in app-private files named "avatar-" plus the avatar number, and downloads
 * missing ones from the service. cacheDefaultAvatar fetches the avatar list and records its
 * numbers in the defaultAvatars field and in the "Avatar" preferences. It then downloads each
 * uncached image one at a time and calls back when the queue is empty. getAvatarFromURL parses the
 * "avatarid:N" form that urlStringWithAvatarID builds, and getAvatarFromID serves the bitmap from
 * file or downloads and saves it.
 */
package jp.co.lorrivia.cocol.app.helper;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.LinkedList;
import java.util.List;

import jp.co.lorrivia.cocol.app.CocolApplication;
import jp.co.lorrivia.cocol.app.models.Avatar;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public enum AvatarManager {
    INSTANCE;
    
    /**
     * Avatar numbers in server order. cache fills this field, or getDefaultAvatars fills it from
     * preferences.
     */
    private int[] defaultAvatars;

    /**
     * A new instance is made per successful list fetch. workAvatars is the download queue, and
     * callback fires once that queue drains.
     */
    private class CacheAvatars {
        CCLCallback callback;
        private List<Avatar> workAvatars;

        void cache(List<Avatar> avatars, CCLCallback callback) {
            workAvatars = new LinkedList<Avatar>();
            this.callback = callback;
            // The field is replaced before any download, so getDefaultAvatars returns the new list
            // at once while images may still be loading.
            defaultAvatars = new int[avatars.size()];
            int index = 0;
            for (Avatar a : avatars) {
                defaultAvatars[index] = a.avatarNumber;
                index++;
                Application app = CocolApplication.getInstance();
                String fileName = "avatar-" + String.valueOf(a.avatarNumber);
                File fullFile = new File(app.getFilesDir(), fileName);
                // An avatar counts as cached only if its file decodes, so a missing or unreadable
                // file puts it in the queue.
                Bitmap bitmap = BitmapFactory.decodeFile(fullFile.getAbsolutePath());
                if (bitmap == null) {
                    workAvatars.add(a);
                }
            }

            SharedPreferences pref = CocolApplication.getInstance().getApplicationContext()
                    .getSharedPreferences("Avatar", Context.MODE_PRIVATE);
            StringBuilder ids = new StringBuilder();
            // Each number is followed by a comma, so [3, 7] is saved as "3,7,". split drops the
            // trailing empty piece, so reading back yields two entries.
            for (int i = 0; i < defaultAvatars.length; i++) {
                ids.append(defaultAvatars[i]).append(",");
            }
            SharedPreferences.Editor edit = pref.edit();
            edit.putString("defaultAvatars", ids.toString());
            edit.commit();

            // 非同期ロード
            load();
        }

        /**
         * Downloads run one after another, and each outcome calls load again, so the callback is
         * reached only after every queued avatar has been tried. An empty queue calls back at
         * once.
         */
        private void load() {

            if (workAvatars.size() == 0) {
                callback.callback();
                return;
            }

            // Removing from the head makes avatars download in list order.
            final Avatar avatar = workAvatars.remove(0);
            CocolService service = RESTManager.INSTANCE.cocolService();
            service.getAvatarImages(avatar.avatarNumber, new Callback<Response>() {

                @Override
                public void success(Response result, Response response) {
                    byte storage[] = new byte[(int) result.getBody().length()];
                    InputStream is;
                    try {
                        is = result.getBody().in();
                        is.read(storage);
                    } catch (IOException e) {
                        // As with a failed download, the queue still advances.
                        load();
                        return;
                    }

                    BitmapFactory.decodeByteArray(storage, 0, storage.length);
                    try {
                        Application app = CocolApplication.getInstance();
                        // Saved under the name that cache and getAvatarFromID check, so later
                        // lookups find it. A write failure is ignored and the queue moves on.
                        FileOutputStream fos = app.openFileOutput("avatar-"
                                + String.valueOf(avatar.avatarNumber), Context.MODE_PRIVATE);
                        try {
                            fos.write(storage);
                        } finally {
                            fos.close();
                        }
                    } catch (Exception ex) {
                    }

                    load();
                }

                @Override
                public void failure(RetrofitError e) {
                    if (e.getMessage() != null && !e.getMessage().isEmpty()) {
                        Log.e(this.getClass().toString(), e.getMessage());
                    }
                    // A failed download does not stop the chain: the rest of the queue still runs,
                    // and the callback fires once nothing is left.
                    if (workAvatars.size() > 0) {
                        load();
                    } else {
                        callback.callback();
                    }
                }
            });

        }
    }

    /**
     * The callback runs both when the list fetch fails and when all downloads end, so callers
     * always get to continue. It carries no success flag.
     */
    public void cacheDefaultAvatar(final CCLCallback callback) {
        CocolService service = RESTManager.INSTANCE.cocolService();
        service.getAvatars(new Callback<List<Avatar>>() {

            @Override
            public void failure(RetrofitError e) {
                if (e.getMessage() != null && !e.getMessage().isEmpty()) {
                    Log.e(this.getClass().toString(), e.getMessage());
                }
                callback.callback();
            }

            @Override
            public void success(List<Avatar> avatars, Response response) {
                CacheAvatars cacheAvatars = new CacheAvatars();
                cacheAvatars.cache(avatars, callback);
            }

        });
    }

    public interface AvatarManagerCallback {
        void success(Bitmap bitmap);
    }

    /**
     * A null URI, any other scheme or a non-numeric part returns without calling back.
     */
    public void getAvatarFromURL(Uri uri, final AvatarManagerCallback callback) {

        if (uri == null) {
            return;
        }

        if (!uri.getScheme().equals("avatarid")) {
            return;
        }

        int avatarID;
        try {
            // For "avatarid:12" the scheme-specific part is "12", giving ID 12.
            avatarID = Integer.parseInt(uri.getSchemeSpecificPart());
        } catch (NumberFormatException e) {
            return;
        }

        getAvatarFromID(avatarID, callback);

    }

    /**
     * A decodable file is returned at once through the callback. Otherwise the image is
     * downloaded, saved and delivered from the network callback, and a read or request failure
     * ends with no callback.
     */
    public void getAvatarFromID(final int avatarID, final AvatarManagerCallback callback) {

        Application app = CocolApplication.getInstance();
        final String fileName = "avatar-" + String.valueOf(avatarID);
        File fullFile = new File(app.getFilesDir(), fileName);
        Bitmap bitmap = BitmapFactory.decodeFile(fullFile.getAbsolutePath());
        if (bitmap != null) {
            // キャッシュ済み。キャッシュ画像を返す
            callback.success(bitmap);
            return;
        }

        CocolService service = RESTManager.INSTANCE.cocolService();
        service.getAvatarImages(avatarID, new Callback<Response>() {

            @Override
            public void success(Response result, Response response) {
                byte storage[] = new byte[(int) result.getBody().length()];
                InputStream is;
                try {
                    is = result.getBody().in();
                    is.read(storage);
                } catch (IOException e) {
                    return;
                }

                Bitmap bitmap = BitmapFactory.decodeByteArray(storage, 0, storage.length);
                try {
                    Application app = CocolApplication.getInstance();
                    FileOutputStream fos = app.openFileOutput(fileName, Context.MODE_PRIVATE);
                    try {
                        fos.write(storage);
                    } finally {
                        fos.close();
                    }
                } catch (Exception ex) {
                }
                // Delivered even if saving failed. The bitmap is null when the bytes do not
                // decode.
                callback.success(bitmap);
            }

            @Override
            public void failure(RetrofitError e) {
                if (e.getMessage() != null && !e.getMessage().isEmpty()) {
                    Log.e(this.getClass().toString(), e.getMessage());
                }
            }
        });

    }

    /**
     * Reads the list back lazily, so "3,7," gives {3, 7}. Once the field is set it is returned
     * without rereading preferences.
     */
    public int[] getDefaultAvatars() {
        if (defaultAvatars == null) {
            Context context = CocolApplication.getInstance().getApplicationContext();
            SharedPreferences pref = context.getSharedPreferences("Avatar", Context.MODE_PRIVATE);
            String avatars = pref.getString("defaultAvatars", "");
            // Nothing saved yet gives an empty list, which callers treat as a failure.
            String[] result = avatars.isEmpty() ? new String[0] : avatars.split(",");
            defaultAvatars = new int[result.length];
            for (int i = 0; i < result.length; i++) {
                defaultAvatars[i] = Integer.parseInt(result[i]);
            }
        }
        return defaultAvatars;
    }

    /**
     * AvatarIDからavatarid:XXの形式でURLStringを生成する。
     */
    public String urlStringWithAvatarID(int avatarID) {
        return "avatarid:" + avatarID;
    }
}
