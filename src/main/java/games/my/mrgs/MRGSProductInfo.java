package games.my.mrgs;

/**
 * Holds no members; it is an abstract base type for product info.
 */
public abstract class MRGSProductInfo {
}
