/*
 * Module entry for the tariff tree; getPackages returns null rather than any package names.
 */
package seltevo.billing.server.tariff;

import seltevo.billing.server.ModuleBase;

/**
 *
 * Модуль обработки дерева тарифа
 */
public class Module extends ModuleBase {

    public String[] getPackages() {
        
        return null;
    }
}
