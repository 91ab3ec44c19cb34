package seltevo.billing.server.tariff;

import java.util.HashMap;

/**
 * Интерфейс узла дерева тарифов.
 */
public interface TariffTreeNode extends Comparable
{
    /**
     * Инициализирует узел
     */
    public void init(String data, int deep, int nodeID);

    /**
     * Возвращает текущую глубину узла
     */
    public int getDeep();

    /**
     * Инициализирует данные для показа дочерним элементам
     */
    public void loadChilds(HashMap childData);

    /**
     * Выполняет обработку запроса.
     */
    public void processRequest(TariffRequest request);
}
