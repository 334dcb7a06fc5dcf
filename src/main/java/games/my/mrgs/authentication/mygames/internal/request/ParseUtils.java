/*
 * Converts a user JSON map from the auth server into an MRGSUser tagged "mygames". The id comes
 * from the top level and every other field from the nested "profile_fields" map. Missing fields
 * fall back to empty strings, and the private helpers derive the full name, the gender label and
 * the reformatted birth date.
 */
package games.my.mrgs.authentication.mygames.internal.request;

import androidx.annotation.NonNull;
import androidx.annotation.RestrictTo;

import games.my.mrgs.MRGSLog;
import games.my.mrgs.MRGSMap;
import games.my.mrgs.authentication.MRGSUser;
import games.my.mrgs.authentication.internal.AuthUser;
import games.my.mrgs.utils.MRGSStringUtils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

@Deprecated
@RestrictTo(RestrictTo.Scope.LIBRARY)
final class ParseUtils
{
    @NonNull
    public static MRGSUser parseUser(@NonNull MRGSMap userMap)
    {
        // String.valueOf keeps a numeric id as text; a missing id becomes "-1".
        final String userID = String.valueOf(userMap.get("user_id", "-1"));

        // A missing profile gives an empty map, so every field read below takes its default.
        final MRGSMap profile = (MRGSMap) userMap.get("profile_fields", new MRGSMap());

        return AuthUser.builder(userID, "mygames")
                       .withNickName((String) profile.get("nickname", ""))
                       .withFirstName((String) profile.get("first_name", ""))
                       .withLastName((String) profile.get("last_name", ""))
                       .withFullName(parseFullName(profile))
                       .withGender(parseGender(profile))
                       .withBirthDate(parseBirthday(profile))
                       .build();
    }

    @NonNull
    private static String parseFullName(@NonNull MRGSMap profile){
        String firstName = (String) profile.get("first_name", "");
        String lastName = (String) profile.get("last_name", "");
        // Both parts are required: a first name "Ann" with an empty last name yields "", not
        // "Ann".
        if(MRGSStringUtils.isNotEmpty(firstName) && MRGSStringUtils.isNotEmpty(lastName)){
            return firstName + " " + lastName;
        }
        return "";
    }

    @NonNull
    private static String parseBirthday(@NonNull MRGSMap profile){
        String birthday = (String)profile.get("birthday", null);
        if(MRGSStringUtils.isEmpty(birthday)){
            return "";
        } else if(birthday.equals("0000-00-00")) {
            return "";
        }

        // Reformats for display, e.g. "1990-05-17" becomes "17.05.1990"; a parse failure is logged
        // and gives an empty string.
        SimpleDateFormat inputFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
        try
        {
            Date date = inputFormat.parse(birthday);
            SimpleDateFormat formatOutput = new SimpleDateFormat("dd.MM.yyyy", Locale.ENGLISH);
            return (date != null) ? formatOutput.format(date) : "";
        }
        catch (Exception e)
        {
            MRGSLog.error("ParseUtils#parseBirthday failed: " + e);
        }
        return "";
    }

    @NonNull
    private static String parseGender(@NonNull MRGSMap profile){
        String gender = (String) profile.get("gender", "u");
        // Only "m" and "u" are matched, and a missing value counts as "u"; any other value yields
        // "female".
        if(gender.equals("m")){
            return "male";
        } else if(gender.equals("u")){
            return "unknown";
        } else {
            return "female";
        }
    }

}
