/*
 * Empty listener interface, used as the parameter type of setSupportNotificationListener; it
 * declares no methods.
 */
package games.my.mrgs.support;

public interface MRGSMyGamesSupportNotificationListener {

}
