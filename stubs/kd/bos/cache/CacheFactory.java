package kd.bos.cache;

/** Stand-in for the kd.bos platform: the caches; only the temp-file cache is here. */
public class CacheFactory {
    public static CacheFactory getCommonCacheFactory() {
        return new CacheFactory();
    }

    public TempFileCache getTempFileCache() {
        return new TempFileCache();
    }
}
