/*
 * Static Android helpers for custom alert dialogs, clipboard reading with word filtering, text
 * cleanup and underlining, GZIP byte compression, version-dependent resource and tint lookups, the
 * keyboard, launcher shortcuts, an ongoing notification, and starting or stopping two background
 * services from a preference. Every dialog overload ends in one view-based showAlertMessage,
 * reached either through an HTML popup layout or a plain-text message layout. Clipboard text flows
 * from getClipboardText through getClipData and getModifiedText, then getWordCount. The last
 * accepted word is kept in SharedPreferences under LAST_COPIED_WORD so that repeats can be
 * skipped. Many methods catch any exception, print it and fall back to null, false, an empty
 * string or their input.
 */
package com.evtevio.spiraapps.utils;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.speech.tts.TextToSpeech;
import android.text.Html;
import android.text.Spanned;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.webkit.URLUtil;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;
import androidx.core.widget.CompoundButtonCompat;

import com.evtevio.spiraapps.Activity.DictionaryActivity;
import com.evtevio.spiraapps.R;
import com.google.android.gms.vision.text.TextRecognizer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.BreakIterator;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

public class Utils {

    /**
     * Used both as the PendingIntent request code and as the notification id, so
     * cancelNotification removes the same notification that showNotification posts.
     */
    private static final int NOTIFICATION_ID = 10101;
    /**
     * Id of the single channel that getNotificationChannel creates and that the notification
     * builder is given.
     */
    private static final String NOTIFICATION_CHANNEL_ID = "main";
    /**
     * Shared by all instances; each constructor call replaces it with the latest context.
     */
    private static Context context;

    public Utils(Context context){
        Utils.context = context;
    }

    /**
     * Builds a recognizer only to ask whether it is usable; the finally block releases it both
     * after the answer is returned and when an exception is thrown.
     */
    public static boolean isTextRecognizerOperational(Activity activity){
        TextRecognizer textRecognizer = new TextRecognizer.Builder(activity).build();
        try {
            return textRecognizer.isOperational();
        }finally{
            textRecognizer.release();
        }
    }

    /**
     * Title-and-message form that routes to the plain-text overload, so the message is shown as
     * given and not parsed as HTML; no neutral button is shown.
     */
    public static void showAlertMessage(Context context, String title, String message,String positiveButtonText, final DialogInterface.OnClickListener positiveListener,String negativeButtonText, final DialogInterface.OnClickListener negativeListener) {
        showAlertMessage(context, title, message, positiveButtonText, positiveListener, negativeButtonText, negativeListener, null, null);
    }

    /**
     * Only a positive button: the nulls for the negative and neutral pairs make the core overload
     * hide both.
     */
    public static void showAlertMessage(Context context, String title, String message,String positiveButtonText, final DialogInterface.OnClickListener positiveListener) {
        showAlertMessage(context, title, message, positiveButtonText, positiveListener, null, null, null, null);
    }

