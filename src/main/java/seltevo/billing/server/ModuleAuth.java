package seltevo.billing.server;

import javax.servlet.http.HttpServletRequest;

/**
 * Интерфейй обращения в систему аутентификации
 */
public interface ModuleAuth
{
  /**
   * Метод позволяет получить ID модуля для проверки наличия у пользователя прав доступа
   * 
   * @param request
   * @param action - действие, учатвующее в процессе отбора ID модуля, в зависимоти от доступности
   *                 конкретной операции модулю или нет присваивается ID самого модуля или задается "определенное",
   *                 например, для login присваивается ID = 0
   */
  public int auth( HttpServletRequest request, String action );
}
