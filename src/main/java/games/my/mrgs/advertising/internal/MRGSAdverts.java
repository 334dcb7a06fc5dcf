/*
 * Static entry points that return the first advert registered with the advertising module, or
 * create a new one and append it to the module's list.
 */
package games.my.mrgs.advertising.internal;

import androidx.annotation.NonNull;
import androidx.annotation.RestrictTo;

import games.my.mrgs.MRGSLog;
import games.my.mrgs.MRGService;
import games.my.mrgs.advertising.MRGSAdvert;

@RestrictTo(RestrictTo.Scope.LIBRARY)
public class MRGSAdverts {

    @NonNull
    public static MRGSAdvert getDefault() {
        if (!MRGSAdvertisingModule.isInitialized()) {
            MRGSLog.error("MRGSAdvertisingFactory.getMRGSAdvertising called before init!!!");
        }
        // Index 0 is the first advert that was added.
        return MRGSAdvertisingModule.getInstance().getAdvertising(0);
    }

    @NonNull
    public static MRGSAdvert newInstance(boolean crossPromo) {
        if (!MRGSAdvertisingModule.isInitialized()) {
            MRGSLog.error("MRGSAdvertisingFactory.createMRGSAdvertising called before init!!!");
        }
        // The new advert receives the current count as its index, which equals its position once
        // it is appended.
        MRGSAdvertImpl advert = new MRGSAdvertImpl(MRGService.getAppContext(), crossPromo, MRGSAdvertisingModule.getInstance().getAdvertisingCount());
        MRGSAdvertisingModule.getInstance().addAdvertising(advert);
        return advert;
    }

}
