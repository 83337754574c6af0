/*
 * Checks that AberturaActivity is the only launcher entry, that it starts its two image animations
 * on create, and that it opens LoginActivity and finishes itself about five seconds later.
 * Robolectric's main looper is advanced by hand to just before and just after that mark.
 */
package seldalia.xprocessmobileservico.activity;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.List;

import seldalia.xprocessmobileservico.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AberturaActivityTest {

    @Test
    public void launcherOpensLoginAfterFiveSeconds() throws Exception {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        List<ResolveInfo> found = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(launcher, 0);
        // Exactly one launcher activity must resolve, and it must be AberturaActivity.
        assertEquals(1, found.size());
        String nome = found.get(0).activityInfo.name;
        assertEquals(AberturaActivity.class.getName(), nome);

        // The two clock readings bracket create(), so the delay is tested from both ends of it.
        long antes = SystemClock.uptimeMillis();
        ActivityController<AberturaActivity> controller = Robolectric.buildActivity(AberturaActivity.class,
                launcher.setClassName(RuntimeEnvironment.getApplication(), nome)).create();
        long criada = SystemClock.uptimeMillis();
        AberturaActivity abertura = controller.get();
        // Both animations must already be attached once create() returns.
        assertNotNull(((ImageView) abertura.findViewById(R.id.imagem_abertura)).getAnimation());
        assertNotNull(((ImageView) abertura.findViewById(R.id.imagem_6p)).getAnimation());
        controller.start().resume();

        // This idles until 10 ms before five seconds after the earliest moment the timer could
        // have started. For example, with antes at 1000, the clock reaches 5990, so nothing may
        // have been launched yet.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(antes + 4990 - SystemClock.uptimeMillis()));
        assertNull(shadowOf(abertura).getNextStartedActivity());
        assertFalse(abertura.isFinishing());

        // This idles until 10 ms past five seconds after create() ended, so the delayed task must
        // have run by now.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(criada + 5010 - SystemClock.uptimeMillis()));
        Intent proxima = shadowOf(abertura).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), proxima.getComponent().getClassName());
        assertTrue(abertura.isFinishing());
    }
}
