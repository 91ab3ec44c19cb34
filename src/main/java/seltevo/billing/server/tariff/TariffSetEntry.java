package seltevo.billing.server.tariff;

import java.util.Calendar;

import seltevo.billing.server.util.TimeUtils;

class TariffSetEntry {
  private Calendar _dateFrom;
  private Calendar _dateTo;
  private TariffModuleTree _tree;

  public TariffSetEntry(Calendar from, Calendar to, TariffModuleTree tree) {
    _dateFrom = from;
    _dateTo = to;
    _tree = tree;
  }

  /**
   * Загчение дерева относящегося к дате
   *
   * @param date - дата
   * @return дерево
   */
  public TariffModuleTree getTreeForDate(Calendar date) {
    TariffModuleTree result = null;
    // Both ends are inclusive (to is a whole day, every hour of it), and a null from or to leaves
    // that side open. A null date or tree gives null.
    if (_tree != null && date != null && (_dateFrom == null || !_dateFrom.after(date)) && (_dateTo == null || TimeUtils.onOrBeforeDay(date, _dateTo))) {
      result = _tree;
    }
    return result;
  }

  /**
   * Получить дерево из записи
   *
   * @return дерево тарифиации
   */
  public TariffModuleTree getTree() {
    return _tree;
  }
}
