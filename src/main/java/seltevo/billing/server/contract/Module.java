/*
 * Declares the contract module, whose only property given here is its server package prefix,
 * seltevo.billing.server.contract.
 */
package seltevo.billing.server.contract;

import seltevo.billing.server.ModuleBase;

/**
*  Класс для описания свойств модуля
*/
public class Module extends ModuleBase
{
	public String[] getPackages()
	{
		String[] packs={"seltevo.billing.server.contract."};
		return packs;
	}
}
