/*
 * Builds an Android share Intent from MRGSShareOptions. Title, subject, text and email recipients
 * become extras when present, and local file paths become FileProvider content URIs attached as
 * streams. CreateShareIntent chooses ACTION_SEND or ACTION_SEND_MULTIPLE by file count and asks
 * calculateMimeType for a single type covering the attachments; without files it shares plain
 * text.
 */
package games.my.mrgs.internal.utils;

import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.webkit.MimeTypeMap;

import androidx.annotation.NonNull;
import androidx.annotation.RestrictTo;
import androidx.core.content.FileProvider;

import games.my.mrgs.MRGSShareOptions;
import games.my.mrgs.utils.MRGSStringUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@RestrictTo(RestrictTo.Scope.LIBRARY)
public final class ShareUtils {
    /**
     * Holds the authority last computed in CreateShareIntent; it is rewritten on each call that
     * has files.
     */
    private static String fileProviderAuthority;

    public static Intent CreateShareIntent(@NonNull Context context, @NonNull MRGSShareOptions options) {
        final Intent intentMail = new Intent();

        if (MRGSStringUtils.isNotEmpty(options.getTitle())) {
            intentMail.putExtra(Intent.EXTRA_TITLE, options.getTitle());
        }

        if (MRGSStringUtils.isNotEmpty(options.getSubject())) {
            intentMail.putExtra(Intent.EXTRA_SUBJECT, options.getSubject());
        }

        if (MRGSStringUtils.isNotEmpty(options.getText())) {
            intentMail.putExtra(Intent.EXTRA_TEXT, options.getText());
        }

        if (options.getEmailRecipients().size() > 0) {

            String [] recipients = new String[options.getEmailRecipients().size()];
            options.getEmailRecipients().toArray(recipients);

            intentMail.putExtra(Intent.EXTRA_EMAIL, recipients);
        }

        final List<String> files = options.getFiles();
        if (!files.isEmpty()) {
            // Matches the MRGSFileProvider authority declared in the manifest.
            fileProviderAuthority = context.getPackageName() + ".mrgsfileprovider";
            final ArrayList<Uri> uriFiles = new ArrayList<>();
            for (String file : files) {

                // FileProvider.getUriForFile throws IllegalArgumentException for a file outside
                // the provider's configured paths, which aborts building the whole intent.
                Uri uri = FileProvider.getUriForFile(context, fileProviderAuthority, new File(file));

                uriFiles.add(uri);
            }

            // ClipData carries the URIs alongside EXTRA_STREAM so that the read-grant flag added
            // below applies to every attachment.
            if (uriFiles.size() == 1) {
                intentMail.setAction(Intent.ACTION_SEND);
                intentMail.putExtra(Intent.EXTRA_STREAM, uriFiles.get(0));
                ClipData clipData = ClipData.newRawUri(null, uriFiles.get(0));
                intentMail.setClipData(clipData);
            } else {
                intentMail.setAction(Intent.ACTION_SEND_MULTIPLE);
                intentMail.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uriFiles);

                // The first URI seeds the ClipData and subList(1, size) appends the rest; for
                // example, three files give the seed plus two added items.
                ClipData clipData = ClipData.newRawUri(null, uriFiles.get(0));
                for (Uri uri : uriFiles.subList(1, uriFiles.size())) {
                    clipData.addItem(new ClipData.Item(uri));
                }
                intentMail.setClipData(clipData);
            }

            // One MIME type has to describe all the files; it comes from the first file whose
            // extension resolves.
            intentMail.setType(calculateMimeType(uriFiles));
            intentMail.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        } else {
            // Without attachments, only the text, title, subject and recipient extras are shared,
            // typed text/plain.
            intentMail.setAction(Intent.ACTION_SEND);
            intentMail.setType("text/plain");
        }

        return intentMail;
    }

   @NonNull
    private static String calculateMimeType(@NonNull List<Uri> files) {
        String mimeType = null;

        for(Uri uri : files) {
            final String extension = MimeTypeMap.getFileExtensionFromUrl(uri.toString());

            if (MRGSStringUtils.isEmpty(extension)) {
                continue;
            }

            mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);

            if (MRGSStringUtils.isNotEmpty(mimeType)) {
                break;
            }
        }

        // Covers both null, when no extension resolved, and an empty result.
        if (!MRGSStringUtils.isNotEmpty(mimeType)) {
            mimeType = "*/*";
        }

        return mimeType;
    }
}
