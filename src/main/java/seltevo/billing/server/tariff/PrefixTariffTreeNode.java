/*
 * Gate node for phone prefixes. It expands its data into a prefix list at init. When a prefix
 * raises the request's relevance above what it was on entry, it clears acceptance and runs its
 * children so that their cost nodes can accept.
 */
package seltevo.billing.server.tariff;

import seltevo.billing.common.CommonUtils;

import java.util.ArrayList;
import java.util.StringTokenizer;

/**
 * 
 * Выбор набора нод для формирования стоимости определнных телефон.
 */
public class PrefixTariffTreeNode extends DefaultTariffTreeNode {
    
    /**
     * Filled once by initPrefixes; holds single prefixes and every number of each expanded range.
     */
    private ArrayList prefixes = new ArrayList();

    public void processRequest(TariffRequest request) {

        String phone = (String) request.getRequestParam("phone");
        
        if (phone != null) {

            // удаляем пробелы по краям
            phone = phone.trim();

            String pref = null;

            // Saved so the node runs its children only if one of its own prefixes beat all earlier
            // matches.
            int relevanceBefore = request.getRelevance();
            
            int size = prefixes.size();
            
            for (int i = 0; i < size; i++) {

                pref = (String)prefixes.get( i );

                if (phone.startsWith(pref)) {
                    int relevance = pref.length();

                    if (relevance > request.getRelevance()) {
                        request.setAccepted();
                        request.setRelevance(relevance);
                    }
                }
                else if (pref.equals("*")) {
                    
                    if (!request.wasAccepted()) {
                        request.setAccepted();
                        request.setRelevance(0);
                    }
                }
            }

            if ( request.getRelevance() > relevanceBefore && _childs != null ) {
                // Acceptance is cleared because the children skip work once a request is accepted.
                // Without children, the request stays accepted with the raised relevance.
                request.setNoAccepted();
                processForChilds( request );
            }
        }
    }

    /**
     * Splits _data on commas. A token "a-b" adds every number from a to b, so "100-103" adds 100,
     * 101, 102 and 103. Any other token is added trimmed.
     */
    private void initPrefixes() {
        
        try {

            StringTokenizer st = new StringTokenizer(_data, ",");
            
            while( st.hasMoreTokens() ) {

                String token = st.nextToken();

                StringTokenizer dashSt = new StringTokenizer( token, "-" );

                String start = dashSt.nextToken();

                if (dashSt.hasMoreTokens()) { /*начали перебор диапазона номеров.*/

                    long start1 = CommonUtils.parseLongString(start, 0);
                    long end1 = CommonUtils.parseLongString(dashSt.nextToken(), 0);

                    for (; start1 <= end1; start1++) {
                        prefixes.add( String.valueOf( start1 ) );
                    }
                }
                else {
                    prefixes.add( start.trim() );
                }
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
        
        // _data is cleared once it is parsed, since processRequest reads only the prefix list.
        _data = null;
    }

    public void init(String data, int deep, int nodeID) {
        
        // super.init must run first because initPrefixes reads the _data it sets.
        super.init(data, deep, nodeID);
        
        initPrefixes();
    }

}