    /**
     * Inflates without a parent view; any failure is printed and yields null, which callers then
     * reach in findViewById inside their own try blocks.
     */
    public static final View getView(Context context, int layout){
        try{
            return LayoutInflater.from(context).inflate(layout, null);
        }catch(Exception e){
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Title-less form that passes the message to the HTML overload with no neutral button.
     */
    public static void showAlertMessage(Context context, String message,String positiveButtonText, final DialogInterface.OnClickListener positiveListener,String negativeButtonText, final DialogInterface.OnClickListener negativeListener) {
        showAlertMessage(context, message, positiveButtonText, positiveListener, negativeButtonText, negativeListener, null, null);
    }

    /**
     * Puts the message, parsed as HTML, into the popup layout's message view, then hands the view
     * to the core overload with a null title, which hides the title view. A message like
     * "<b>Hi</b>" shows bold text; a null view from getView ends in the caught exception and no
     * dialog appears.
     */
    public static void showAlertMessage(final Context context, String message, String positiveButtonText, final DialogInterface.OnClickListener positiveListener, String negativeButtonText, final DialogInterface.OnClickListener negativeListener, String neutralButtonText, final DialogInterface.OnClickListener neutralListener) {
        try{
            View view = getView(context, R.layout.layout_popup);

            TextView textView = (TextView) view.findViewById(R.id.tv_message);

            // From Android 7 the flag-taking fromHtml is used, and 0 selects the legacy mode that
            // matches the older one-argument call.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N){
                textView.setText(Html.fromHtml(message, 0));
            }else{
                textView.setText(Html.fromHtml(message));
            }

            showAlertMessage(context, null, view, positiveButtonText,positiveListener, negativeButtonText, negativeListener, neutralButtonText, neutralListener);
        }catch(Exception e){
            e.printStackTrace();
        }

    }

    /**
     * Shows a titled plain-text message with one OK button whose listener does nothing; the core
     * overload still dismisses the dialog before calling it.
     */
    public static void showAlertMessage(final Context context, final String title, String message) {

        showAlertMessage(context, title, message, context.getString(R.string.ok),new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
            }
        });

    }

    /**
     * HTML message with a single positive button and no title.
     */
    public static void showAlertMessage(final Context context, String message,String positiveButtonText, final DialogInterface.OnClickListener positiveListener) {
        showAlertMessage(context, message, positiveButtonText, positiveListener, null, null, null, null);
    }

    /**
     * Simplest form: an HTML message, no title, and one OK button that only closes the dialog.
     */
    public static void showAlertMessage(final Context context, String message) {
        showAlertMessage(context, message, context.getString(R.string.ok),new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
            }
        });

    }

    /**
     * Wraps the view in an AlertDialog that the back key can't cancel, so the view's own buttons
     * are the way to close it; returns null if building fails.
     */
    public static final Dialog getTransparentDialog(final Context context, final View view){
        try{
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setCancelable(false);
            builder.setView(view);
            return builder.create();
        }catch(Exception e){
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Core builder that every other overload reaches. The view must contain tv_title and the three
     * button ids; the positive button is always shown, while the negative and neutral buttons
     * appear only when both their text and their listener are given. Any exception, including a
     * missing view id, is logged under the tag DREG with its full stack trace, and no dialog is
     * shown.
     */
    public static void showAlertMessage(Context context, String title, View view,String positiveButtonText, final DialogInterface.OnClickListener positiveListener,String negativeButtonText, final DialogInterface.OnClickListener negativeListener, String neutralButtonText, final DialogInterface.OnClickListener neutralListener) {
        try{
            final Dialog transparentDialog = getTransparentDialog(context, view);

            TextView titleView = (TextView)view.findViewById(R.id.tv_title);

            // A null title hides the title view entirely instead of leaving an empty line.
            if (title != null)
                titleView.setText(title);
            else
                titleView.setVisibility(View.GONE);

            final Button positiveButton = (Button) view.findViewById(R.id.button_positive);
            final Button negativeButton = (Button) view.findViewById(R.id.button_negative);
            final Button neutralButton = (Button) view.findViewById(R.id.button_neutral);

            // Defaulting the text here means a null label still gives a visible OK button.
            if(positiveButtonText == null){
                positiveButtonText = context.getString(R.string.ok);
            }

            if(positiveListener != null){
                positiveButton.setText(positiveButtonText);
                positiveButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        // The dialog is dismissed first, so the listener runs after it has closed;
                        // the listener receives the button's view id rather than a DialogInterface
                        // BUTTON constant.
                        transparentDialog.dismiss();
                        positiveListener.onClick(transparentDialog, positiveButton.getId());
                    }
                });
            }else{
                positiveButton.setText(positiveButtonText);
                positiveButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        // With no listener, the button only closes the dialog.
                        transparentDialog.dismiss();
                    }
                });
            }

            // Both the text and the listener are needed; if either is null, the button is hidden.
            if(negativeButtonText != null && negativeListener != null){
                negativeButton.setText(negativeButtonText);
                negativeButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        transparentDialog.dismiss();
                        negativeListener.onClick(transparentDialog, negativeButton.getId());
                    }
                });
            }else{
                negativeButton.setVisibility(View.GONE);
            }

            if(neutralButtonText != null && neutralListener != null){
                neutralButton.setText(neutralButtonText);
                neutralButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Unlike the other two buttons, this handler does not dismiss, so the
                        // dialog stays open after the listener returns.
                        neutralListener.onClick(transparentDialog, neutralButton.getId());
                    }
                });
            }else{
                neutralButton.setVisibility(View.GONE);
            }

            transparentDialog.show();
        }catch (Exception e) {
            Log.i("DREG", getException(e));
        }

    }

    /**
     * Plain-text variant: sets the message on alert_message_layout's tv_message without HTML
     * parsing, then delegates to the core overload with the given title.
     */
    public static void showAlertMessage(Context context, String title, String message, String positiveButtonText, final DialogInterface.OnClickListener positiveListener, String negativeButtonText, final DialogInterface.OnClickListener negativeListener, String neutralButtonText, final DialogInterface.OnClickListener neutralListener) {
        try{
            View view = LayoutInflater.from(context).inflate(R.layout.alert_message_layout, null);
            ((TextView) view.findViewById(R.id.tv_message)).setText(message);
            showAlertMessage(context, title, view, positiveButtonText, positiveListener, negativeButtonText, negativeListener, neutralButtonText, neutralListener);
        }catch(Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Uses the Context-based lookup from Android 5 on and the Resources call on older versions.
     */
    public static Drawable getDrawable(final Context context, final int drawableId){
        if(android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            return context.getDrawable(drawableId);

        return context.getResources().getDrawable(drawableId);
    }

    /**
     * Main-screen entry point: it always takes the fromMainActivity path, so no timing or repeat
     * filter applies; returns null if getting the clipboard service or reading from it fails.
     */
    public static final String getClipboardText(final Context context, final SharedPreferences sharedPreferences){
        try{
            ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
            return getClipboardText(clipboard, context, sharedPreferences, true);
        }catch(Exception e){
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Returns the cleaned first clip item or null. With fromMainActivity, the result is stored as
     * LAST_COPIED_WORD and returned unfiltered. Otherwise the text must pass three checks: more
     * than 1000 ms since the stored LAST_COPY_TIME, a word-count check and a repeat check against
     * LAST_COPIED_WORD. An accepted word is saved before it is returned.
     */
    public static final String getClipboardText(final ClipboardManager clipboardManager,final Context context, final SharedPreferences sharedPreferences, final boolean fromMainActivity){

        if(fromMainActivity){
            try{
                if(clipboardManager.hasPrimaryClip()){
                    ClipData clipData = clipboardManager.getPrimaryClip();
                    final String currentClipText = getClipData(clipData, context, 0);
                    // commit writes synchronously, so the next call already sees this word; a null
                    // text stored here clears the key.
                    sharedPreferences.edit().putString("LAST_COPIED_WORD", currentClipText).commit();
                    return currentClipText;
                }
            }
            catch(Exception e){
                e.printStackTrace();
            }
        }else{
            // Elapsed milliseconds since the stored copy time; a missing key gives 0, so the
            // difference equals the current epoch time and the 1000 ms check passes.
            long timeDifference = (System.currentTimeMillis() - sharedPreferences.getLong("LAST_COPY_TIME", 0L));
            if(timeDifference > 1000){
                if(clipboardManager.hasPrimaryClip()){
                    ClipData clipData = clipboardManager.getPrimaryClip();
                    final String currentClipText = getClipData(clipData, context, 0);

                    // A clip that coerces to no text, or that getModifiedText rejects, stops here.
                    if (currentClipText == null)
                        return null;

                    final int wordCount = getWordCount(currentClipText);
                    // Returns null when the clip has no words, or when it has more than one word
                    // and COPY_SCAN_ONLY_ON_WORD is on (it defaults to off, as Settings shows). For
                    // example, "hello world" gives null with that setting on, while "hello" passes.
                    if(wordCount != 1 && (wordCount < 1 || (sharedPreferences.getBoolean("COPY_SCAN_ONLY_ON_WORD", false)))){
                        return null;
                    }else{
                        // Repeat check: a word equal to the last accepted one is dropped unless
                        // the clip's second item equals it too or more than 200000 ms have passed.
                        // For example, with LAST_COPIED_WORD set to "hello", a one-item clip
                        // "hello" copied 5000 ms later has a null second item and returns null,
                        // while the same clip 250000 ms later returns "hello".
                        if (currentClipText.equals(sharedPreferences.getString("LAST_COPIED_WORD", null))) {
                            final String secondItemText = getClipData(clipData, context, 1);
                            if (!currentClipText.equals(secondItemText) && !(timeDifference > 200000)) {
                                return null;
                            }
                        }

                        // Only an accepted word replaces the stored one, so a rejected multi-word
                        // clip leaves the previous word in place.
                        sharedPreferences.edit().putString("LAST_COPIED_WORD", currentClipText).commit();
                        return currentClipText;
                    }
                }
            }
        }

        return null;
    }


    /**
     * Reads the item at the given index, coerces it to text and cleans it through getModifiedText;
     * an index past the last item, a null coercion or any exception gives null. For a one-item
     * clip, index 1 returns null.
     */
    private static final String getClipData(final ClipData clipData, final Context context, final int location){
        try{
            if(clipData.getItemCount() <= location)
                return null;

            ClipData.Item item = clipData.getItemAt(location);
            CharSequence characters = item.coerceToText(context);

            if (characters != null)
                return getModifiedText(characters.toString());
        }catch(Exception e){
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Returns null for text that holds a URL, '@', '$' or a digit. Otherwise it strips Unicode
     * category C characters (control, format and similar), turns commas, periods and exclamation
     * marks into spaces, and trims. For example, "Hello, world!" becomes "Hello  world" with two
     * spaces, which getWordCount still counts as 2 words.
     */
    public static final String getModifiedText(final String text){
        try{
            if(containsUrlNumberOrSpecialChar(text))
                return null;

            return text.replaceAll("\\p{C}","").replace(',', ' ').replace('.', ' ').replace('!', ' ').trim();
        }catch(Exception e){
            e.printStackTrace();
        }

        return null;
    }

    public static boolean containsUrlNumberOrSpecialChar(final String text){
        try{
            // True when the whole text is a URL by URLUtil's rules, or when it contains '@', '$'
            // or any ASCII digit; "abc1" and "a@b" both return true. An exception is printed and
            // gives false.
            if(URLUtil.isValidUrl(text) || text.contains("@") || text.contains("$") || Pattern.compile("[0-9]").matcher(text).find()){
                return true;
            }
        }catch(Exception e){
            e.printStackTrace();
        }
        return false;

    }

    /**
     * Counts runs of non-whitespace after trimming. Null, empty or blank text gives 0, and "  a  b
     * " gives 2 because \s+ treats each run of spaces as one separator.
     */
    public static final int getWordCount(final String text){
        if(text == null)
            return 0;

        try{
            final String trimmed = text.trim();
            if(trimmed.isEmpty())
                return 0;

            return trimmed.split("\\s+").length;
        }catch(Exception e){
            e.printStackTrace();
        }
        return 0;
    }

    /**
     * Collects every match of \d*, which also matches the empty string, so positions without
     * digits add empty entries: "a1b22" yields "", "1", "", "22", "". Null text gives an empty
     * array.
     */
    public static final String[] findNumbers(String text){
        if(text == null)
            return new String[0];

        Matcher matcher = Pattern.compile("(\\d*)").matcher(text);

        List<String> allMatches = new ArrayList<String>();
        while(matcher.find())
            allMatches.add(matcher.group(1));

        String[] matchedNumbers = new String[allMatches.size()];
        allMatches.toArray(matchedNumbers);
        return matchedNumbers;
    }

    /**
     * Returns the text with each word wrapped in <u> tags for HTML display. Punctuation becomes
     * spaces only in a working copy, so that BreakIterator splits on it, while the pieces are cut
     * from the original word; both strings have the same length, so the indices line up. For
     * example, "hi, you" gives "<u>hi</u>, <u>you</u>". On an exception, such as from null input,
     * the input is returned unchanged.
     */
    public static final String getModifiedLinkedString(final String word){
        try{
            final String modifiedWord = word.replace(".", " ").replace(",", " ").replace("?", " ").replace("!", " ");
            BreakIterator iterator = BreakIterator.getWordInstance();
            iterator.setText(modifiedWord);

            int start = iterator.first();
            int end = 0;
            String result = "";
            // end marks how far the original text has been copied; the gap before each underlined
            // word, made of spaces and punctuation, is copied as it is.
            for (int next; start != BreakIterator.DONE; start = next) {
                next = iterator.next();
                // underline every word that starts with a letter or digit
                if (next != BreakIterator.DONE && Character.isLetterOrDigit(modifiedWord.charAt(start))) {
                    // Indices come from the working copy but the text comes from the original, so
                    // punctuation such as the comma survives in the output.
                    result = (result.concat(word.substring(end, start))).concat("<u>").concat(word.substring(start, next)).concat("</u>");
                    end = next;
                }
            }

            // Appends whatever follows the last underlined word, or the whole text when no word
            // was found.
            result = result.concat(word.substring(end));

            return result;
        }catch (Exception e){
            e.printStackTrace();
        }

        return word;
    }

    /**
     * Same version split as in the HTML dialog overload, with 0 selecting legacy parsing.
     */
    public static Spanned fromHtml(String html){
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
            return Html.fromHtml(html, 0);

        return Html.fromHtml(html);
    }

    /**
     * Returns the display scale relative to 160 dpi, for example 2.0 on a 320 dpi screen, so that
     * a dp value times this factor gives pixels.
     */
    public static float getDPIFactor(Activity activity) {
        DisplayMetrics metrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        return metrics.density;
    }

    /**
     * Online only if an active network exists and reports itself both connected and available;
     * with no active network the result is false.
     */
    public static boolean isDeviceOnline(final Context context){
        ConnectivityManager connectivityManager
                = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        return networkInfo != null && networkInfo.isConnected() && networkInfo.isAvailable();
    }

    /**
     * GZIP-compresses the bytes in memory; close must come before toByteArray because it writes
     * the GZIP trailer and flushes the remaining output.
     */
    public static byte[] compress(final byte[] data) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        GZIPOutputStream gzip = new GZIPOutputStream(out);
        gzip.write(data);
        gzip.close();
        byte[] d = out.toByteArray();
        out.close();
        return d;

    }
    /**
     * Reverses compress by reading the GZIP stream in 32-byte chunks until read returns -1; input
     * that is not GZIP data makes the constructor throw an IOException.
     */
    public static byte[] decompress(final byte[] compressed) throws IOException {
        ByteArrayInputStream in = new ByteArrayInputStream(compressed);
        GZIPInputStream gunzip = new GZIPInputStream(in, 32);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buff = new byte[32];
        int len;
        while ((len = gunzip.read(buff)) != -1) {
            out.write(buff, 0, len);
        }
        gunzip.close();
        in.close();
        byte[] d = out.toByteArray();
        out.close();
        return d;
    }

    /**
     * Below Android 5 the compat helper applies the tint, because the framework setter exists only
     * from that level; either way one color is used for all states.
     */
    public static void setTintColor(final CompoundButton button, final int color){
        try{
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                CompoundButtonCompat.setButtonTintList(button, ColorStateList.valueOf(color));
            }else{
                button.setButtonTintList(ColorStateList.valueOf(color));
            }
        }catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Context.getColor exists from Android 6; older versions use the Resources call.
     */
    public static int getCColor(final Context context, final int color){
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            return context.getColor(color);
        else
            return context.getResources().getColor(color);
    }

    /**
     * True as soon as generic English, US English or UK English is neither missing data nor
     * unsupported, checked in that order; all three are queried first, and any exception gives
     * false.
     */
    public static boolean isEnglishTTSSettingCorrect(final TextToSpeech textToSpeech){
        final int result;
        final int us;
        final int uk;
        try {
            result = textToSpeech.isLanguageAvailable(Locale.ENGLISH);
            us = textToSpeech.isLanguageAvailable(Locale.US);
            uk = textToSpeech.isLanguageAvailable(Locale.UK);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }

        if (result != TextToSpeech.LANG_MISSING_DATA
                && result != TextToSpeech.LANG_NOT_SUPPORTED) {
            return true;
        }
        if (us != TextToSpeech.LANG_MISSING_DATA
                && us != TextToSpeech.LANG_NOT_SUPPORTED) {
            return true;
        }
        return uk != TextToSpeech.LANG_MISSING_DATA
                && uk != TextToSpeech.LANG_NOT_SUPPORTED;
    }

    /**
     * True only on Android 6 and later when the overlay permission is not yet granted; older
     * versions and exceptions give false.
     */
    public static boolean shouldStartOverlayPermissionActivity(final Context context){

        try{
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                return !Settings.canDrawOverlays(context);
            }
        }catch(Exception e){
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Reads the floating-icon switch, falling back to the app's default constant when it is unset
     * and to false if the read throws.
     */
    public static boolean isFloatingIconEnabled(final SharedPreferences sharedPreferences){
        try{
            return sharedPreferences.getBoolean("KEY_SHOW_ICON_ON_OTHER_APPS",com.evtevio.spiraapps.utils.Constants.DEFAULT_SHOW_ICON_ON_OTHER_APPS);
        }catch(Exception e){
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Matches the two services to the notification-bar preference, which defaults to on. When it
     * is on, NotificationAndClipboardService is started if it isn't running (as a foreground
     * service from Android 8), and before Android 8 a running ClipboardService is stopped. When it
     * is off, NotificationAndClipboardService is stopped if running, and before Android 8
     * ClipboardService is started if not running; from Android 8 with the preference off, neither
     * service is started.
     */
    public static void manageClipboardAndNotificationbar(Context context) {
        try {
            // read shared preference to see if show as notification is set
            boolean showNotification = PreferenceManager.getDefaultSharedPreferences(context)
                    .getBoolean("KEY_SHOW_ICON_ON_NOTIFICATION_BAR_ON_OFF", true);
            boolean isNotificationAndClipboardServiceRunning = isServiceRunning(context, NotificationAndClipboardService.class);
            boolean isClipboardServiceRunning = isServiceRunning(context, ClipboardService.class);

            if (showNotification) {
                // show notification bar
                if(!isNotificationAndClipboardServiceRunning) {
                    try {
                        Intent startServiceIntent = new Intent(context, NotificationAndClipboardService.class);
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            // From Android 8, a service started this way must call startForeground
                            // soon after, or the system stops it.
                            context.startForegroundService(startServiceIntent);
                        } else {
                            // Pre-O behavior.
                            context.startService(startServiceIntent);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                if(Build.VERSION.SDK_INT < Build.VERSION_CODES.O && isClipboardServiceRunning){
                    try {
                        Intent stopServiceIntent = new Intent(context, ClipboardService.class);
                        context.stopService(stopServiceIntent);
                    }catch(Exception e){
                        e.printStackTrace();
                    }
                }

            } else {
                // stop the notification bar and icon
                if(isNotificationAndClipboardServiceRunning) {
                    try {
                        Intent stopServiceIntent = new Intent(context, NotificationAndClipboardService.class);
                        context.stopService(stopServiceIntent);
                    }catch(Exception e){
                        e.printStackTrace();
                    }
                }

                if(Build.VERSION.SDK_INT < Build.VERSION_CODES.O
                        && !isClipboardServiceRunning){
                    try {
                        Intent startServiceIntent = new Intent(context, ClipboardService.class);
                        context.startService(startServiceIntent);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Lowercases the text in the English locale, then upper-cases the first character and each one
     * that follows a space or a period: "hELLO wORLD.foo" becomes "Hello World.Foo". Null or blank
     * text is returned unchanged.
     */
    public static String initCap(final String word) {
        if(word == null || word.trim().length() == 0)
            return word;

        final char[] carr = word.toLowerCase(Locale.ENGLISH).toCharArray();
        boolean capitalize = true;
        final int size = carr.length;
        for (int i = 0; i < size; i++) {
            if (capitalize) {
                carr[i] = Character.toUpperCase(carr[i]);
            }
            // Set from the current character after that character is written, so the flag applies
            // to the next one.
            capitalize = carr[i] == ' ' || carr[i] == '.';
        }
        return new String(carr);
    }

    /**
     * Renders the full stack trace to a String; closing the writer first flushes it into the byte
     * buffer, and any failure gives null.
     */
    public static final String getException(final Exception e){
        try{
            ByteArrayOutputStream byteArray = new ByteArrayOutputStream();
            PrintWriter printWriter = new PrintWriter(byteArray);
            e.printStackTrace(printWriter);
            printWriter.close();
            byte[] stackTrace = byteArray.toByteArray();
            byteArray.close();
            return new String(stackTrace);
        }catch(Exception ex){
            return null;
        }
    }

    /**
     * toggleSoftInput flips the keyboard's state, so it can hide a keyboard that is already shown;
     * a missing input service is skipped.
     */
    public static void showKeyboard(final Activity activity){
        try{
            InputMethodManager inputMethodManager = (InputMethodManager)
                    activity.getSystemService(Activity.INPUT_METHOD_SERVICE);

            if(inputMethodManager != null)
                inputMethodManager.toggleSoftInput(0, InputMethodManager.HIDE_IMPLICIT_ONLY);

        }catch(Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Hides the keyboard only when a view has focus and has a window token; with no focused view,
     * nothing happens.
     */
    public static void hideKeyboard(final Activity activity){
        try{
            InputMethodManager imm = (InputMethodManager)
                    activity.getSystemService(Activity.INPUT_METHOD_SERVICE);

            if(imm != null && activity.getCurrentFocus() != null && activity.getCurrentFocus().getWindowToken() != null)
                imm.hideSoftInputFromWindow(activity.getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);

        }catch(Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Builds a text block led by three newlines, holding board, device, brand, OS release, build
     * display string, package name, version name and version code; any failure gives an empty
     * string.
     */
    public static final String getDeviceInfo(final Context context){
        try{
            String info = "\n\n\n M : " + Build.BOARD + " D: " + Build.DEVICE + " B: " + Build.BRAND + " O: " + Build.VERSION.RELEASE + " B: " + Build.DISPLAY + " PN:" + context.getPackageName();
            PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            info += " VN:" + pInfo.versionName + " VC:" + pInfo.versionCode;
            return info;
        }catch(Exception e){
            e.printStackTrace();
        }
        return "";
    }

    /**
     * Runs only while the SHORTCUT_VERSION_6 flag is unset in the package-named preferences. It
     * first broadcasts an uninstall of the shortcut, then sets the flag, then broadcasts an
     * install with duplicate set to false. The flag is committed before the install broadcast is
     * sent.
     */
    public static void createShortCut(final Context context, final Class intentClass){
        try{
            // create the shortcut only once per shortcut version
            SharedPreferences sharedPreferences = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
            boolean isShortCutCreated = sharedPreferences.getBoolean("SHORTCUT_VERSION_6", false);
            if(!isShortCutCreated) {
                // uninstall everything
                uninstallShortCut(context, intentClass);
                // now install version 6
                sharedPreferences.edit().putBoolean("SHORTCUT_VERSION_6", true).commit();
                Intent shortcutIntent = new Intent("com.android.launcher.action.INSTALL_SHORTCUT");
                shortcutIntent.putExtra("duplicate", false);
                shortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_NAME, context.getString(R.string.app_name));
                Intent.ShortcutIconResource iconResource = Intent.ShortcutIconResource.fromContext(context.getApplicationContext(), R.mipmap.ic_launcher);
                shortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, iconResource);
                shortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, new Intent(context.getApplicationContext(), intentClass));
                context.sendBroadcast(shortcutIntent);
            }
        }catch(Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Sends the same name, icon and target extras as the install broadcast, but with the uninstall
     * action.
     */
    private static void uninstallShortCut(final Context context, final Class intentClass){
        try{
            Intent shortcutIntent = new Intent("com.android.launcher.action.UNINSTALL_SHORTCUT");
            shortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_NAME, context.getString(R.string.app_name));
            Intent.ShortcutIconResource iconResource = Intent.ShortcutIconResource.fromContext(context.getApplicationContext(), R.mipmap.ic_launcher);
            shortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, iconResource);
            shortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, new Intent(context.getApplicationContext(), intentClass));
            context.sendBroadcast(shortcutIntent);
        }catch(Exception e){
            e.printStackTrace();
        }
    }



    /**
     * Same launcher icon that the shortcut and the ongoing notification use.
     */
    public static int getNotificationIcon() {
        return R.mipmap.ic_launcher;
    }

    /**
     * From Android 8 a notification shows only in a channel; this makes the app's one channel and
     * returns its id.
     */
    public static String getNotificationChannel(Context context) {
        // Below Android 8 the id is returned without creating anything; from Android 8 the channel
        // is created on every call, with low importance, so its notifications make no sound.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.createNotificationChannel(new NotificationChannel(NOTIFICATION_CHANNEL_ID, context.getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW));
        }
        return NOTIFICATION_CHANNEL_ID;
    }

    /**
     * Posts an ongoing notification that does not cancel itself on tap and opens
     * DictionaryActivity; the CLEAR_TOP and SINGLE_TOP flags reuse an instance already in the task
     * instead of stacking another.
     */
    public static void showNotification(Context context) {
        try {
            Intent notificationIntent = new Intent(context, DictionaryActivity.class);
            notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            // The request code equals NOTIFICATION_ID, and the same id is passed to notify below.
            PendingIntent pendingIntent = PendingIntent.getActivity(context, NOTIFICATION_ID, notificationIntent, PendingIntent.FLAG_MUTABLE);
            Notification notification = new NotificationCompat.Builder(context, getNotificationChannel(context))
                    .setContentTitle(context.getString(R.string.app_name))
                    .setContentText(context.getString(R.string.tap_to_start))
                    .setSmallIcon(R.mipmap.ic_launcher)
                    .setContentIntent(pendingIntent)
                    .setAutoCancel(false)
                    .setOngoing(true)
                    .build();
            NotificationManager notificationManger = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManger.notify(NOTIFICATION_ID, notification);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Removes the notification posted under NOTIFICATION_ID; nothing happens if none is showing.
     */
    public static void cancelNotification(final Context context) {
        try {
            NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            mNotificationManager.cancel(NOTIFICATION_ID);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Scans the running services for one whose class name equals the given class's canonical name;
     * matching works for top-level classes, whose canonical and runtime names are the same.
     */
    public static boolean isServiceRunning(final Context context, final Class clazz) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (service.service.getClassName().equals(clazz.getCanonicalName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * For any code other than pa and gu, true when some locale the runtime offers has that
     * language, compared case-insensitively, so "EN" matches "en". A null code gives false.
     */
    public static boolean isLanguageSupportedByDevice(final String languageCode){
        try{
            // Punjabi ("pa") and Gujarati ("gu") count only when they are the device default
            if ("pa".equalsIgnoreCase(languageCode) || "gu".equalsIgnoreCase(languageCode)) {
                final String defaultLanguageCode = Locale.getDefault().getLanguage();

                if (defaultLanguageCode.equalsIgnoreCase(languageCode)) {
                    return true;
                } else {
                    return false;
                }
            } else {
                final Locale[] availableLocales = Locale.getAvailableLocales();
                for(Locale locale : availableLocales){
                    if(locale.getLanguage().equalsIgnoreCase(languageCode)){
                        return true;
                    }
                }
            }
        }catch(Exception e){
            e.printStackTrace();
        }
        return false;
    }

    /**
     * True when every character is a letter in any script; an empty string has no characters and
     * gives true.
     */
    public static boolean isAlpha(final String name) {
        char[] chars = name.toCharArray();
        for (char c : chars) {
            if(!Character.isLetter(c)) {
                return false;
            }
        }

        return true;
    }

    /**
     * An unknown index gives 5, which the reverse converter maps back to index 2, so the two
     * defaults agree.
     */
    public static int maximumNumberOfSuggestioIndexToValueConverter(int index){

        // 0 -->1, 1-->3, 2--> 5, 3---> 8, 4---> 10, 5-->12, 6-->15, 7--->20
        // 8---->25, 9---->50, 10--->100, 11--->500, 12--->1000
        switch(index){
            case 0:
                return 1;
            case 1:
                return 3;
            case 2:
                return 5;
            case 3:
                return 8;
            case 4:
                return 10;
            case 5:
                return 12;
            case 6:
                return 15;
            case 7:
                return 20;
            case 8:
                return 25;
            case 9:
                return 50;
            case 10:
                return 100;
            case 11:
                return 500;
            case 12:
                return 1000;
            default:
                return 5;
        }
    }

    /**
     * Inverse of the converter above for the listed values; any other value falls back to index 2,
     * which converts to 5.
     */
    public static int maximumNumberOfSuggestioValueToIndexConverter(int value){

        switch(value){
            case 1:
                return 0;
            case 3:
                return 1;
            case 5:
                return 2;
            case 8:
                return 3;
            case 10:
                return 4;
            case 12:
                return 5;
            case 15:
                return 6;
            case 20:
                return 7;
            case 25:
                return 8;
            case 50:
                return 9;
            case 100:
                return 10;
            case 500:
                return 11;
            case 1000:
                return 12;
            default:
                return 2;
        }
    }

    /**
     * duration takes Toast.LENGTH_SHORT or Toast.LENGTH_LONG.
     */
    public static void showToast(final Context context, final String message, final int duration) {
        Toast.makeText(context, message, duration).show();
    }

}
