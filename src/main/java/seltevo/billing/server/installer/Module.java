package seltevo.billing.server.installer;

import seltevo.billing.server.ModuleBase;

/**
 * Модуль установщика; возвращает пакет своих классов.
 *
 */
public class Module extends ModuleBase{


  /**
   * A single prefix covering this installer package, dot included.
   */
  public String[] getPackages(){
    String[] array={"seltevo.billing.server.installer."};
    return array;
  }

}
