/*
 * Gathers helpers that the screens call directly, plus two pieces of shared static state: the
 * screen size cached by initScreenSize and four pulsing ring animations built on first use. Query
 * helpers read system services and return plain values. Error helpers either fill a caller's
 * TextView or raise an AlertDialog at once. The progress and help dialogs are only built, so the
 * caller must show and dismiss them. Photo helpers turn picked images into file paths, look up the
 * image loader's disk cache and clip bitmaps to rounded corners.
 */
package com.talmetro.guardian.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DownloadManager;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.util.Patterns;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.utils.DiskCacheUtils;
import com.talmetro.guardian.Constants;
import com.talmetro.guardian.R;
import com.talmetro.web.TalmetroGuardianWebInfo;
import com.talmetro.web.TalmetroUser;
import com.talmetro.web.command.WebCommand;

import java.io.File;
import java.util.Locale;

/**
 * Static helpers of the screens: dialogs, ring animations, photos, screen size, network and device
 * state. Dialogs named create...Dialog without a return value show themselves.
 */
public class Utils {
    /**
     * Zero until initScreenSize runs; the getters treat zero as not set and fall back to the
     * system display metrics.
     */
    private static int sScreenWidth, sScreenHeight;
    /**
     * Every view that runs one of these shares the same instance, so rings given the same
     * animation pulse in step; all four are built together by createDefaultCircleAnimation.
     */
    private static Animation sGaryCircleAnimation, sGreenCircleAnimation, sYellowCircleAnimation,
            sRedCircleAnimation;

