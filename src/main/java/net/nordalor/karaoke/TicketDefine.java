/*
 * Turns a ticket length in days into a display name from string resources. The values 365, 7, 14,
 * 21, 28 and 30 each map to their own resource; every other value, including zero or negative
 * counts, is formatted into ticket_name_days with sDay as its argument.
 */
package net.nordalor.karaoke;

import android.content.Context;

/*********************************************************************************
 *
 * TicketDefine
 *
 *********************************************************************************/



public class TicketDefine
{
    public static String GetTicketName(Context context, int sDay)
    {
        String ticketName;
        if (sDay == 365) {
            ticketName = context.getString(R.string.ticket_name_1_year);
        } else if (sDay == 7) {
            ticketName = context.getString(R.string.ticket_name_1_week);
        } else if (sDay == 14) {
            ticketName = context.getString(R.string.ticket_name_2_weeks);
        } else if (sDay == 21) {
            ticketName = context.getString(R.string.ticket_name_3_weeks);
        } else if (sDay == 28) {
            ticketName = context.getString(R.string.ticket_name_4_weeks);
        } else if (sDay == 30) {
            ticketName = context.getString(R.string.ticket_name_1_month);
        } else if (sDay > 30 && sDay % 30 == 0) {
            ticketName = String.format(context.getString(R.string.ticket_name_days), sDay);
        } else {
            ticketName = String.format(context.getString(R.string.ticket_name_days), sDay);
        }

        return ticketName;
    }

}
