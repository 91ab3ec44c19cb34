/*
 * Price leaf for phone prefixes. Its data holds prefix (a comma list) and cost. The request's
 * relevance keeps the longest matching prefix seen so far, so a longer match in a later node
 * overrides an earlier price.
 */
package seltevo.billing.server.tariff;

import java.util.HashMap;
import java.util.StringTokenizer;

public class PrefixCostTariffTreeNode extends DefaultTariffTreeNode {

    public void processRequest(TariffRequest request) {

        HashMap map = getDataInHash();
        
        // список телефонных префиксов, разделенных запятой
        String prefix = (String) map.get("prefix");
        String cost = (String) map.get("cost");
        String phone = (String) request.getRequestParam("phone");

        if (phone != null && prefix != null) {

            // удаляем пробелы по краям
            phone = phone.trim();

            StringTokenizer st = new StringTokenizer(prefix, ",");

            String pref = null;

            while (st.hasMoreTokens()) {

                pref = st.nextToken().trim();

                if (phone.startsWith(pref)) {
                    // Relevance is the prefix length. For example, phone 74951234567 with the
                    // prefixes "7,749" first matches "7" (relevance 1), then "749" (relevance 3).
                    // A match of equal length does not replace the price, because the test is
                    // strictly greater.
                    int relevance = pref.length();

                    if (relevance > request.getRelevance()) {
                        request.setAccepted();
                        request.setRelevance(relevance);
                        request.setResponseParam("min_cost", new Float( cost ) );
                    }
                }
                else if (pref.equals("*")) {
                    
                    if (!request.wasAccepted()) {
                        request.setAccepted();
                        request.setRelevance(0);
                        request.setResponseParam("min_cost", new Float( cost ) );    
                    }
                }
            }
        }
    }

}
