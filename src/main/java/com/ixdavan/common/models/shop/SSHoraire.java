/*
 * Holds a shop's day schedule as a morning slot and an afternoon slot, each with an opening time,
 * a closing time and a closed flag, and turns it into display text. Times are integers of the form
 * hour times 100 plus minutes, such as 1430 for 14:30, and getText splits them back with division
 * and subtraction. A new instance starts with both slots closed at 0, so getText returns the
 * localized closed string until a slot's closed flag is set to false.
 */
package com.ixdavan.common.models.shop;

import android.content.Context;

import com.ixdavan.common.R;
import com.ixdavan.common.utils.SSFormatters;

import java.util.Locale;

public class SSHoraire {

	/**
	 * Read in getText as hour*100+minute; a null value there would throw NullPointerException when
	 * it is unboxed for the arithmetic.
	 */
	private Integer timeOpeningAm;
	private Integer timeClosingAm;
	private boolean isClosedAm;

	private Integer timeOpeningPm;
	private Integer timeClosingPm;
	private boolean isClosedPm;

	public SSHoraire() {
		this.timeOpeningAm = 0;
		this.timeClosingAm = 0;
		this.isClosedAm = true;

		this.timeOpeningPm = 0;
		this.timeClosingPm = 0;
		this.isClosedPm = true;
	}

	public Integer getTimeOpeningAm() {
		return this.timeOpeningAm;
	}
	public void setTimeOpeningAm(Integer timeOpeningAm) {
		this.timeOpeningAm = timeOpeningAm;
	}

	public Integer getTimeClosingAm() {
		return this.timeClosingAm;
	}
	public void setTimeClosingAm(Integer timeClosingAm) {
		this.timeClosingAm = timeClosingAm;
	}

	public boolean isClosedAm() {
		return this.isClosedAm;
	}
	public void setClosedAm(boolean isClosedAm) {
		this.isClosedAm = isClosedAm;
	}

	public Integer getTimeOpeningPm() {
		return this.timeOpeningPm;
	}
	public void setTimeOpeningPm(Integer timeOpeningPm) {
		this.timeOpeningPm = timeOpeningPm;
	}

	public Integer getTimeClosingPm() {
		return this.timeClosingPm;
	}
	public void setTimeClosingPm(Integer timeClosingPm) {
		this.timeClosingPm = timeClosingPm;
	}

	public boolean isClosedPm() {
		return this.isClosedPm;
	}
	public void setClosedPm(boolean isClosedPm) {
		this.isClosedPm = isClosedPm;
	}



	/**
	 * Returns the closed string only when both slots are closed; otherwise it writes one line per
	 * open slot, morning first, with a newline between them when both are open. In 12-hour mode,
	 * hours above 12 drop by 12 and the suffix is PM from 12 upward, so 1430 to 1900 becomes "2:30
	 * PM - 7:00 PM"; in 24-hour mode it is "14:30 - 19:00".
	 */
	public String getText(Context context) {
        String text = "";
        if (this.isClosedAm && this.isClosedPm) {
            text = context.getString(R.string.ferme);
        } else {
            if (!this.isClosedAm) {
                int startHourAm = this.timeOpeningAm / 100;
                int endHourAm = this.timeClosingAm / 100;
                String hourAm = SSFormatters.is12HoursFormat(context) ? (startHourAm > 12 ? (startHourAm - 12) + ":" : startHourAm + ":") : startHourAm + ":";
                // Minutes are what is left after removing the whole hours, e.g. 930 - 9*100 = 30,
                // and the format below pads them to two digits.
                int startMinAm = this.timeOpeningAm - startHourAm * 100;
                hourAm += String.format(Locale.getDefault(), "%02d", startMinAm);
                if (SSFormatters.is12HoursFormat(context))
                    hourAm += startHourAm >= 12 ? " PM" : " AM";
                hourAm += " - ";
                int endMinAm = this.timeClosingAm - endHourAm * 100;
                hourAm += SSFormatters.is12HoursFormat(context) ? (endHourAm > 12 ? (endHourAm - 12) + ":" : endHourAm + ":") : endHourAm + ":";
                hourAm += String.format(Locale.getDefault(), "%02d", endMinAm);
                if (SSFormatters.is12HoursFormat(context))
                    hourAm += endHourAm >= 12 ? " PM" : " AM";
                text = hourAm;
            }
            if (!this.isClosedPm) {
                int startHourPm = this.timeOpeningPm / 100;
                int endHourPm = this.timeClosingPm / 100;
                String hourPm = SSFormatters.is12HoursFormat(context) ? (startHourPm > 12 ? (startHourPm - 12) + ":" : startHourPm + ":") : startHourPm + ":";
                int startMinPm = this.timeOpeningPm - startHourPm * 100;
                hourPm += String.format(Locale.getDefault(), "%02d", startMinPm);
                if (SSFormatters.is12HoursFormat(context))
                    hourPm += startHourPm >= 12 ? " PM" : " AM";
                hourPm += " - ";
                int endMinPm = this.timeClosingPm - endHourPm * 100;
                hourPm += SSFormatters.is12HoursFormat(context) ? (endHourPm > 12 ? (endHourPm - 12) + ":" : endHourPm + ":") : endHourPm + ":";
                hourPm += String.format(Locale.getDefault(), "%02d", endMinPm);
                if (SSFormatters.is12HoursFormat(context))
                    hourPm += endHourPm < 12 ? " AM" : " PM";

                // The newline is added only if the morning slot already produced text, so an
                // afternoon-only schedule has no leading line break.
                if (text.length() > 0)
                    text += "\n" + hourPm;
                else
                    text += hourPm;
            }
        }
        return text;
    }
}
