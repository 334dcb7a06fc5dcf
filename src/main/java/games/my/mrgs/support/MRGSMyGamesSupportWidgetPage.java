/*
 * Immutable wrapper around the path string of the support widget's start page. Five fixed
 * constants cover the standard pages, and the factories build the rest by adding a prefix to a
 * non-empty id, or by taking a custom path as given. The constructors are private, so instances
 * come only from the constants, the factories or a Parcel. The class does not override equals, so
 * two pages with the same path but different objects, such as HOME and a copy rebuilt from a
 * Parcel, are not equal.
 */
package games.my.mrgs.support;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;

import games.my.mrgs.internal.utils.Preconditions;

public final class MRGSMyGamesSupportWidgetPage implements Parcelable {

	public static final MRGSMyGamesSupportWidgetPage HOME = new MRGSMyGamesSupportWidgetPage("/");
	public static final MRGSMyGamesSupportWidgetPage FEEDBACK = new MRGSMyGamesSupportWidgetPage("/feedback/");
	public static final MRGSMyGamesSupportWidgetPage NOTIFICATIONS = new MRGSMyGamesSupportWidgetPage("/notifications/");
	public static final MRGSMyGamesSupportWidgetPage SEARCH = new MRGSMyGamesSupportWidgetPage("/search/");
	public static final MRGSMyGamesSupportWidgetPage TICKETS_LIST = new MRGSMyGamesSupportWidgetPage("/ticket/list/");

	public static final Creator<MRGSMyGamesSupportWidgetPage> CREATOR = new Creator<MRGSMyGamesSupportWidgetPage>() {
		@Override
		public MRGSMyGamesSupportWidgetPage createFromParcel(Parcel in) {
			return new MRGSMyGamesSupportWidgetPage(in);
		}

		@Override
		public MRGSMyGamesSupportWidgetPage[] newArray(int size) {
			return new MRGSMyGamesSupportWidgetPage[size];
		}
	};

	/**
	 * Adds the "/article/" prefix to the id; for example, "42" becomes "/article/42". The check
	 * rejects an id that is null or empty.
	 */
	@NonNull
	public static MRGSMyGamesSupportWidgetPage makeArticlePath(@NonNull final String articleId) {
		Preconditions.checkStringNotEmpty(articleId, "Article id cannot be null or empty.");
		return new MRGSMyGamesSupportWidgetPage("/article/" + articleId);
	}

	@NonNull
	public static MRGSMyGamesSupportWidgetPage makeCategoryPath(@NonNull final String categoryId) {
		Preconditions.checkStringNotEmpty(categoryId, "Category id cannot be null or empty.");
		return new MRGSMyGamesSupportWidgetPage("/category/" + categoryId);
	}

	/**
	 * The path is used exactly as passed, with no prefix and no slash added.
	 */
	@NonNull
	public static MRGSMyGamesSupportWidgetPage makeCustomPath(@NonNull final String path) {
		Preconditions.checkStringNotEmpty(path, "Path cannot be null or empty.");
		return new MRGSMyGamesSupportWidgetPage(path);
	}

	/**
	 * Builds the ticket view path; for example, ticket id "7" becomes "/ticket/view/7".
	 */
	@NonNull
	public static MRGSMyGamesSupportWidgetPage makeTicketPath(@NonNull final String ticketId) {
		Preconditions.checkStringNotEmpty(ticketId, "Ticked id cannot be null or empty.");
		return new MRGSMyGamesSupportWidgetPage("/ticket/view/" + ticketId);
	}

	@NonNull
	private final String path;

	private MRGSMyGamesSupportWidgetPage(@NonNull final String path) {
		this.path = path;
	}

	/**
	 * Reads the single string that writeToParcel writes.
	 */
	private MRGSMyGamesSupportWidgetPage(Parcel in) {
		path = in.readString();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@NonNull
	public String getPath() {
		return path;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(path);
	}

	@NonNull
	@Override public String toString() {
		return "MRGSMyGamesSupportWidgetPage{" +
				"path='" + path + '\'' +
				'}';
	}
}
