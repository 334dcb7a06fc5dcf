/*
 * Resolves every text of the support module's error and write-permission dialogs. Each public
 * getter reads one field from the caller's optional localization object and passes it to pick
 * together with a string resource. pick keeps the caller's text when it is non-empty and otherwise
 * loads the resource. A null localization, a null text and an empty text therefore fall back the
 * same way, so every getter returns a non-null string.
 */
package games.my.mrgs.support.internal.utils;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RestrictTo;
import androidx.annotation.StringRes;

import games.my.mrgs.support.MRGSMyGamesSupportLocalization;
import games.my.mrgs.support.R;
import games.my.mrgs.utils.MRGSStringUtils;

/**
 * The dialog texts: the caller's localization where it sets them, else the module's strings.
 */
@RestrictTo(RestrictTo.Scope.LIBRARY)
public final class LocalizationUtils {
    private LocalizationUtils() {
    }

    @NonNull
    public static String getErrorDialogTitle(@NonNull Context context, @Nullable MRGSMyGamesSupportLocalization localization) {
        // Example: a localization whose title is "" still gets
        // R.string.mrgs_support_error_dialog_title, because pick treats empty like null.
        return pick(context, localization != null ? localization.getErrorDialogTitle() : null, R.string.mrgs_support_error_dialog_title);
    }

    @NonNull
    public static String getErrorDialogMessage(@NonNull Context context, @Nullable MRGSMyGamesSupportLocalization localization) {
        // The localization getter is called only when the object is non-null, so passing null is
        // the way to use the module's defaults for every text.
        return pick(context, localization != null ? localization.getErrorDialogMessage() : null, R.string.mrgs_support_error_dialog_message);
    }

    @NonNull
    public static String getErrorDialogButton(@NonNull Context context, @Nullable MRGSMyGamesSupportLocalization localization) {
        // The error dialog's button and the rationale OK button share the mrgs_support_ok
        // resource, so both default to the same text.
        return pick(context, localization != null ? localization.getErrorDialogButton() : null, R.string.mrgs_support_ok);
    }

    @NonNull
    public static String getWritePermissionRationaleTitle(@NonNull Context context, @Nullable MRGSMyGamesSupportLocalization localization) {
        return pick(context, localization != null ? localization.getWritePermissionRationaleTitle() : null, R.string.mrgs_support_write_permission_rationale_title);
    }

    @NonNull
    public static String getWritePermissionRationaleMessage(@NonNull Context context, @Nullable MRGSMyGamesSupportLocalization localization) {
        return pick(context, localization != null ? localization.getWritePermissionRationaleMessage() : null, R.string.mrgs_support_write_permission_rationale_message);
    }

    @NonNull
    public static String getWritePermissionRationaleOkButton(@NonNull Context context, @Nullable MRGSMyGamesSupportLocalization localization) {
        return pick(context, localization != null ? localization.getWritePermissionRationaleOkButton() : null, R.string.mrgs_support_ok);
    }

    @NonNull
    public static String getWritePermissionRationaleCancelButton(@NonNull Context context, @Nullable MRGSMyGamesSupportLocalization localization) {
        // Both cancel buttons, here and in the settings dialog, default to the shared
        // mrgs_support_cancel resource.
        return pick(context, localization != null ? localization.getWritePermissionRationaleCancelButton() : null, R.string.mrgs_support_cancel);
    }

    @NonNull
    public static String getWritePermissionSettingsTitle(@NonNull Context context, @Nullable MRGSMyGamesSupportLocalization localization) {
        return pick(context, localization != null ? localization.getWritePermissionSettingsTitle() : null, R.string.mrgs_support_write_permission_settings_title);
    }

    @NonNull
    public static String getWritePermissionSettingsMessage(@NonNull Context context, @Nullable MRGSMyGamesSupportLocalization localization) {
        return pick(context, localization != null ? localization.getWritePermissionSettingsMessage() : null, R.string.mrgs_support_write_permission_settings_message);
    }

    @NonNull
    public static String getWritePermissionSettingsSettingsButton(@NonNull Context context, @Nullable MRGSMyGamesSupportLocalization localization) {
        // Each text falls back on its own, so a localization may set only some fields and leave
        // the rest to the module's strings.
        return pick(context, localization != null ? localization.getWritePermissionSettingsSettingsButton() : null, R.string.mrgs_support_settings);
    }

    @NonNull
    public static String getWritePermissionSettingsCancelButton(@NonNull Context context, @Nullable MRGSMyGamesSupportLocalization localization) {
        return pick(context, localization != null ? localization.getWritePermissionSettingsCancelButton() : null, R.string.mrgs_support_cancel);
    }

    @NonNull
    private static String pick(@NonNull Context context, @Nullable String value, @StringRes int fallback) {
        // The resource is loaded only when the caller's text is not used, so a localization that
        // sets every field never reads the module's strings.
        return MRGSStringUtils.isNotEmpty(value) ? value : context.getString(fallback);
    }
}
