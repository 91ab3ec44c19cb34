/*
 * Wraps one TariffModuleTree with its creation time and last-use time, so a cache can look it up
 * by tree id and mid and drop it once it is idle or too old.
 */
package seltevo.billing.server.tariff;

class CacheEntry {
    
    /**
     * Idle limit of 10 minutes, counted from the last getTariffModuleTree call.
     */
    private static final long MAX_NO_USE_TIME = 10 * 60 * 1000;
    
    /**
     * Hard lifetime of one hour from construction, however often the entry is used.
     */
    private static final long MAX_LIVE_TIME = 1 * 60 * 60 * 1000;
    
    private TariffModuleTree _tree;

    private long createTime;
    
    private long lastUse;
    
    public CacheEntry(TariffModuleTree tree) {
        
        _tree = tree;
        createTime = System.currentTimeMillis();
        lastUse = System.currentTimeMillis();
    }
    
    /**
     * Matching does not refresh lastUse; only fetching the tree does.
     */
    public boolean isCoincide(int treeId, int mid) {
        
        return treeId == _tree.getTreeId() && mid == _tree.getMid();
    }
    
    public TariffModuleTree getTariffModuleTree() {
        
        lastUse = System.currentTimeMillis();
        return _tree;
    }
    
    public boolean isOld() {
        
        long now = System.currentTimeMillis();
        // Either limit alone makes the entry old. For example, an entry read every minute still
        // becomes old 60 minutes after it was created.
        return now - lastUse > MAX_NO_USE_TIME || now - createTime > MAX_LIVE_TIME;
    }

}
