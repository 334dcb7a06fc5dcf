// Stand-in for BidMachine's rendering UiRunnable: a Runnable whose work is onRun.
package io.bidmachine.rendering.internal;

public interface UiRunnable extends Runnable {
    void onRun();

    @Override
    default void run() {
        onRun();
    }
}
