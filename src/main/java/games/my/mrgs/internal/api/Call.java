/*
 * Contract for a prepared request, run either blocking via execute or queued via enqueue.
 */
package games.my.mrgs.internal.api;

import androidx.annotation.RestrictTo;

import java.io.IOException;

@RestrictTo(RestrictTo.Scope.LIBRARY)
public interface Call {

    HttpResponse execute() throws IOException;

    void enqueue(Callback responseCallback);

}
