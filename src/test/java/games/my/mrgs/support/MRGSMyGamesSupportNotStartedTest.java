/*
 * Checks that both show overloads of MRGSMyGamesSupport, called before MRGService.service, answer
 * their callback with an error whose code is -1.
 */
package games.my.mrgs.support;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import games.my.mrgs.MRGSError;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/**
 * Before MRGService.service starts the module, every show() form answers the caller's callback
 * with the "not initialized" error.
 */
@RunWith(RobolectricTestRunner.class)
public class MRGSMyGamesSupportNotStartedTest {

    @Test
    public void showBeforeStartReportsErrorToEveryCallback() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        MRGSMyGamesSupport support = MRGSMyGamesSupport.getInstance();
        List<MRGSError> errors = new ArrayList<>();

        support.show(activity, errors::add);
        support.show(activity, MRGSMyGamesSupportWidgetConfig.newInstance(), errors::add);
        // Idling the main looper lets any callbacks posted there run before they are counted.
        shadowOf(Looper.getMainLooper()).idle();

        // Each call must give exactly one error, and they arrive in call order.
        assertEquals(2, errors.size());
        assertEquals(-1, errors.get(0).getErrorCode());
        assertEquals(-1, errors.get(1).getErrorCode());
    }
}
