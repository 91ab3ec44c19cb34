package seltevo.billing.server.util;

import java.util.Calendar;
import java.util.GregorianCalendar;

public class DateTimeConverter
{
  private Calendar _calend;
  /**
   * The day of month is set to 1, so a month shorter than today's day does not roll over into the
   * next one.
   */
  public DateTimeConverter(int yy, int mm, int hh)
  {
    _calend = new GregorianCalendar();
    _calend.set(Calendar.DAY_OF_MONTH, 1);
    _calend.set(Calendar.YEAR, yy);
    // mm is 1-based, while Calendar months are 0-based; getMM adds the 1 back.
    _calend.set(Calendar.MONTH, mm-1);
    _calend.set(Calendar.HOUR_OF_DAY, hh);
    TimeUtils.clear_MIN_MIL_SEC(_calend);
  }
  public DateTimeConverter(Calendar value)
  {
    // The calendar is kept without copying, so changes on either side are shared.
    _calend = value;
  }
  public int getYY()
  {
    return _calend.get(Calendar.YEAR);
  }
  public int getMM()
  {
    return _calend.get(Calendar.MONTH)+1;
  }
  public int getHH()
  {
    return _calend.get(Calendar.HOUR_OF_DAY);
  }
  public Calendar getCalendar()
  {
    return _calend;
  }   
}
