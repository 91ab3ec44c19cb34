package seltevo.billing.server.tariff;

import seltevo.billing.server.util.TimeUtils;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Carries parameters into a tariff tree pass and results out of it. Nodes may rewrite request
 * parameters, for example "amount", for the nodes that follow.
 */
public class TariffRequest {
  private int _relevance = -1;
  private boolean _accepted = false;
  private HashMap _requestParams = new HashMap();
  private HashMap _responseParams = new HashMap();
  private StringBuffer _history = new StringBuffer();
  private StringBuffer _errors = new StringBuffer();

  /**
   * Установить запрос принятым
   */
  public void setAccepted() {
    _accepted = true;
  }

  /**
   * Сбрость признак приема запроса
   */
  public void setNoAccepted() {
    _accepted = false;
  }

  /**
   * Получить признак, что запрос принят
   *
   * @return true, если принят
   */
  public boolean wasAccepted() {
    // ServiceUpLimitTariffTreeNode stops passing "calculate" to its children once this is true.
    return _accepted;
  }

  /**
   * Получить относительную оценку результата выполнения запроса
   *
   * @return относительная оценка в виде числа
   */
  public int getRelevance() {
    return _relevance;
  }

  /**
   * Установить относительную оценку результата выполнения запроса (университальное значение)
   *
   * @param relevance - оценка результата выполнения запроса
   */
  public void setRelevance(int relevance) {
    // Relevance only ever rises from its starting -1, so a lower value set later is ignored and
    // the highest reported value is kept.
    if (relevance > _relevance) {
      _relevance = relevance;
    }
  }

  /**
   * Установить параметр запроса
   *
   * @param name  - имя
   * @param value - значение
   */
  public void setRequestParam(String name, Object value) {
    _requestParams.put(name, value);
  }

  /**
   * Получить параметр из запроса
   *
   * @param name - имя
   * @return значение
   */
  public Object getRequestParam(String name) {
    return _requestParams.get(name);
  }

  /**
   * Установить параметр в результат
   *
   * @param name  - имя
   * @param value - значение
   */
  public void setResponseParam(String name, Object value) {
    _responseParams.put(name, value);
  }

  /**
   * Удалить параметр из результата
   *
   * @param name - имя
   */
  public void dropResponceParam(String name) {
    _responseParams.remove(name);
  }

  /**
   * Получить параметр из результата
   *
   * @param name - имя
   * @return значение
   */
  public Object getResponseParam(String name) {
    return _responseParams.get(name);
  }

  /**
   * Добавить ошибку в список ошибок
   *
   * @param message - сообщение
   */
  public void addError(String message) {
    // Messages are joined with " ;", so adding "a" and then "b" gives "a ;b".
    if (_errors.length() != 0) {
      _errors.append(" ;");
    }
    _errors.append(message);
  }

  /**
   * Получить строку с ошибками
   *
   * @return строка с ошибками
   */
  public String getErors() {
    return _errors.toString();
  }

  /**
   *  /принято
                relevance => 2
     параметры в запросе
     параметры в результате
     история выполнения:
     клиент;переход;тариф
  */

  public String toString() {
    StringBuffer sb = new StringBuffer();
    sb.append("accepted => ");
    sb.append(String.valueOf(_accepted));
    sb.append("\n");
    sb.append("relevance => ");
    sb.append(String.valueOf(_relevance));
    sb.append("\n");
    sb.append("REQUEST:\n");
    addHash(sb, _requestParams);
    sb.append("RESPONSE:\n");
    addHash(sb, _responseParams);
    sb.append("HISTORY:\n");
    sb.append(_history);
    return sb.toString();
  }

  /**
   * Добавление сообщения в историю хода.
   * Сообщения должны быть приведены к человеческому виду.
   *
   * @param msg - сообщение
   */
  public void addHistoryMsg(String msg) {
    // Messages are appended with no separator, so any delimiter must be part of msg.
    _history.append(msg);
  }

  /**
   * Очисить историю хода
   */
  public void clearHistory() {
    _history.delete(0, _history.length());
  }

  private void addHash(StringBuffer sb, HashMap hash) {
    Iterator iter = hash.entrySet().iterator();
    while (iter.hasNext()) {
      Map.Entry me = (Map.Entry) iter.next();
      // Keys must be Strings and values non-null. Calendar values are printed as dd.MM.yyyy
      // HH:mm:ss.
      sb.append((String) me.getKey());
      sb.append(" => ");
      Object value = me.getValue();
      if (value instanceof Calendar) {
        sb.append(TimeUtils.format(((Calendar) value).getTime(), "dd.MM.yyyy HH:mm:ss"));
      } else {
        sb.append(value.toString());
      }
      sb.append("\n");
    }
  }
}
