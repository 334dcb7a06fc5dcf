/*
 * Integer id constants for two layout resources, one for an activity and one for a fragment.
 */
package games.my.mrgs.support;

public final class R$layout {
    public static final int mrgs_activity_support = 2131558853;

    public static final int mrgs_fragment_support = 2131558858;
}
