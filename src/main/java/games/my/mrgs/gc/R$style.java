/*
 * Holds the identifier of the dialog theme used to build the logout dialog.
 */
package games.my.mrgs.gc;

public final class R$style {
  public static final int TransparentDialog = 2132018041;
}
