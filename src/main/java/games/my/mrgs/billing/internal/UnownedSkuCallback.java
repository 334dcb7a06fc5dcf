/*
 * Passes product collection results to HuaweiBilling. A failure is forwarded as is. On success,
 * the callback collects the requested SKUs, taken from each pair's first value, that are missing
 * from the loaded products, and reports them together with the products.
 */
package games.my.mrgs.billing.internal;

import androidx.annotation.NonNull;

import games.my.mrgs.MRGSError;
import games.my.mrgs.utils.MRGSPair;

import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

class UnownedSkuCallback implements Collector.ResultCallback<List<HuaweiBillingProduct>> {
    final HuaweiBilling billing;
    final Set skus;

    UnownedSkuCallback(HuaweiBilling huaweiBilling, Set set) {
        this.billing = huaweiBilling;
        this.skus = set;
    }

    @Override
    public void onFailed(@NonNull MRGSError error) {
        this.billing.onProductsLoadFailed(error);
    }

    @Override
    public void onSuccess(@NonNull List<HuaweiBillingProduct> list) {
        Set hashSet = new HashSet();
        for (HuaweiBillingProduct huaweiBillingProduct : list) {
            hashSet.add(huaweiBillingProduct.getSku());
        }
        List linkedList = new LinkedList();
        // Example: requested a, b, c and loaded a, c reports b as missing.
        for (MRGSPair pair : (Set<MRGSPair>) skus) {
            if (!hashSet.contains((String) pair.first)) {
                linkedList.add((String) pair.first);
            }
        }
        this.billing.onProductsLoaded(list, linkedList);
    }
}
