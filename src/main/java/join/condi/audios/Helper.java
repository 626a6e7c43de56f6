/*
 * Static helpers used across the app: posting work to the UI thread through Application.uiHandler,
 * toasts and keyboard control, formatting of durations, sizes, bitrates and relative dates with
 * Russian plural forms, cache and file directory lookups, a network check, and package signature
 * checks. Many methods swallow exceptions and return a fallback such as 128, "0" or null instead
 * of throwing. Methods that read Application.context need it to be set before they are called.
 * audiosPosts turns a feed of posts into one flat list of mixed item types for display.
 */
package join.condi.audios;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.Signature;
import android.database.Cursor;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.Toast;

import java.io.File;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Random;
import java.util.regex.MatchResult;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import join.condi.audios.sdk.objects.AudioObject;
import join.condi.audios.sdk.objects.PostObject;

public class Helper {


    public static void runOnUIThread(Runnable task) {
        runOnUIThread(task, 0);
    }

    /**
     * A delay of 0 uses post, and any other value uses postDelayed in milliseconds. Keep the same
     * Runnable instance if the task may need to be cancelled later through cancelRunOnUIThread.
     */
    public static void runOnUIThread(Runnable task, long delay) {
        if (delay == 0) {
            Application.uiHandler.post(task);
        } else {
            Application.uiHandler.postDelayed(task, delay);
        }
    }

    /**
     * Estimates kbps from a duration in seconds and a size in bytes. Bytes per second divided by
     * 125 gives kilobits per second, and the divide-then-multiply by 32 lowers it to a multiple of
     * 32. Example: 4,800,000 bytes over 300 s gives 16000, then 128, then 4, then 128. A zero
     * duration throws ArithmeticException, and the default 128 is returned.
     */
    public static int bitrate(int duration, long size) {
        int bitrate = 128;
        try {
            bitrate = Math.round(size / duration / 125 / 32) * 32;
        } catch (ArithmeticException e) {

        }
        return bitrate;
    }

    /**
     * Same calculation for a long duration, with the same 128 fallback when duration is 0.
     */
    public static int bitrate(long duration, long size) {
        int bitrate = 128;
        try {
            bitrate = Math.round(size / duration / 125 / 32) * 32;
        } catch (ArithmeticException e) {

        }
        return bitrate;
    }


    /**
     * The toast is posted to the UI thread, so this can be called from any thread. A null msg is
     * shown as the text "null" through String.valueOf, and any failure while showing is ignored.
     */
    public static void showUIMsg(final String msg) {
        Helper.runOnUIThread(new Runnable() {
            @Override
            public void run() {
                try {
                    Toast.makeText(Application.context, String.valueOf(msg), Toast.LENGTH_SHORT).show();
                } catch (Throwable t) {

                }
            }
        });

    }

    /**
     * For each post, items from its repost chain come first (recursively), then the post itself,
     * then its audio attachments, then, when audioSize is 0, a PostCountItem carrying its like and
     * repost state. A post without audio adds nothing itself, though its repost chain still may.
     * attachments.music is set to null once taken, so a second pass over the same objects finds no
     * audio.
     */
    public static ArrayList audiosPosts(ArrayList<PostObject> posts) {
        ArrayList items = new ArrayList();
        for (int i = 0; i < posts.size(); i = i + 1) {
            PostObject postObject = posts.get(i);
            ArrayList<AudioObject> audios;
            if (postObject.attachments != null && postObject.attachments.music != null && postObject.attachments.music.size() != 0) {
                audios = postObject.attachments.music;
                postObject.attachments.music = null;
            } else {
                audios = new ArrayList<AudioObject>();
            }

            if (postObject.copy_history != null && postObject.copy_history.size() != 0) {
                items.addAll(audiosPosts(postObject.copy_history));
            }

            if (audios.size() != 0) {
                items.add(postObject);
                items.addAll(audios);
                if (postObject.audioSize == 0) {
                    PostCountItem postCountItem = new PostCountItem();
                    postCountItem.ownerId = postObject.ownerId;
                    postCountItem.postId = postObject.id;
                    postCountItem.likeCount = postObject.like_count;
                    postCountItem.repostCount = postObject.repost_count;
                    postCountItem.isLike = postObject.user_likes;
                    postCountItem.isRepost = postObject.user_reposted;
                    items.add(postCountItem);
                }
            }
        }
        return items;
    }

