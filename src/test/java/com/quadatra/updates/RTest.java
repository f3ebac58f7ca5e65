/*
 * Checks every public field of R.string and R.drawable against the app's resources. Each field's
 * id must map back to a resource of the same entry name, each string must be non-empty, and each
 * drawable must load.
 */
package com.quadatra.updates;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import android.content.res.Resources;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RTest {
    @Test public void everyIdResolvesToTheResourceOfItsName() throws Exception {
        Resources resources = RuntimeEnvironment.getApplication().getResources();
        for (Field field : R.string.class.getFields()) {
            // The fields are static ints, so the instance argument is null.
            int id = field.getInt(null);
            assertEquals(field.getName(), resources.getResourceEntryName(id));
            assertFalse(resources.getString(id).isEmpty());
        }
        for (Field field : R.drawable.class.getFields()) {
            int id = field.getInt(null);
            assertEquals(field.getName(), resources.getResourceEntryName(id));
            assertNotNull(resources.getDrawable(id, null));
        }
    }
}
