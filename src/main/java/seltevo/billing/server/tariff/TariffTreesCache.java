package seltevo.billing.server.tariff;

import java.util.Vector;

/**
 * Кэш для хранения тарифный деревьев.
 */
public class TariffTreesCache
{
	private final static boolean debug = false;
	
    /**
     * One shared instance, created on the first getCache call.
     */
    private static TariffTreesCache _cache;
    public static synchronized TariffTreesCache getCache(){
        if(_cache==null){
            _cache=new TariffTreesCache();
        }
        return _cache;
    }

    private Vector _cacheEntries = new Vector();

    private TariffTreesCache()
    {
    }

    /**
     * Производи поиск нужного дерева в кэше.
     * Также чистит старые деревья.
     * @param ttb builder для проверки актуальности дерева
     * @param treeID идентификатор дерева для которого выполняется поиск
     * @param mid id того module_config для которого нужно получить дерево. 
     *            treeId и mid |- в паре однозначно идентифицируют дерево в БД
     */
    public synchronized TariffModuleTree getTreeFromCache(TariffTreeBuilder ttb, int treeID, int mid)
    {
        TariffModuleTree result=null;

        // пытаемся найти дерево
        int i=0;
        // Only the first entry for the (treeID, mid) pair is examined. A stale match is removed
        // and null is returned, so the caller reloads.
        for(;i<_cacheEntries.size();i++)
        {
            CacheEntry entry = (CacheEntry)_cacheEntries.get(i);
            if(entry.isCoincide(treeID, mid)){
                TariffModuleTree mt = entry.getTariffModuleTree();

                // проверяем заодно и валидоность
                if(mt.isActual(ttb)){
                    result = mt;
                }else{
                    _cacheEntries.remove(entry);
                }

                break;
            }
        }

        // заодно и чистим кэш от устаревших данных
        for(int j=0;j<_cacheEntries.size();j++)
        {
            CacheEntry entry = (CacheEntry)_cacheEntries.get(j);
            if(entry.isOld()){
                _cacheEntries.remove(entry);
                j--;
            }
        }

        return result;
    }

    /**
     * Заносит дерево в кэш
     * @param tree дерево, которое заноситься в кэш (другой инфы не требует)
     */
    public void putTreeToCache(TariffModuleTree tree)
    {
        // No check for an existing entry for the same tree and module; TariffTreeSet puts a tree
        // only after a cache miss.
        _cacheEntries.add(new CacheEntry(tree));
    }

    /**
     * Возвращает информации о состоянии кэша
     */
    public String getCacheStatus()
    {    	
    	return (String.valueOf(_cacheEntries.size()));        
    }

}
