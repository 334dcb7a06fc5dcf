/*
 * Read-only ticket accessors: a long id, a non-null mask string, and two long time values.
 */
package games.my.mrgs.support;

import androidx.annotation.NonNull;

public interface MRGSMyGamesSupportTicket {

	long getId();
	@NonNull String getMask();
	long getCreatedAt();
	long getCancelUntil();

}
