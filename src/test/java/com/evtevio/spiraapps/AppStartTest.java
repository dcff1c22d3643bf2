package com.evtevio.spiraapps;

import static org.junit.Assert.*;

import com.evtevio.spiraapps.Activity.DictionaryActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void firstStartCopiesDatabaseAndShowsWordScreen() {
        DictionaryActivity activity = AppHost.start();
        assertTrue(activity.getDatabasePath("pbd230.db").exists());
        assertEquals(0, activity.getCurrentTab());
        assertFalse(activity.getAllPS_VALUES().isEmpty());
        assertEquals("NOUN", activity.getForwordMappingValue(1));
    }
}
