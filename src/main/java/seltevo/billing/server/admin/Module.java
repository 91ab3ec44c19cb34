package seltevo.billing.server.admin;

import seltevo.billing.server.ModuleBase;

/**
 * <p>Адаптер для подключения модуля администратора биллинг серверу.</p>
 */
public class Module extends ModuleBase
{
    /**
     * A single package prefix, ending with a dot, for this module's classes.
     */
    public String[] getPackages()
    {
        String[] array = {"seltevo.billing.server.admin."};
        return array;
    }
}
