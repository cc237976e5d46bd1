/*
 * Static helpers the screens share. They cover plain toasts posted to the main looper, a custom
 * toast built from a LinearLayout, and permission checks and requests through the androidx compat
 * classes. They also build the rounded GradientDrawable backgrounds used by both the custom toast
 * and styleDialog.
 */
package ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.util.Objects;

import sam.technology.shahalam.R;

/** Toasts, permission checks and dialog styling that the screens share. */
public class PermissionHelper {
    /**
     * A Typeface style constant that callers can pass as textStyle to showCustomToast.
     */
    public static final int defaultToastStyle = Typeface.BOLD;

    /** May be called from any thread: the toast is shown on the main thread. */
    public static void showToast(Context context, String text) {
        // Posting to the main looper lets worker threads, such as ListDialog's loader and
        // LoginActivity's check, report errors. The toast appears after the current main-thread
        // work finishes.
        new Handler(Looper.getMainLooper()).post(() ->
                Toast.makeText(context, text, Toast.LENGTH_LONG).show());
    }

    /** A toast with an icon beside the text, on a rounded background. Call it on the main thread. */
    public static void showCustomToast(Context context, String text, int textColor, int textSize,
                                       int backgroundColor, int cornerRadius, int textStyle, int icon) {
        LinearLayout layout = new LinearLayout(context);
        // cornerRadius is in pixels: 32 rounds each corner by 32 px at any screen density.
        layout.setBackground(rounded(backgroundColor, cornerRadius));
        layout.setGravity(Gravity.CENTER_VERTICAL);
        // These padding values are pixels as well, not dp.
        layout.setPadding(24, 16, 24, 16);
        ImageView iconView = new ImageView(context);
        iconView.setImageResource(icon);
        TextView textView = new TextView(context);
        textView.setText(text);
        textView.setTextColor(textColor);
        // The one-argument setTextSize takes sp, so a textSize of 14 means 14sp.
        textView.setTextSize(textSize);
        // A null typeface keeps the default family and applies only the style, such as
        // Typeface.BOLD.
        textView.setTypeface(null, textStyle);
        textView.setPadding(16, 0, 0, 0);
        layout.addView(iconView);
        layout.addView(textView);
        Toast toast = new Toast(context);
        toast.setView(layout);
        toast.setDuration(Toast.LENGTH_LONG);
        toast.show();
    }

    public static boolean hasPermission(Context context, String permission) {
        // Checks the runtime grant state. On Android versions without runtime permissions, a
        // permission granted at install counts as granted.
        return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }

    public static void requestPermissions(Activity activity, String[] permissions, int requestCode) {
        // Nothing is returned here. The result arrives later in the activity's
        // onRequestPermissionsResult, carrying this requestCode.
        ActivityCompat.requestPermissions(activity, permissions, requestCode);
    }

    /** Rounds the dialog's corners; the colour follows the day or night theme. */
    public static void styleDialog(AlertDialog dialog) {
        // Setting a drawable on the window replaces the theme's default dialog background. The
        // colour resource is resolved against the dialog's context.
        Objects.requireNonNull(dialog.getWindow()).setBackgroundDrawable(
                rounded(ContextCompat.getColor(dialog.getContext(), R.color.dialog_background), 32));
    }

    /** Tells the user whether a request went out. May be called from any thread. */
    public static void showSendResult(Activity activity, boolean sent) {
        // runOnUiThread runs the toast at once when already on the main thread and posts it
        // otherwise.
        activity.runOnUiThread(() -> Toast.makeText(activity, sent ? "Request sent successfully."
                : "Request failed! Please check the inputs and try again.", Toast.LENGTH_LONG).show());
    }

    /**
     * A new drawable is built on each call, so toasts and dialogs never share one background
     * object.
     */
    private static GradientDrawable rounded(int color, int cornerRadius) {
        GradientDrawable background = new GradientDrawable();
        background.setColor(color);
        background.setCornerRadius(cornerRadius);
        return background;
    }
}
