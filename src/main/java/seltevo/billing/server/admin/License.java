/*
 * Holds one module license entry: an expiry date, valid only for dates strictly before it, and its
 * contract count.
 */
package seltevo.billing.server.admin;

import java.util.Calendar;

class License
{
    private Calendar _toDate;

    private int _contrCol;

    public License(Calendar toDate, int contrCol)
    {
        _toDate = toDate;
        _contrCol = contrCol;
    }

    public boolean isValid(Calendar date)
    {
        return date.before(_toDate);
    }

    public int getCol()
    {
        return _contrCol;
    }
}
