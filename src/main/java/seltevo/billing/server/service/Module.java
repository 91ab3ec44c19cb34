/*
 * Module descriptor whose getPackages returns this service package prefix, ending in a dot.
 */
package seltevo.billing.server.service;

import seltevo.billing.server.ModuleBase;

public class Module extends ModuleBase {
	
	public String[] getPackages() {
		String[] array = {"seltevo.billing.server.service."};
		return array;
	}
}
