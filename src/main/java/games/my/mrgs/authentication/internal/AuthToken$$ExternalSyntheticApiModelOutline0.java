/*
 * Declares an empty final class with no fields or methods.
 */
package games.my.mrgs.authentication.internal;

public final class AuthToken$$ExternalSyntheticApiModelOutline0 {}
