/* Stand-in for the kd.bos platform: the caches; only the temp-file cache is here. */
package kd.bos.cache;

public class CacheFactory {
    public static CacheFactory getCommonCacheFactory() {
        return new CacheFactory();
    }

    public TempFileCache getTempFileCache() {
        return new TempFileCache();
    }
}
