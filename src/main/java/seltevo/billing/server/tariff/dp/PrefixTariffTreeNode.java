/*
 * Declares a class with no fields and no methods.
 */
package seltevo.billing.server.tariff.dp;

public class PrefixTariffTreeNode{
}
