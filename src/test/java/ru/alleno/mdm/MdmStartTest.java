/*
 * Boots the app with the setup inherited from AppRun, checks that MdmApplication is the
 * application, that MdmActivity shows its exchange-state text and close button, and that clicking
 * close finishes the activity.
 */
package ru.alleno.mdm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.Button;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MdmStartTest extends AppRun {
    @Test
    public void appBootsAndTheScreenShowsTExchangeStateAndClose() {
        assertTrue(RuntimeEnvironment.getApplication() instanceof MdmApplication);
        // setup() takes the activity through create, start and resume and makes it visible, so its
        // views exist before findViewById reads them.
        MdmActivity activity = Robolectric.buildActivity(MdmActivity.class).setup().get();
        assertEquals("Т-Обмен отключен", ((TextView) activity.findViewById(R.id.textQueue)).getText().toString());
        Button close = activity.findViewById(R.id.close_mdm_button);
        assertEquals("Закрыть", close.getText().toString());
        close.performClick();
        assertTrue(activity.isFinishing());
    }
}
