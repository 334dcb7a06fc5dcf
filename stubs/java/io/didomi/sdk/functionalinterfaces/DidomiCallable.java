// Stand-in for the Didomi consent SDK's DidomiCallable: the work run once the SDK is ready.
package io.didomi.sdk.functionalinterfaces;

public interface DidomiCallable {
    void call() throws Exception;
}
