/*
 * Integer id constants for string resources: cancel, OK and settings labels, an error-dialog
 * title, and title and message pairs for the write-permission rationale and settings dialogs.
 * Their names match the text groups in MRGSMyGamesSupportLocalization.
 */
package games.my.mrgs.support;

public final class R$string {
    public static final int mrgs_support_cancel = 2131952203;

    public static final int mrgs_support_error_dialog_title = 2131952206;

    public static final int mrgs_support_ok = 2131952207;

    public static final int mrgs_support_settings = 2131952208;

    public static final int mrgs_support_write_permission_rationale_message = 2131952213;

    public static final int mrgs_support_write_permission_rationale_title = 2131952214;

    public static final int mrgs_support_write_permission_settings_message = 2131952215;

    public static final int mrgs_support_write_permission_settings_title = 2131952216;
}