    /**
     * Asks the input method to show the keyboard for this view. A null view and any exception are
     * ignored.
     */
    public static void showKeyboard(View view) {
        if (view == null) {
            return;
        }
        try {
            ((InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE)).showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
        } catch (Exception e) {

        }
    }

    /**
     * Only removes callbacks queued with this exact Runnable instance.
     */
    public static void cancelRunOnUIThread(Runnable task) {
        Application.uiHandler.removeCallbacks(task);
    }

    /**
     * Matches the first run of digits and hyphens, and parseInt uses it.
     */
    public static Pattern pattern = Pattern.compile("[\\-0-9]+");


    /**
     * Formats seconds as minutes:seconds with unpadded minutes that can pass 59. For example, 125
     * gives "2:05" and 3725 gives "62:05".
     */
    public static String duration(int duration) {
        String length = "00:00";
        try {
            length = String.format("%d:%02d", duration / 60, duration % 60);
        } catch (ArithmeticException e) {

        }
        return length;
    }

    /**
     * Hides the keyboard only when the input method reports itself active. A null view and any
     * exception are ignored.
     */
    public static void hideKeyboard(View view) {
        if (view == null) {
            return;
        }
        try {
            InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm.isActive()) {
                imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
            }
        } catch (Exception e) {

        }
    }

    /**
     * Both bounds are inclusive, so rand(1, 3) can return 1, 2 or 3. A new Random is created on
     * each call.
     */
    public static int rand(int min, int max) {
        Random rand = new Random();
        return rand.nextInt((max - min) + 1) + min;
    }

    /**
     * Returns a value from 1 to 534 inclusive.
     */
    public static int rand() {
        return rand(1, 534);
    }


    /**
     * Scales h by the factor that brings w down to max, rounding up. Example: w 1920, h 1080, max
     * 640 gives k 3.0 and a result of 360. A width below max makes k less than 1 and enlarges h (w
     * 320 gives 2160). Only when k rounds up to 0, as for w 0, is k set to 1 so that h is returned
     * unchanged.
     */
    public static int resize(int w, int h, int max) {
        double k = (double) w / max;
        if ((int) Math.ceil(k) == 0) k = 1.0;
        return (int) Math.ceil(h / k);
    }

    /**
     * Resolves a content URI to a filesystem path by reading the media DATA column of the first
     * row. It returns null when the query gives no cursor, when the cursor is empty (getString
     * then throws), or when anything else throws. The cursor is closed in finally in every case.
     */
    public static String getMusicPathFromContentUri(Context context, Uri contentUri) {
        try {
            String[] proj = {MediaStore.Images.Media.DATA};
            Cursor cursor = context.getContentResolver().query(contentUri, proj, null, null, null);
            if (cursor != null) {
                try {
                    cursor.moveToFirst();
                    return cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA));
                } finally {
                    cursor.close();
                }
            }
        } catch (Throwable e) {
            // Permission failures are detected from the exception's text, and on Lollipop and
            // later they show a long toast prompting the user. All other errors fall through to
            // null without notice.
            if (String.valueOf(e).contains("SecurityException")) {
                Helper.runOnUIThread(new Runnable() {
                    @Override
                    public void run() {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                            Toast.makeText(Application.context, "Нажмите \"Выбрать\"", Toast.LENGTH_LONG).show();
                        }
                    }
                });
            }
        }
        return null;
    }

    /**
     * Current time in whole Unix seconds.
     */
    public static long getUnix() {
        return System.currentTimeMillis() / 1000;
    }

    /**
     * Turns a Unix timestamp in seconds into a relative Russian label. The bucket s is picked
     * first (under a minute, minutes, hours under a day, anything older), and then the switch
     * builds the text. A null date returns the literal "3". A future timestamp gives negative
     * seconds and lands in the under-a-minute bucket.
     */
    public static String dateForFeed(Long date) {
        if (date == null) {
            return "3";
        }

        Date currentDate = new Date();
        int s;

        long seconds = (currentDate.getTime() - date * 1000L) / 1000L;
        int minutes = (int) ((seconds) / 60L);
        if (minutes < 1) s = 0;
        else if (minutes >= 1 && minutes < 60) s = 1;
        else {
            int hours = minutes / 60;
            if (hours >= 1 && hours < 24) s = 2;
            else s = 3;
        }

        switch (s) {
            case 0:
                return "только что";
            case 1:
                // minutes.ago
                int lastmin_digit = minutes % 10;

                // Picks the noun form from the last digit, with 5 to 20 taking the many-form
                // regardless. For example, 21 takes the singular form, 23 the few-form, and 25 or
                // 30 the many-form.
                if ((minutes >= 5 && minutes <= 20)
                        || lastmin_digit == 0
                        || (lastmin_digit >= 5 && lastmin_digit <= 9))
                    return minutes + " минут назад";
                if (lastmin_digit == 1)
                    return minutes + " минуту назад";
                if ((lastmin_digit >= 2) && (lastmin_digit <= 4))
                    return minutes + " минуты назад";
                return minutes + " минут назад";
            case 2:
                // hours.ago
                int hours = minutes / 60;
                int lasthr_digit = hours % 10;

                if ((hours >= 5 && hours <= 20)
                        || lasthr_digit == 0
                        || (lasthr_digit >= 5 && lasthr_digit <= 9))
                    return hours + " часов назад";
                if (lasthr_digit == 1)
                    return hours + " час назад";
                if ((lasthr_digit >= 2) && (lasthr_digit <= 4)) {
                    return hours + " часа назад";
                } else {
                    return hours + " часа назад";
                }
            case 3:
                // SimpleDateFormat uses the device's default locale for day and month names.
                SimpleDateFormat postFormater = new SimpleDateFormat("EEE, dd MMM yyyy в HH:mm");

                return postFormater.format(new Date(date * 1000));
        }
        return "";
    }


    /**
     * Chooses titles[0], [1] or [2] by Russian plural rules, so titles must hold the singular, few
     * and many forms in that order. Numbers whose last two digits are 5 to 19 use index 2.
     * Otherwise the last digit maps through cases: 1 to 0, 2 to 4 to 1, and 0 or 5 to 9 to 2.
     * Examples: 21 picks titles[0], 12 picks titles[2], and 103 picks titles[1].
     */
    public static String declOfNum(int number, String[] titles) {
        int[] cases = {2, 0, 1, 1, 1, 2};
        return number + " " + titles[(number % 100 > 4 && number % 100 < 20) ? 2 : cases[(number % 10 < 5) ? number % 10 : 5]];
    }


    /**
     * Cuts to at most size characters, backs up to the last space when the cut falls inside a
     * word, and appends "...". Example: "hello world" with size 8 gives "hello wo", then "hello",
     * then "hello...". If the prefix holds no space, lastIndexOf gives -1, substring throws, and
     * the original string is returned. A null string also comes back unchanged.
     */
    public static String truncate(String string, int size) {
        try {
            if (string.length() > size) {
                String shortenedText = string.substring(0, size);

                if (string.charAt(size) != ' ') {
                    shortenedText = shortenedText.substring(0, shortenedText.lastIndexOf(" "));
                }
                if (string.length() > size) {
                    shortenedText += "...";
                }

                string = shortenedText;
            }
        } catch (Throwable e) {

        }
        return string;
    }

    /**
     * Resolves a string resource through the application context.
     */
    public static String getString(int id) {
        return Application.context.getString(id);
    }

    public static String getString(int id, String s) {
        return Application.context.getString(id, s);
    }

    /**
     * Above 1073741824 bytes and above 1048576 bytes, the value is shown with one decimal in the
     * default locale. Above 1024 it is shown as whole kilobytes by integer division, and otherwise
     * in bytes. Examples: 1536 gives "1 kb", 2621440 gives "2.5 mb", and exactly 1024 gives "1024
     * byte".
     */
    public static String size(long size) {
        String header = "0";

        try {
            header = size > 1073741824 ? String.format("%.1f", size / 1073741824d) + " " + "gb" : size > 1048576 ? String.format("%.1f", size / 1048576d) + " " + "mb" : size > 1024 ? size / 1024 + " kb" : size != 0 ? String.valueOf(size) + " " + "byte" : "0" + " " + "byte";

        } catch (ArithmeticException e) {

        }
        return header;
    }

    /**
     * Masks off the alpha byte, so 0xFF336699 becomes "#336699".
     */
    public static String toHex(int color) {
        return String.format("#%06X", (0xFFFFFF & color));
    }

    public static boolean isFile(String path) {
        if (path.startsWith("content://")) {
            return true;
        }
        if (ContextCompat.checkSelfPermission(Application.context, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            return false;
        }
        return new File(path).exists();
    }

    /**
     * Reports online when the active network is connected, connecting or merely available.
     * Otherwise it checks the mobile network and then Wi-Fi for connected or connecting, and
     * returns false only when all of these checks fail.
     */
    public static boolean isNetworkOnline() {
        // an exception while checking counts as online
        boolean status = true;
        try {
            ConnectivityManager cm = (ConnectivityManager) Application.context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo netInfo = cm.getActiveNetworkInfo();
            if (netInfo != null && (netInfo.isConnectedOrConnecting() || netInfo.isAvailable())) {
                status = true;
            } else {
                netInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
                if (netInfo != null && netInfo.isConnectedOrConnecting()) {
                    status = true;
                } else {
                    netInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
                    if (netInfo != null && netInfo.isConnectedOrConnecting()) {
                        status = true;
                    } else {
                        status = false;
                    }
                }
            }
        } catch (Exception e) {

        }
        return status;
    }


    /**
     * Prefers the directory from getCacheDir. When that is null, it tries getFilesDir up to ten
     * times, then a music folder under the app data directory, and finally a path built from the
     * package name, so it does not return null.
     */
    public static File getFilesDirFixed() {
        File dir = getCacheDir();
        if (dir == null) {
            for (int a = 0; a < 10; a++) {
                dir = Application.context.getFilesDir();
                if (dir != null) {
                    return dir;
                }
            }
            try {
                ApplicationInfo info = Application.context.getApplicationInfo();
                dir = new File(info.dataDir, "music");
                dir.mkdirs();
            } catch (Exception e) {

                dir = new File("/data/data/" + Application.context.getPackageName() + "/music");
            }
        }
        return dir;
    }

    /**
     * Uses the external cache when the storage state is unknown or starts with the mounted value,
     * which also matches the read-only mounted state. It then falls back to the internal cache,
     * and returns null if neither can be obtained.
     */
    public static File getCacheDir() {
        String state = null;
        try {
            state = Environment.getExternalStorageState();
        } catch (Exception e) {

        }
        if (state == null || state.startsWith(Environment.MEDIA_MOUNTED)) {
            try {
                File file = Application.context.getExternalCacheDir();
                if (file != null) {
                    return file;
                }
            } catch (Exception e) {

            }
        }
        try {
            File file = Application.context.getCacheDir();
            if (file != null) {
                return file;
            }
        } catch (Exception e) {

        }
        return null;
    }

    public static String getSDFolder() {
        if (ContextCompat.checkSelfPermission(Application.context, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            return null;
        }
        return null;
    }

    /**
     * Returns one uppercase hex SHA-1 digest per signing certificate of the package. A null
     * context or package manager returns null, while any exception, such as an unknown package,
     * returns an empty array, so callers must handle both.
     */
    public static String[] getCertificateFingerprint(Context ctx, String packageName) {
        String[] fingerprint;
        try {
            if (ctx == null) {
                return null;
            } else if (ctx.getPackageManager() == null) {
                return null;
            } else {
                PackageInfo info = ctx.getPackageManager().getPackageInfo(packageName, PackageManager.GET_SIGNATURES);
                assert info.signatures != null;
                fingerprint = new String[info.signatures.length];
                int fingerprintIndex = 0;
                Signature[] signatures = info.signatures;
                int signatureCount = signatures.length;

                for (int index = 0; index < signatureCount; ++index) {
                    Signature signature = signatures[index];
                    MessageDigest md = MessageDigest.getInstance("SHA");
                    md.update(signature.toByteArray());
                    fingerprint[fingerprintIndex++] = toHex(md.digest());
                }
            }
        } catch (Exception e) {
            fingerprint = new String[0];
        }

        return fingerprint;
    }

    /**
     * Zero-pads to two hex digits per byte so that leading zero bytes survive the BigInteger
     * conversion. A 20-byte digest gives 40 characters.
     */
    private static String toHex(byte[] bytes) {
        BigInteger bi = new BigInteger(1, bytes);
        return String.format("%0" + (bytes.length << 1) + "X", bi);
    }

    /**
     * True only when the named package is installed, an activity resolves its SDK auth action, and
     * its first certificate digest equals the expected constant.
     */
    public static boolean isVKApp() {
        String[] fingerprint = Helper.getCertificateFingerprint(Application.context, "com.vkontakte.android");
        return isAppInstalled(Application.context, "com.vkontakte.android") && isIntentAvailable(Application.context, "com.vkontakte.android.action.SDK_AUTH") && fingerprint.length > 0 && fingerprint[0].equals("48761EEF50EE53AFC4CC9C5F10E6BDE7F8F5B82F");
    }

    /**
     * Any lookup that does not throw NameNotFoundException counts as installed.
     */
    public static boolean isAppInstalled(Context context, String uri) {
        PackageManager pm = context.getPackageManager();
        boolean app_installed;
        try {
            assert pm != null;
            pm.getPackageInfo(uri, PackageManager.GET_ACTIVITIES);
            app_installed = true;
        } catch (PackageManager.NameNotFoundException e) {
            app_installed = false;
        }
        return app_installed;
    }


    /**
     * Returns capture group 1 of the first match, or null when nothing matches. The pattern must
     * contain at least one group, or the group lookup throws.
     */
    public static String extractPattern(String string, String pattern) {
        Pattern p = Pattern.compile(pattern);
        Matcher m = p.matcher(string);
        if (!m.find()) {
            return null;
        }

        MatchResult res = m.toMatchResult();
        return res.group(1);
    }

    /**
     * True when at least one activity resolves the action with the default category.
     */
    public static boolean isIntentAvailable(Context context, String action) {
        final PackageManager packageManager = context.getPackageManager();
        final Intent intent = new Intent(action);
        assert packageManager != null;
        List<ResolveInfo> list =
                packageManager.queryIntentActivities(intent,
                        PackageManager.MATCH_DEFAULT_ONLY);
        return list.size() > 0;
    }

    /**
     * Called with the external storage root, so the equality check in getCacheDir(File) holds and
     * the hidden-folder path is returned. The directory is neither created nor checked.
     */
    public static File getVKCacheDir() {
        return getCacheDir(new File(Environment.getExternalStorageDirectory().getAbsolutePath()));
    }

    private static File getCacheDir(File root) {
        File dir;
        if (root.getAbsolutePath().equals(Environment.getExternalStorageDirectory().getAbsolutePath())) {
            dir = new File(root, ".vkontakte/cache/audio");
        } else {
            dir = new File(root, "Android/data/com.vkontakte.android/files/cache/audio");
        }
        return dir;
    }

    /**
     * Unlike showUIMsg, this does not post to the UI thread, so the caller's thread must be able
     * to show a toast. Failures are ignored.
     */
    public static void showMsg(int res) {
        try {
            Toast.makeText(Application.context, getString(res), Toast.LENGTH_SHORT).show();
        } catch (Throwable e) {

        }
    }

    /**
     * Returns the text after the last slash, so "/a/b/song.mp3" gives "song.mp3". split drops
     * trailing empty parts, so "/a/b/" gives "b", and a null input gives "null".
     */
    public static String getFileName(String full) {
        String filename;
        try {
            String[] split = full.split("/");
            filename = split[split.length - 1];
        } catch (Throwable t) {
            filename = String.valueOf(full);
        }
        return filename;
    }

    /**
     * Shows a message dialog, optionally prefilled with a store link built from this app's package
     * name. The positive button passes the current text to onMsgListener, and the keyboard is
     * requested after the dialog is shown.
     */
    public static void getMsg(Context context, final OnMsgListener onMsgListener, boolean needUrlInText) {
        final View view = LayoutInflater.from(context).inflate(R.layout.msg_layout, null, false);

        final EditText msg = view.findViewById(R.id.msg);

        if (needUrlInText) msg.setText("Отправлено через https://play.google.com/store/apps/details?id=" + context.getPackageName());

        msg.setHint("Ваше сообщение");

        UI.setCursorDrawableColor(msg, Color.BLACK);

        AlertDialog.Builder alert = new AlertDialog.Builder(context);
        alert.setTitle("Сообщение");
        alert.setView(view);
        alert.setPositiveButton("Отправить", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                onMsgListener.onMsg(String.valueOf(msg.getText()));
            }
        }).show();
        Helper.showKeyboard(msg);
    }

    /**
     * Receives the text entered in getMsg's dialog.
     */
    public static interface OnMsgListener {
        void onMsg(String msg);
    }

    /**
     * Parses the first run of digits and hyphens found anywhere in the string, so "abc-12x" gives
     * -12. A null input, no match, a run such as "1-2" that is not a valid integer, or a value
     * beyond int range all return 0.
     */
    public static Integer parseInt(String string) {
        Integer integer = 0;
        if (string == null) return integer;
        try {
            Matcher m = Helper.pattern.matcher(string);
            if (m.find()) {
                String group = m.group(0);
                integer = Integer.parseInt(group);
            }
        } catch (Exception e) {
        }
        return integer;
    }


}
