/*
 * Checks SSHoraire.getText on one object through three states. A fresh object gives the ferme
 * string. With morning 1100 to 1430 and evening 1800 to 2230 open, the hhmm values are formatted
 * per the TIME_12_24 system setting, 14:30 under 24 and 2:30 PM under 12. Closing the morning then
 * drops its line.
 */
package com.ixdavan.common.models;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.provider.Settings;

import com.ixdavan.common.R;
import com.ixdavan.common.models.shop.SSHoraire;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * A shop's hours of a day: open halves one per line, in the device's 24 or 12 hour format; closed all day.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SSHoraireTest {

    @Test
    public void openingHoursOfADay() {
        Application context = RuntimeEnvironment.getApplication();
        SSHoraire horaire = new SSHoraire();
        assertEquals(context.getString(R.string.ferme), horaire.getText(context));

        horaire.setTimeOpeningAm(1100);
        horaire.setTimeClosingAm(1430);
        horaire.setClosedAm(false);
        horaire.setTimeOpeningPm(1800);
        horaire.setTimeClosingPm(2230);
        horaire.setClosedPm(false);
        // The setting is written before each getText, which reads it at call time.
        Settings.System.putString(context.getContentResolver(), Settings.System.TIME_12_24, "24");
        assertEquals("11:00 - 14:30\n18:00 - 22:30", horaire.getText(context));

        Settings.System.putString(context.getContentResolver(), Settings.System.TIME_12_24, "12");
        assertEquals("11:00 AM - 2:30 PM\n6:00 PM - 10:30 PM", horaire.getText(context));

        horaire.setClosedAm(true);
        assertEquals("6:00 PM - 10:30 PM", horaire.getText(context));
    }
}
