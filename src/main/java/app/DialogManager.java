/*
 * Builds three dialogs on demand: a device-information panel, a message panel with a web view and
 * up to two buttons, and a waiting panel. Each dialog is created on the first call and cached in
 * its own field, so later calls only show the cached dialog again. One Handler bound to the main
 * looper runs the timers: the message dialog is dismissed 600,000 ms after it is built, and the
 * waiting dialog 300,000 ms after each show. Each dialog's timer is cleared before it is posted
 * again, so at most one timer per dialog is pending. CustomDialogButton carries a button's title,
 * optional color and click callback into showAdDialog.
 */
package app;

import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import app.binding.DialogDeviceInfoBinding;
import app.binding.DialogMessageBinding;
import app.binding.DialogWaitingBinding;

import com.nornelia.tvdeviceturnoff.R;

import function.UnaryFunction;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import kotlin.Unit;

public final class DialogManager {
    /**
     * Bound to the main looper in the constructor, so every delayed runnable posted here runs on
     * the UI thread, where the dialogs are touched.
     */
    private Handler handler;
    /**
     * Each cached dialog stays null until its show method builds it and is never reset to null.
     * The content set at build time is therefore kept for every later show.
     */
    private Dialog adDialog;
    private Dialog progressDialog;
    private Dialog timedDialog;
    /**
     * Kept in a field so that removeCallbacks can match the same instance that postDelayed queued.
     */
    private final Runnable hideTimedRunnable = new Runnable() {
        @Override
        public void run() {
            onTimedDialogTimeout();
        }
    };
    /**
     * Created once and stored. removeCallbacks matches by identity, so a new method reference at
     * each use could not cancel the posted one.
     */
    private final Runnable dismissAdRunnable = this::dismissAdDialog;


    public DialogManager() {
        handler = new Handler(Looper.getMainLooper());
    }


    /**
     * Cancels the pending auto-dismiss before dismissing, so no timer is left behind. This method
     * is also what dismissAdRunnable runs when the timer fires.
     */
    private final void dismissAdDialog() {
        handler.removeCallbacks(dismissAdRunnable);
        if (adDialog != null) adDialog.dismiss();
    }


    public final void showProgressDialog(Context context) {
        Intrinsics.checkNotNullParameter(context, "context");
        // Runs only on the first call, so the memory and storage figures below are read once and
        // reused on later shows.
        if (progressDialog == null) {
            progressDialog = new Dialog(context);
            final DialogDeviceInfoBinding binding = DialogDeviceInfoBinding.inflate(LayoutInflater.from(context));
            final Dialog dialog = progressDialog;
            dialog.setCancelable(false);
            dialog.setContentView(binding.getRoot());
            binding.closeButton.setOnClickListener(v -> dialog.dismiss());
            final DeviceInfo deviceInfo = DeviceInfo.INSTANCE;
            // Used RAM is getMemoryBytes(1) minus getMemoryBytes(0), and getMemoryBytes(1) is also
            // shown as the total. Used storage is the total minus the free data bytes.
            long usedRamBytes = deviceInfo.getMemoryBytes(1) - deviceInfo.getMemoryBytes(0);
            long totalRamBytes = deviceInfo.getMemoryBytes(1);
            long usedStorageBytes = deviceInfo.getTotalStorage() - deviceInfo.getFreeDataBytes();
            long totalStorageBytes = deviceInfo.getTotalStorage();
            binding.androidVersionText.setText(AndroidVersion.INSTANCE.getVersion());
            binding.macAddressText.setText(deviceInfo.getMacAddress());
            binding.deviceNameText.setText(deviceInfo.getDeviceName());
            TextView ramText = binding.totalRamText;
            // Each line reads as the formatted used size, then " / ", then the formatted total.
            String format = String.format("%s / %s", ExtensionsKt.formatByteSize(usedRamBytes), ExtensionsKt.formatByteSize(totalRamBytes));
            ramText.setText(format);
            TextView storageText = binding.totalStorageText;
            format = String.format("%s / %s", ExtensionsKt.formatByteSize(usedStorageBytes), ExtensionsKt.formatByteSize(totalStorageBytes));
            storageText.setText(format);
            // Max and progress both go through toMegabytes, so the long byte counts become the int
            // values ProgressBar takes, and the fill is used over total in the same unit.
            binding.ramProgressBar.setMax(ExtensionsKt.toMegabytes(totalRamBytes));
            binding.ramProgressBar.setProgress(ExtensionsKt.toMegabytes(usedRamBytes));
            binding.storageProgressBar.setMax(ExtensionsKt.toMegabytes(totalStorageBytes));
            binding.storageProgressBar.setProgress(ExtensionsKt.toMegabytes(usedStorageBytes));
            Window window = dialog.getWindow();
            if (window != null) {
                window.getAttributes().windowAnimations = R.style.DialogStyle;
                // A transparent window background lets the inflated layout's own background set
                // the visible shape.
                window.setBackgroundDrawableResource(android.R.color.transparent);
            }
        }
        // Runs on every call, whether the dialog was just built or was already cached.
        if (progressDialog != null) progressDialog.show();
    }


