// Stand-in for BidMachine's rendering @Volume: marks a float volume from 0 (mute) to 1.
package io.bidmachine.rendering.utils;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.SOURCE)
public @interface Volume {
}
