/*
 * For both classes in the loop, checks that every public field of each nested class holds an id
 * whose resource type name equals the nested class's simple name and whose entry name equals the
 * field name. A mismatch fails with the field as the message.
 */
package com.brimevo.android.playtouch;

import static org.junit.Assert.assertEquals;

import android.content.res.Resources;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class ResourcesTest
{
	@Test
	public void everyFieldOfBothRClassesNamesAResourceOfItsType() throws Exception
	{
		Resources res = RuntimeEnvironment.getApplication().getResources();
		for (Class<?> r : new Class<?>[] { R.class, com.android.vending.licensing.R.class })
			for (Class<?> type : r.getDeclaredClasses())
				for (Field field : type.getFields())
				{
					int id = field.getInt(null);
					assertEquals(field.toString(), type.getSimpleName(), res.getResourceTypeName(id));
					assertEquals(field.toString(), field.getName(), res.getResourceEntryName(id));
				}
	}
}