    // ========= queries ===========
    public static boolean isNetworkAvailable(Context context) {
        // getActiveNetworkInfo returns null when no network is active, and the check below treats
        // that as offline; a network that exists but is still connecting also counts as
        // unavailable.
        NetworkInfo info = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE))
                .getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public static boolean isGpsEnabled(Context context) {
        // Reports only the GPS provider's setting, so network-based location being on does not
        // make this true.
        return ((LocationManager) context.getSystemService(Context.LOCATION_SERVICE))
                .isProviderEnabled(LocationManager.GPS_PROVIDER);
    }

    /** Signature permission that the manifest declares and holds, so other apps cannot send with it. */
    private static final String NOT_EXPORTED_RECEIVER_PERMISSION = "com.talmetro.guardian.DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION";

    /**
     * Registers a receiver that only this app's own broadcasts reach: not exported from API 33,
     * behind {@link #NOT_EXPORTED_RECEIVER_PERMISSION} below it.
     */
    public static void registerNotExportedReceiver(Context context, BroadcastReceiver receiver, IntentFilter filter) {
        // RECEIVER_NOT_EXPORTED exists only from API 33, so older systems use the
        // permission-guarded overload instead; its null scheduler delivers onReceive on the main
        // thread.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            context.registerReceiver(receiver, filter, NOT_EXPORTED_RECEIVER_PERMISSION, null);
        }
    }

    /**
     * Null when the phone has no Bluetooth.
     */
    public static BluetoothAdapter getBluetoothLEAdapter(Context context) {
        BluetoothManager manager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        return manager == null ? null : manager.getAdapter();
    }

    public static String getVersionName(Context context) {
        try {
            // Flag 0 asks for no extra package details, since only versionName is read; an unknown
            // package yields an empty string rather than null.
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    /**
     * Same rule as GuardianDBDataContainer: null, "null" and the bare upload folder are no photo.
     */
    public static boolean isValidPhotoUrl(String value) {
        // The comparison ignores case, so "NULL" or "Null" from the server is also rejected.
        return value != null && !value.equalsIgnoreCase("null") &&
            !value.equalsIgnoreCase("http://api.service.example/uploads/");
    }

    public static boolean checkEmailFormat(String email) {
        return Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    /**
     * Writes and shows the error only on failure. On success the view is left as it was, so a
     * message from an earlier failed try stays visible until the caller hides it.
     */
    public static boolean checkEmailFormat(String email, TextView errorMessage) {
        if (checkEmailFormat(email)) {
            return true;
        }
        errorMessage.setText(R.string.do_you_enter_correct_email);
        errorMessage.setVisibility(View.VISIBLE);
        return false;
    }

    public static void displayErrorMessage(int resultCode, TextView errorMessage) {
        // The three network failure codes share one message, and any code not listed falls through
        // to the generic try-again text; the view is made visible in every case.
        switch (resultCode) {
            case WebCommand.COMMAND_RESULT_FAIL_USER_EMAIL_EXISTS:
                errorMessage.setText(R.string.email_already_exists);
                break;
            case WebCommand.COMMAND_RESULT_FAIL_USER_ACCOUNT_PASSWORD_NOT_MATCH:
                errorMessage.setText(R.string.account_password_not_match);
                break;
            case WebCommand.COMMAND_RESULT_FAIL_NETWORK:
            case WebCommand.COMMAND_RESULT_FAIL_CONNECT_TIMEOUT:
            case WebCommand.COMMAND_RESULT_FAIL_SOCKET_TIMEOUT:
                errorMessage.setText(R.string.check_network_connect);
                break;
            default:
                errorMessage.setText(R.string.please_try_again);
        }
        errorMessage.setVisibility(View.VISIBLE);
    }

    public static String getIsWithString(Context context, TalmetroUser user) {
        // The other user's name fills the format argument of is_with; the signed-in user gets a
        // fixed string instead.
        return user.getIsMe() ? context.getString(R.string.is_with_you)
                : context.getString(R.string.is_with, user.getName());
    }

    // ========= screen ===========
    public static void initScreenSize(Activity activity) {
        // Values are the activity's display metrics in pixels; until this runs, the getters below
        // read the system metrics.
        DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
        sScreenWidth = metrics.widthPixels;
        sScreenHeight = metrics.heightPixels;
    }

    public static int getScreenWidth() {
        return sScreenWidth > 0 ? sScreenWidth : Resources.getSystem().getDisplayMetrics().widthPixels;
    }

    public static int getScreenHeight() {
        return sScreenHeight > 0 ? sScreenHeight : Resources.getSystem().getDisplayMetrics().heightPixels;
    }

    public static int getStatusBarHeight(Context context) {
        Resources resources = context.getResources();
        // Looks the platform dimension up by name; getIdentifier returns 0 when it does not exist,
        // and the height is then reported as 0.
        int id = resources.getIdentifier("status_bar_height", "dimen", "android");
        return id > 0 ? resources.getDimensionPixelSize(id) : 0;
    }

    public static int convertDpToPixel(int dp, Context context) {
        // Rounds to the nearest pixel: 16 dp gives 24 px at density 1.5 and 32 px at density 2.0.
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }

    // ========= download ===========
    public static boolean isDownloading(int status) {
        // Successful and failed downloads count as finished, while pending, running and paused
        // ones still count as in progress.
        return status == DownloadManager.STATUS_PENDING || status == DownloadManager.STATUS_RUNNING
                || status == DownloadManager.STATUS_PAUSED;
    }

    public static String getNotiPercent(int done, int total) {
        // The long cast keeps done * 100 from overflowing int for large byte counts. Integer
        // division truncates, so 1,023 of 2,048 gives "49%", and a zero or negative total gives
        // "0%".
        return (total > 0 ? (long) done * 100 / total : 0) + "%";
    }

    public static String getAppSize(int bytes) {
        // Divides by 1,048,576 and keeps one decimal. Locale.US forces a dot as the decimal
        // separator, so 3,145,728 bytes gives "3.0M" on every device.
        return String.format(Locale.US, "%.1fM", bytes / 1048576f);
    }

    // ========= photos ===========
    public static File getTempFile(Context context) {
        File dir = context.getExternalCacheDir();
        // The external cache can be unavailable, and the internal cache is used in that case. Only
        // the File object is made here; the file itself is not created on disk.
        return new File(dir != null ? dir : context.getCacheDir(), "photo_" + System.currentTimeMillis() + ".jpg");
    }

    /**
     * File path of a file, content or media document Uri; null when the provider has none.
     */
    public static String getPath(Context context, Uri uri) {
        // A file Uri already carries its path, so no provider is queried.
        if ("file".equalsIgnoreCase(uri.getScheme())) {
            return uri.getPath();
        }
        String selection = null;
        String[] args = null;
        // A document from the media provider has an id such as "image:42". The part after the
        // colon is the MediaStore row id, which is then looked up in the external images table.
        if (DocumentsContract.isDocumentUri(context, uri)
                && "com.android.providers.media.documents".equals(uri.getAuthority())) {
            selection = MediaStore.Images.Media._ID + "=?";
            args = new String[]{DocumentsContract.getDocumentId(uri).split(":")[1]};
            uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        }
        // Any other content Uri is queried as given, with no selection; the DATA column holds the
        // file path.
        Cursor cursor = context.getContentResolver().query(uri, new String[]{MediaStore.Images.Media.DATA},
                selection, args, null);
        if (cursor == null) {
            return null;
        }
        // The cursor is closed whether or not a row is found.
        try {
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        } finally {
            cursor.close();
        }
    }

    /**
     * The photo as cached on disk by the image loader, or null when it is not there.
     */
    public static Uri getPhotoFileUri(String url) {
        // An invalid url returns null without touching the image loader's cache.
        File file = isValidPhotoUrl(url) ? DiskCacheUtils.findInCache(url, ImageLoader.getInstance().getDiskCache()) : null;
        return file == null ? null : Uri.fromFile(file);
    }

    public static Bitmap getRoundedCornerBitmap(Bitmap bitmap, int pixels) {
        // ARGB_8888 gives the output an alpha channel, so the clipped corners stay transparent.
        Bitmap output = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
        // The rounded rectangle is drawn first as a mask, with pixels as both corner radii. SRC_IN
        // then keeps the source bitmap only where the mask is opaque, and anti-aliasing softens
        // the curved edge.
        canvas.drawRoundRect(new RectF(rect), pixels, pixels, paint);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(bitmap, rect, rect, paint);
        return output;
    }

    // ========= ring animations ===========
    public static void createDefaultCircleAnimation(Context context) {
        // Durations are per half-cycle of growing and shrinking, so gray pulses slowest and red
        // four times faster. Calling this again replaces all four instances.
        sGaryCircleAnimation = createCircleAnimation(2000);
        sGreenCircleAnimation = createCircleAnimation(1500);
        sYellowCircleAnimation = createCircleAnimation(1000);
        sRedCircleAnimation = createCircleAnimation(500);
    }

    private static Animation createCircleAnimation(long duration) {
        // Scales from 100% to 110% around the view's own center; REVERSE with INFINITE repeats
        // makes the ring swell and shrink until the animation is cleared.
        Animation animation = new ScaleAnimation(1f, 1.1f, 1f, 1.1f,
                Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        animation.setDuration(duration);
        animation.setRepeatMode(Animation.REVERSE);
        animation.setRepeatCount(Animation.INFINITE);
        return animation;
    }

    public static Animation getGaryCircleAnimation(Context context) {
        // Whichever getter runs first builds all four animations, so the others are ready after
        // it.
        if (sGaryCircleAnimation == null) {
            createDefaultCircleAnimation(context);
        }
        return sGaryCircleAnimation;
    }

    public static Animation getGreenCircleAnimation(Context context) {
        if (sGreenCircleAnimation == null) {
            createDefaultCircleAnimation(context);
        }
        return sGreenCircleAnimation;
    }

    public static Animation getYellowCircleAnimation(Context context) {
        if (sYellowCircleAnimation == null) {
            createDefaultCircleAnimation(context);
        }
        return sYellowCircleAnimation;
    }

    public static Animation getRedCircleAnimation(Context context) {
        if (sRedCircleAnimation == null) {
            createDefaultCircleAnimation(context);
        }
        return sRedCircleAnimation;
    }

    // ========= dialogs the caller shows ===========
    public static Dialog createProcessingProgressDialog(Activity activity) {
        return createProgressDialog(activity, 0);
    }

    public static Dialog createReportMissingProgressDialog(Activity activity) {
        return createProgressDialog(activity, R.string.report_missing);
    }

    public static Dialog createCancelMissingProgressDialog(Activity activity) {
        return createProgressDialog(activity, R.string.cancel_missing);
    }

    private static Dialog createProgressDialog(Activity activity, int title) {
        ProgressDialog dialog = new ProgressDialog(activity);
        // 0 is never a valid resource id, so it marks the dialog that gets no title.
        if (title != 0) {
            dialog.setTitle(title);
        }
        dialog.setMessage(activity.getString(R.string.processing));
        // Not cancelable, so the back key does not close it; the caller must dismiss it when the
        // work ends.
        dialog.setCancelable(false);
        return dialog;
    }

    /**
     * Its content is set at once, so the caller can reach the R.id.message text before show().
     */
    public static Dialog createBindingProgressDialog(Activity activity) {
        Dialog dialog = new Dialog(activity);
        // requestWindowFeature has to come before setContentView, because the platform rejects
        // feature requests once content is set.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        int padding = convertDpToPixel(16, activity);
        LinearLayout layout = new LinearLayout(activity);
        layout.setGravity(Gravity.CENTER_VERTICAL);
        layout.setPadding(padding, padding, padding, padding);
        layout.addView(new ProgressBar(activity));
        TextView message = new TextView(activity);
        // The fixed id lets callers find this text with findViewById and change the progress
        // message.
        message.setId(R.id.message);
        message.setPadding(padding, 0, 0, 0);
        message.setText(R.string.processing);
        layout.addView(message);
        dialog.setContentView(layout);
        dialog.setCancelable(false);
        return dialog;
    }

    public static Dialog createHelpWebviewDialog(Activity activity) {
        WebView webView = new WebView(activity);
        // Setting a WebViewClient keeps followed links inside this WebView. Loading starts here,
        // before the dialog is shown.
        webView.setWebViewClient(new WebViewClient());
        webView.loadUrl(Constants.TALMETRO_HELP_URL);
        return new AlertDialog.Builder(activity).setView(webView).setPositiveButton(R.string.ok, null).create();
    }

    // ========= dialogs shown here ===========
    private static void showDialog(Activity activity, CharSequence title, CharSequence message) {
        // The OK button has no listener, so pressing it only dismisses the dialog.
        new AlertDialog.Builder(activity).setTitle(title).setMessage(message)
                .setPositiveButton(R.string.ok, null).show();
    }

    private static void showErrorDialog(Activity activity, int message) {
        // Every error dialog shares the same title; only the message resource changes.
        showDialog(activity, activity.getString(R.string.error), activity.getString(message));
    }

    public static void createNetworkNotAvailableDialog(Activity activity) {
        showErrorDialog(activity, R.string.check_network_connect);
    }

    public static void createLoginFailedDialog(Activity activity) {
        showErrorDialog(activity, R.string.login_failed);
    }

    public static void createChangeNameFailedDialog(Activity activity) {
        showErrorDialog(activity, R.string.change_name_failed);
    }

    public static void createChangePhotoFailedDialog(Activity activity) {
        showErrorDialog(activity, R.string.change_photo_failed);
    }

    public static void createRemoveCoguardFailedDialog(Activity activity) {
        showErrorDialog(activity, R.string.remove_co_guardian_failed);
    }

    public static void createtTryAgainDialog(Activity activity) {
        showErrorDialog(activity, R.string.please_try_again);
    }

    /**
     * Profile pop-up of the signed-in user: name and email.
     */
    public static void showMeDialog(Activity activity, TalmetroUser user) {
        showDialog(activity, user.getName(), user.getEmail());
    }

    /**
     * Profile pop-up of another user: name, role for this tag (owner or caring team) and email.
     */
    public static void showUserDialog(Activity activity, TalmetroUser user, TalmetroGuardianWebInfo guardian) {
        // With no guardian info or no owner, the user is labeled as another member.
        TalmetroUser owner = guardian == null ? null : guardian.getOwner();
        String role = activity.getString(owner != null && owner.getUID().equals(user.getUID())
                ? R.string.owner : R.string.other_member);
        // A user with no email gets only the role line.
        showDialog(activity, user.getName(), user.getEmail() == null ? role : role + "\n" + user.getEmail());
    }
}
