/*
 * Caps how much of an incoming amount each contract may take, using a limit read from the node
 * data. The init action takes up to the contract's remaining cap from the request's amount and
 * keeps a running total per contract. The calculate action lets the child nodes run only while
 * that total is below the cap. The reset action clears the total and passes the request on.
 */
package seltevo.billing.server.tariff;

import seltevo.billing.common.CommonUtils;

import java.util.HashMap;

public class ServiceUpLimitTariffTreeNode extends DefaultTariffTreeNode {
  private long topAmount = 0;
  private HashMap contractAmounts = new HashMap(100, 20);

  public void init(String dataStr, int deep, int nodeID) {
    super.init(dataStr, deep, nodeID);
    HashMap data = getDataInHash();
    int type = CommonUtils.parseIntString((String) data.get("type"), -1);
    int col = CommonUtils.parseIntString((String) data.get("col"), -1);
    // When type or col is missing or unparsable, topAmount stays 0, which this class treats as no
    // limit.
    if ((type >= 0) && (col >= 0)) {
      topAmount = getServiceAmount(type, col);
    }
  }

  public void processRequest(TariffRequest request) {
    String action = (String) request.getRequestParam("action");
    Integer cid = (Integer) request.getRequestParam("cid");
    if ((action == null) || (cid == null)) {
      request.addError("Params error! ServiceUpLimitTariffTreeNode::processRequest()");
    } else {
      if (action.equals("init")) {
        Long amount = (Long) request.getRequestParam("amount");
        if ((amount != null) && (amount > 0)) {
          Long contractAmount = (Long) contractAmounts.get(cid);
          if (contractAmount == null) {
            contractAmount = new Long(0);
          }
          long amountRest = topAmount - contractAmount;
          long takedAmount;
          // Example with a cap of 100 and 70 already taken: an amount of 50 gives 30 taken and 20
          // left, while an amount of 20 is taken whole and leaves 0. With a cap of 0 the whole
          // amount is always taken.
          if ((amountRest <= amount) && (topAmount != 0)) {
            takedAmount = amountRest;
          } else {
            takedAmount = amount;
          }
          contractAmount = new Long(contractAmount + takedAmount);
          amount = new Long(amount - takedAmount);
          contractAmounts.put(cid, contractAmount);
          request.setRequestParam("amount", amount);
        }
      } else if (action.equals("calculate")) {
        if (enableNodeForContract(cid) && !request.wasAccepted()) {
          processForChilds(request);
        }
      } else if (action.equals("reset")) {
        contractAmounts.remove(cid);
        processForChilds(request);
      }
    }
  }


  /**
   * Можно ли использовать данный узел для договора
   *
   * @param cid - id договора
   * @return результат
   */
  private boolean enableNodeForContract(Integer cid) {
    boolean result = true;
    if (topAmount != 0) {
      Long contractAmount = (Long) contractAmounts.get(cid);
      if ((contractAmount != null) && (contractAmount >= topAmount)) {
        result = false;
      }
    }
    return result;
  }
}
