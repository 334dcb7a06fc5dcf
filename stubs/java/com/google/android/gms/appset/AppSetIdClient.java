// Stand-in for Play services' AppSetIdClient: the client that AppSet.getClient hands out.
package com.google.android.gms.appset;

import com.google.android.gms.tasks.Task;

public interface AppSetIdClient {
    Task<AppSetIdInfo> getAppSetIdInfo();
}
