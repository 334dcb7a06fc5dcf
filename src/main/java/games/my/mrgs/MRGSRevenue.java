package games.my.mrgs;

/**
 * Base type for the revenue passed to a custom purchase event.
 */
public abstract class MRGSRevenue {

}
