/*
 * Empty interface with no members, deprecated like the rest of this package.
 */
package games.my.mrgs.gc.data;

@Deprecated
public interface ITestDataProvider {
}
