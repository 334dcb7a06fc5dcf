package games.my.mrgs.internal;

import androidx.annotation.NonNull;

import games.my.mrgs.MRGSLog;

/**
 * Class for checking current framework version with framework versions used inside MRGS dependencies.
 * Prevent situation when a dependency uses a version that is incompatible with the MRGS Version core.
 */
class MRGSDependenciesChecker
{

    private static final String[] dependencies = {
            "games.mrgsdependencies.MRGSDependenciesVersion",
            "games.gamecenter.MRGSGameCenterVersion",
    };

    /**
     * Checking that dependencies contains the right current version
     *
     * @param version framework version
     * @return true if all dependencies have fitting framework version or does not
     * have fitting versions field, false otherwise
     */
    static boolean hasSameVersion(@NonNull final String version)
    {
        // A dependency class that isn't on the classpath is skipped, so an app without that module
        // still passes the check.
        for (String classQualifiedString : dependencies)
        {
            if (MRGSReflection.isClassExists(classQualifiedString))
            {
                try
                {
                    String fieldVersion = (String) MRGSReflection.getStaticField(classQualifiedString, "FRAMEWORK_VERSION");

                    MRGSLog.vp(
                            "MRGSDependenciesChecker checking " +
                            classQualifiedString +
                            " has version: " +
                            fieldVersion + " Framework version: " + version
                    );

                    // A null or missing FRAMEWORK_VERSION counts as compatible; only a present,
                    // different value fails the check.
                    if (fieldVersion != null && !fieldVersion.equals(version))
                    {
                        return false;
                    }
                } catch (Exception e)
                {
                    // Any reflection or cast failure, such as a non-String field, is treated as a
                    // mismatch rather than ignored.
                    MRGSLog.error("Error comparing MRGService version", e);
                    return false;
                }
            }
        }

        return true;
    }
}
