package ru.zenrenix.taxophone;

import static org.junit.Assert.assertSame;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TaxophoneApplicationTest {

    @Test
    public void applicationIsTheManifestOne() {
        assertSame(RuntimeEnvironment.getApplication(), TaxophoneApplication.getInstance());
    }
}
