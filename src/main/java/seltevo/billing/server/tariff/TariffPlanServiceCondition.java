/*
 * Holds one condition as a variable code, an expression code and a long value, all fixed by the
 * constructor and only read back through the getters.
 */
package seltevo.billing.server.tariff;

public class TariffPlanServiceCondition {
  private int variable = -1;
  private int exp = -1;
  private long value = -1;

  public TariffPlanServiceCondition(int variable, int exp, long value) {
    this.variable = variable;
    this.exp = exp;
    this.value = value;
  }

  public int getVariable() {
    return variable;
  }

  public int getExp() {
    return exp;
  }

  public long getValue() {
    return value;
  }
}
