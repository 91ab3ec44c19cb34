/*
 * Base node of the tariff tree. init stores the node's data string, depth and id. loadChilds then
 * links children out of a map of child lists keyed by parent node id. processRequest walks the
 * children in list order, depth first. Subclasses override processRequest to filter requests or
 * set prices, and use getDataInHash and getServiceAmount to read their data.
 */
package seltevo.billing.server.tariff;

import java.util.HashMap;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * Реализация узла дерева определения стоимости услуги без доп.
 * действий по вычислению стоимости услуги.
 */
public class DefaultTariffTreeNode implements TariffTreeNode {

    private int _deep = -1;
    private int _nodeId = -1;
    protected String _data;

    /**
     * Vector of TariffTreeNode children; it stays null for a leaf.
     */
    protected Vector _childs;

    public void init(String data, int deep, int nodeId) {

        _deep = deep;
        _data = data;
        _nodeId = nodeId;
    }

    public int getDeep() {

        return _deep;
    }

    public void loadChilds(HashMap nodes) {

        // remove takes each child list out of the shared map, so a list is attached only once.
        // After the whole tree is loaded, any lists still in the map belong to ids that were never
        // reached.
        _childs = (Vector)nodes.remove(new Integer(_nodeId));

        if (_childs != null) {
            int size = _childs.size();

            TariffTreeNode child = null;

            for (int i = 0; i < size; i++) {
                child = (TariffTreeNode)_childs.get(i);

                child.loadChilds(nodes);
            }
        }
    }

    public void processRequest(TariffRequest request) {

        String action = (String)request.getRequestParam("action");
        // "reset" always goes down to the children, even after acceptance, so every node in the
        // subtree sees it. Any other action stops at this node once the request is accepted.
        if ( action != null && action.equals( "reset" ) ) {
            processForChilds(request);
        }
        else if (!request.wasAccepted()) {
            processForChilds(request);
        }
    }

    protected void processForChilds(TariffRequest request) {

        if (_childs != null) {

            int size = _childs.size();

            TariffTreeNode child = null;

            // Every child is called, even after one accepts. Each child decides for itself whether
            // acceptance stops it.
            for (int i = 0; i < size; i++) {
                child = (TariffTreeNode)_childs.get(i);
                child.processRequest(request);
            }
        }
    }

    public int compareTo(Object o) {

        int result = 0;

        if (o instanceof TariffTreeNode) {
            // The result is negative when this node is shallower than the other. A non-node
            // argument compares as equal.
            result = _deep - ((TariffTreeNode)o).getDeep();
        }

        return result;
    }

    /**
     * Parses _data of the form key&value%key&value on every call. For example,
     * "cost&1.5%col&1%bad" gives {cost=1.5, col=1}: a pair without exactly two parts is skipped,
     * and a repeated key keeps its last value.
     */
    protected HashMap getDataInHash() {
        HashMap result = new HashMap();

        StringTokenizer pairsSt = new StringTokenizer(_data, "%");

        while (pairsSt.hasMoreTokens()) {
            String pair = pairsSt.nextToken();
            
            StringTokenizer key_value = new StringTokenizer(pair, "&");

            if (key_value.countTokens() == 2) {
                String key = key_value.nextToken();

                String value = key_value.nextToken();

                result.put(key, value);
            }
        }

        return result;
    }
    
    /**
     * Converts a count of type-specific units into base units. For example, type 2 with col 3
     * gives 3*1024*1024 = 3145728. An unknown type returns 0, which callers treat as invalid.
     */
    protected long getServiceAmount(int type, int col) {
        long divisor = 0;
        

        //типы зачений колонок биллинга
        //0 - единицы = 1 единица
        //1  - тысячи- 1 тысяча =1024 единица
        //2 - мегнуабли 1МБ = 1024 тысяч(1048576 единиц)
        //3 - гигобайты 1 гигобайт = 1024 мегабайт(1073741824 единиц)
        //4 - штуки = 1 штука
        //5 - минуты - 1 минута = 60 единиц
        //6 - часы - 1 час = 60 минут(3600 единиц)
        switch (type) {
            case 0:
                divisor = col;
                break;
            case 1:
                divisor = col*1024;
                break;
            case 2:
                // The long cast makes the megabyte and gigabyte products use long arithmetic.
                divisor = (long)col*1024*1024;
                break;
            case 3:
                divisor = (long)col*1024*1024*1024;
                break;
            case 4:
                divisor = col;
                break;
            case 5:
                divisor = col*60;
                break;
            case 6:
                divisor = col*3600;
                break;
        }
        
        return divisor;
    }

}
