package seltevo.billing.server.installer;

import seltevo.billing.server.util.SetupData;

import java.io.File;

/**
 * Интерфейс вызовов, используемых при частичной установке модулей.
 * <p>
 */
public interface InstallationCall {
  /**
   * Установочный метод.
   * @param data данные для соединения с сервером
   * @param zipfile файл установки
   * @param arg путь к рабочему файлу внутри файла установки
   * @return true, в случае успешного окончания вызова
   */
  public boolean call(SetupData data,File zipfile,String arg);
}
