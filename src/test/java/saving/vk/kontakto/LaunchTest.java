/*
 * Checks that setting up the main activity from scratch makes the login activity the next one it
 * starts.
 */
package saving.vk.kontakto;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.robolectric.Robolectric;

public class LaunchTest extends AppTest {
    @Test
    public void firstLaunchOpensTheLoginScreen() {
        Robolectric.buildActivity(MyActivity.class).setup();
        assertEquals(VKLogin.class.getName(), nextStarted().getComponent().getClassName());
    }
}