    /**
     * Every argument except context takes effect only on the first call, when the dialog is built.
     * Later calls reshow the cached dialog unchanged, and the auto-dismiss timer is armed only at
     * build time. mineType is passed to WebView.loadData together with the UTF-8 encoding.
     */
    public final void showAdDialog(final Context context, String title, String content,
         boolean cancelableOnTouchOutside, CustomDialogButton positive, CustomDialogButton negative,
         final String mineType) {
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(mineType, "mineType");
        if (adDialog == null) {
            adDialog = new Dialog(context);
            final DialogMessageBinding binding = DialogMessageBinding.inflate(LayoutInflater.from(context));
            final Dialog dialog = adDialog;
            dialog.setContentView(binding.getRoot());
            Window window = dialog.getWindow();
            if (window != null) {
                window.getAttributes().windowAnimations = R.style.DialogStyle;
                window.setBackgroundDrawableResource(android.R.color.transparent);
            }
            dialog.setCancelable(cancelableOnTouchOutside);
            if (title != null) binding.titleText.setText(title);
            // When content is null the web view is left empty.
            if (content != null) {
                binding.contentWebView.getSettings().setJavaScriptEnabled(true);
                binding.contentWebView.loadData(content, mineType, "UTF-8");
            }
            // Both buttons start hidden, and each becomes visible only if its CustomDialogButton
            // is given. Passing neither leaves a dialog with no buttons.
            binding.negativeButton.setVisibility(View.GONE);
            binding.positiveButton.setVisibility(View.GONE);
            if (positive != null) {
                binding.positiveButton.setVisibility(View.VISIBLE);
                binding.positiveButton.setText(positive.getTitle());
                Number textColor = positive.getTextColor();
                if (textColor != null) {
                    int color = textColor.intValue();
                    binding.positiveButton.setTextColor(color);
                }
                binding.positiveButton.setOnClickListener(v -> {
                    // avoidDoubleTap runs before the listener on every click. The listener
                    // receives the dialog and must dismiss it itself, because the button click
                    // does not.
                    ExtensionsKt.avoidDoubleTap(v);
                    final UnaryFunction<Dialog, Unit> listener =
                            positive.getItemClickListener();
                    if (listener != null) {
                        Intrinsics.checkNotNull(adDialog);
                        listener.invoke(adDialog);
                    }
                });
            }
            if (negative != null) {
                binding.negativeButton.setVisibility(View.VISIBLE);
                binding.negativeButton.setText(negative.getTitle());
                Number textColor = negative.getTextColor();
                if (textColor != null) {
                    int color = textColor.intValue();
                    binding.negativeButton.setTextColor(color);
                }
                binding.negativeButton.setOnClickListener(v -> {
                    ExtensionsKt.avoidDoubleTap(v);
                    final UnaryFunction<Dialog, Unit> listener =
                            negative.getItemClickListener();
                    if (listener != null) {
                        Intrinsics.checkNotNull(adDialog);
                        listener.invoke(adDialog);
                    }
                });
            }
            // Whatever closes the dialog also clears its pending auto-dismiss.
            dialog.setOnDismissListener(dialogInterface -> {
                handler.removeCallbacks(dismissAdRunnable);
            });
            handler.removeCallbacks(dismissAdRunnable);
            // The 600,000 ms delay is ten minutes. The timer is posted only when the dialog is
            // built, so a dialog that is dismissed and later reshown has no timer.
            handler.postDelayed(dismissAdRunnable, 600_000L);
        }
        if (adDialog != null) adDialog.show();
    }


    /**
     * Each bit of i, when set, replaces one argument with its default. Bit 2 makes title null, 4
     * makes content null, 8 makes cancelable true, 0x10 and 0x20 drop the positive and negative
     * buttons, and 0x40 sets the mime type to text/html; charset=utf-8. For example, i = 0x60
     * keeps the title, content, cancelable flag and positive button, drops the negative button and
     * uses the HTML mime type.
     */
    public static void showAdDialogWithDefaults(final DialogManager dialogManager,
            final Context context, String title, String content, boolean cancelable,
            CustomDialogButton positive, CustomDialogButton negative, String mineType, int i, Object obj) {
        final String finalTitle = (i & 2) != 0 ? null : title;
        final String finalContent = (i & 4) != 0 ? null : content;
        final boolean finalCancelable = (i & 8) != 0 ? true : cancelable;
        final CustomDialogButton finalPositive = (i & 0x10) != 0 ? null : positive;
        final CustomDialogButton finalNegative = (i & 0x20) != 0 ? null : negative;
        final String defaultMineType = (i & 0x40) != 0 ? "text/html; charset=utf-8" : mineType;
        dialogManager.showAdDialog(context, finalTitle, finalContent, finalCancelable,
                finalPositive, finalNegative, defaultMineType);
    }


