package seltevo.billing.server.tariff;

import java.util.Calendar;
import java.util.Vector;

/**
 * Описывает набор деревьев для работы с модулем.
 * Если к договору привязано дерево, используется оно; иначе используются
 * деревья тарифных планов, добавленных через addTariffPlan, каждое на свой период.
 *
 * Инициализация деревьев может работать как с кэшем (useCache=true)
 * так и без него (useCache=false)
 */
public class TariffTreeSet
{
    private String _module;
    private int    _mid        = -1; // id module_config

    private TariffTreeBuilder _ttb;  // код построителя дерева
    private Vector _tariffEntriesList = new Vector(); // содержит все тарифные планы добавленные через addTariffPlan
    private TariffModuleTree _contractTree; // используется, только если привязан к контракту тариф
    private boolean _useCache = false;

    /**
     * Конструктор. Для конкретного модуля собирает все тарифы/тарифные планы
     * для указанного договора. На каждый период вызывается свой метод addTariffPlan
     *
     * @param module название модуля для которого собрается дерево тарифов
     * @param mid id module_config
     * @param ttb ссылка на builder созданный под соединение к БД
     * @param cid код договора для которого создается дерево тарифа
     * @param useCache указатель использовать ли кэш для получения дерева
     */
    public TariffTreeSet(String module, int mid, TariffTreeBuilder ttb, int cid, boolean useCache)
    {
        _useCache = useCache;
        _ttb = ttb;
        _mid = mid;
        _module = module;
        // The contract tree is looked up once, here. When present, addTariffPlan ignores plans and
        // getTree(Calendar) always returns it.
        int treeID = ttb.getTree(TariffTreeBuilder.TREE_FOR_CID, cid);
        if(treeID > 0){
            _contractTree = getModuleTree(treeID, mid, module);
        }
    }

    /**
     * Возвращает дерево тарифов для данного модуля, которое отвечает
     * заданным параметрам
     *
     * @param treeID код дерева которое необходимо вернуть
     * @param mid код модуля для которого получают данные дерева
     * @param module название модуля
     * @return дерево, которое отвечает заданным параметрам либо null
     */
    private TariffModuleTree getModuleTree(int treeID, int mid, String module)
    {
        TariffModuleTree result=null;

        // Negative ids are rejected before the cache is consulted.
        if (treeID < 0 || mid < 0) {
            // ошибка - возвращаем null
            System.err.println("TariffTreeSet:getModuleTree treeID or mid incorrect!");
            return result;
        }

        // ищем подходящее дерево в кеше
        if(_useCache)
        {
            // The cache gives null when the tree is missing or no longer actual. In both cases a
            // fresh tree is loaded below and stored back.
            result = TariffTreesCache.getCache().getTreeFromCache(_ttb, treeID, mid);
        }

        if(result == null)
        {
            // если не нашли кеше, создаем новое и загружаем
            result = new TariffModuleTree(module,treeID,mid);
            result.load(_ttb);
            if(_useCache){
                TariffTreesCache.getCache().putTreeToCache(result);
            }
        }

        return result;
    }

    /**
     * Добавляет дерево тарифов для модуля, которое действует в указанное время
     */
    public void addTariffPlan(int tpid, Calendar dateFrom, Calendar dateTo)
    {
        // Plans added while a contract tree is set are dropped.
        if(_contractTree == null){

            TariffModuleTree tree = null;
            int treeID = _ttb.getTree(TariffTreeBuilder.TREE_FOR_TP, tpid);

            // Entries are added only for plans whose tree could be loaded.
            if (treeID >= 0) {
                tree = getModuleTree(treeID, _mid, _module);
            }
            if(tree != null){
                _tariffEntriesList.add(new TariffSetEntry(dateFrom, dateTo, tree));
            }
        }
    }

    /**
     * Возвращает дерево тарифы модуля для указанной даты
     * @param date дата для которой необходимо получить дерево.
     * @return null если ни для одного дня модуль не найден.
     */
    public TariffModuleTree getTree(Calendar date)
    {
        TariffModuleTree result = null;

        if(_contractTree == null){

            int i=0;
            int size = _tariffEntriesList.size();
            // Entries are checked in the order they were added, and the first one that returns a
            // tree for the date wins. That order settles overlapping periods.
            for(;i<size;i++)
            {
                TariffSetEntry tse = (TariffSetEntry)_tariffEntriesList.get(i);
                result = tse.getTreeForDate(date);
                if(result != null){
                    return result;
                }
            }
        }else{
            result = _contractTree;
        }

        return result;
    }

    /**
     * Возвращает все деревья тарифов данного набора.
     *
     * @return Vector содержащий все тарифы включенные в этот набор
     */
    public Vector getTrees()
    {
        // Only plan trees are returned; the contract tree is never included.
        Vector result = new Vector();
        int size = _tariffEntriesList.size();
        for (int i=0;i<size;i++)
        {
            TariffSetEntry tse = (TariffSetEntry) _tariffEntriesList.get(i);
            result.add(tse.getTree());
        }
        return result;
    }

}
