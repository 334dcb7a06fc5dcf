/*
 * Mutable, parcelable options passed to show: start page, auth code, extra parameters, theme,
 * language, fullscreen and error-dialog flags, optional localization texts, and a list of
 * credentials. Instances come only from newInstance, which starts with the HOME page and the LIGHT
 * theme, or from a Parcel. Setters for page, theme and credentials reject null through
 * Preconditions. writeToParcel and the private Parcel constructor must list the fields in the same
 * order, including the nested page, localization and credential Parcelables.
 */
package games.my.mrgs.support;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import games.my.mrgs.internal.utils.Preconditions;

import java.util.ArrayList;
import java.util.List;

public final class MRGSMyGamesSupportWidgetConfig implements Parcelable {

	public static final Creator<MRGSMyGamesSupportWidgetConfig> CREATOR = new Creator<MRGSMyGamesSupportWidgetConfig>() {
		@Override
		public MRGSMyGamesSupportWidgetConfig createFromParcel(Parcel in) {
			return new MRGSMyGamesSupportWidgetConfig(in);
		}

		@Override
		public MRGSMyGamesSupportWidgetConfig[] newArray(int size) {
			return new MRGSMyGamesSupportWidgetConfig[size];
		}
	};

	/**
	 * Defaults used when the caller sets nothing: the HOME page ("/") and the LIGHT theme; the
	 * other references start null and both flags start false.
	 */
	private MRGSMyGamesSupportWidgetPage page = MRGSMyGamesSupportWidgetPage.HOME;
	private String authCode = null;
	private String extraParameters = null;
	private MRGSMyGamesSupport.WidgetTheme theme = MRGSMyGamesSupport.WidgetTheme.LIGHT;
	private String language = null;
	private boolean isFullscreen = false;
	private boolean isShowErrorDialog = false;
	private MRGSMyGamesSupportLocalization localization;

	/**
	 * The list is final and only grows, through addAuthentication; no method removes entries.
	 */
	@NonNull
	private final List<MRGSMyGamesSupport.Credential> credentials;

	private MRGSMyGamesSupportWidgetConfig() {
		credentials = new ArrayList<>();
	}

	private MRGSMyGamesSupportWidgetConfig(Parcel in) {
		// Reads mirror writeToParcel step by step; the page and localization use their own class
		// loaders so their CREATORs can be found.
		page = in.readParcelable(MRGSMyGamesSupportWidgetPage.class.getClassLoader());
		authCode = in.readString();
		extraParameters = in.readString();
		// The theme travels as its ordinal; for example, DARK is written as 1 and read back
		// through values()[1].
		theme = MRGSMyGamesSupport.WidgetTheme.values()[in.readInt()];
		language = in.readString();
		// Booleans are stored as single bytes, 1 for true and 0 for false, and any non-zero byte
		// reads as true.
		isFullscreen = in.readByte() != 0;
		isShowErrorDialog = in.readByte() != 0;
		// A null localization is written by writeParcelable as a null marker, so it is read back
		// as null.
		localization = in.readParcelable(MRGSMyGamesSupportLocalization.class.getClassLoader());
		// Rebuilds the list with Credential.CREATOR in the order writeTypedList wrote it.
		credentials = in.createTypedArrayList(MRGSMyGamesSupport.Credential.CREATOR);
	}

	@NonNull
	public static MRGSMyGamesSupportWidgetConfig newInstance() {
		return new MRGSMyGamesSupportWidgetConfig();
	}

	@NonNull
	public MRGSMyGamesSupportWidgetPage getPage() {
		return page;
	}

	public void setPage(@NonNull final MRGSMyGamesSupportWidgetPage page) {
		Preconditions.checkNotNull(page, "Page cannot be null.");
		this.page = page;
	}

	@Nullable
	public String getAuthCode() {
		return authCode;
	}

	public void setAuthCode(@Nullable final String authCode) {
		this.authCode = authCode;
	}

	@Nullable
	public String getExtraParameters() {
		return extraParameters;
	}

	public void setExtraParameters(@Nullable String extraParameters) {
		this.extraParameters = extraParameters;
	}

	@NonNull
	public MRGSMyGamesSupport.WidgetTheme getTheme() {
		return theme;
	}

	public void setTheme(@NonNull final MRGSMyGamesSupport.WidgetTheme theme) {
		Preconditions.checkNotNull(theme, "WidgetTheme cannot be null.");
		this.theme = theme;
	}

	@Nullable
	public String getLanguage() {
		return language;
	}

	public void setLanguage(@Nullable final String language) {
		this.language = language;
	}

	public boolean isFullscreen() {
		return isFullscreen;
	}

	public void setFullscreen(boolean fullscreen) {
		isFullscreen = fullscreen;
	}

	public boolean isShowErrorDialog() {
		return isShowErrorDialog;
	}

	public void setShowErrorDialog(boolean showErrorDialog) {
		isShowErrorDialog = showErrorDialog;
	}

	@Nullable
	public MRGSMyGamesSupportLocalization getLocalization() {
		return localization;
	}

	public void setLocalization(@Nullable MRGSMyGamesSupportLocalization localization) {
		this.localization = localization;
	}

	@NonNull
	public List<MRGSMyGamesSupport.Credential> getCredentials() {
		// Returns a copy, so changes to the returned list do not reach the config; only
		// addAuthentication changes the stored list.
		return new ArrayList<>(credentials);
	}

	/**
	 * Appends without checking for duplicates, so adding an equal credential twice stores both.
	 */
	public void addAuthentication(@NonNull final MRGSMyGamesSupport.Credential credential) {
		Preconditions.checkNotNull(credential, "Credential cannot be null.");
		credentials.add(credential);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeParcelable(page, flags);
		dest.writeString(authCode);
		dest.writeString(extraParameters);
		dest.writeInt(theme.ordinal());
		dest.writeString(language);
		// Each flag is written as a byte, matching the readByte calls in the Parcel constructor.
		dest.writeByte((byte) (isFullscreen ? 1 : 0));
		dest.writeByte((byte) (isShowErrorDialog ? 1 : 0));
		dest.writeParcelable(localization, flags);
		dest.writeTypedList(credentials);
	}

	@NonNull
	@Override public String toString() {
		return "MRGSMyGamesSupportWidgetConfig{" +
				"page=" + page +
				", authCode='" + authCode + '\'' +
				", extraParameters='" + extraParameters + '\'' +
				", theme=" + theme +
				", language='" + language + '\'' +
				", isFullscreen=" + isFullscreen +
				", isShowErrorDialog=" + isShowErrorDialog +
				", localization=" + localization +
				", credentials=" + credentials +
				'}';
	}

}