    /**
     * Every call reshows the dialog and restarts a 300,000 ms (five-minute) timeout. Repeated
     * calls therefore push the automatic dismissal back.
     */
    public final void showTimedDialog(Context context) {
        Intrinsics.checkNotNullParameter(context, "context");
        if (timedDialog == null) {
            timedDialog = new Dialog(context);
            final DialogWaitingBinding binding = DialogWaitingBinding.inflate(LayoutInflater.from(context));
            final Dialog dialog = this.timedDialog;
            // The dialog cannot be cancelled by the user, so only dismissTimedDialog or the
            // timeout closes it.
            dialog.setCancelable(false);
            dialog.setContentView(binding.getRoot());
            Window window = timedDialog.getWindow();
            if (window != null) window.setBackgroundDrawableResource(android.R.color.transparent);
        }
        if (timedDialog != null) {
            timedDialog.show();
            handler.removeCallbacks(hideTimedRunnable);
            handler.postDelayed(hideTimedRunnable, 300_000L);
        }
    }

    private void onTimedDialogTimeout() {
        dismissTimedDialog();
    }

    /**
     * Does nothing if the dialog was never built. Otherwise it clears the pending timeout before
     * dismissing.
     */
    public final void dismissTimedDialog() {
        if (timedDialog != null) {
            handler.removeCallbacks(hideTimedRunnable);
            timedDialog.dismiss();
        }
    }

    /**
     * Value holder for one button of the message dialog. Equality and the hash code cover the
     * title, the text color and the listener.
     */
    public static final class CustomDialogButton {
        private String title;
        private Integer textColor;
        private UnaryFunction<? super Dialog, Unit> itemClickListener;


        /**
         * Mask 7 sets all three default bits, giving an empty title, no color and no listener.
         */
        public CustomDialogButton() {
            this(null, null, null, 7, null);
        }


        public CustomDialogButton(String titleButton, Integer textColorValue, UnaryFunction<? super Dialog, Unit> itemClickListener) {
            // The title must be non-null because hashCode calls title.hashCode() without a null
            // check.
            Intrinsics.checkNotNullParameter(titleButton, "titleButton");
            this.title = titleButton;
            this.textColor = textColorValue;
            this.itemClickListener = itemClickListener;
        }


        /**
         * Bit 1 of the mask gives an empty title, bit 2 a null color and bit 4 a null listener.
         * For example, mask 6 keeps the given title but drops the color and the listener.
         */
        public CustomDialogButton(String titleButton, Integer textColorValue, UnaryFunction itemClickListener, int mask, DefaultConstructorMarker defaultConstructorMarker) {
            this((mask & 1) != 0 ? "" : titleButton, (mask & 2) != 0 ? null : textColorValue,
                    (mask & 4) != 0 ? null : itemClickListener);
        }


        public final UnaryFunction<Dialog, Unit> getItemClickListener() {
            // Unchecked cast from the ? super Dialog wildcard, so callers can invoke the listener
            // with a Dialog.
            return (UnaryFunction<Dialog, Unit>)this.itemClickListener;
        }


        public final Integer getTextColor() {
            return this.textColor;
        }


        public final String getTitle() {
            return this.title;
        }


        @Override
        public boolean equals(final Object o) {
            if (this == o) return true;
            if (!(o instanceof CustomDialogButton)) return false;
            final CustomDialogButton other = (CustomDialogButton) o;
            if (!Intrinsics.areEqual(this.title, other.title)) return false;
            if (!Intrinsics.areEqual(this.textColor, other.textColor)) return false;
            // Listeners compare with equals, so two buttons holding distinct lambda instances are
            // unequal even with the same title and color.
            if (!Intrinsics.areEqual(this.itemClickListener, other.itemClickListener)) return false;
            return true;
        }


        public int hashCode() {
            int result = this.title.hashCode();
            final Integer color = this.textColor;
            // A null color or listener adds 0. For example, a title hashing to h with no color and
            // no listener gives h*31*31.
            result = result * 31 + (color != null ? color.hashCode() : 0);
            final UnaryFunction<? super Dialog, Unit> listener = this.itemClickListener;
            result = result * 31 + (listener != null ? listener.hashCode() : 0);
            return result;
        }


        public String toString() {
            final String title = this.title;
            final Integer textColor = this.textColor;
            final UnaryFunction itemClickListener = this.itemClickListener;
            return "CustomDialogButton(titleButton=" + title + ", textColorButton=" + textColor + ", itemClickListener=" + itemClickListener + ')';
        }
    }

}
