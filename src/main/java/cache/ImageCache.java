/*
 * Keeps KImage objects by path string in a Hashtable, with no size limit or eviction, so entries
 * stay until removed or cleared; get returns null for an unknown path.
 */
package cache;

import java.util.Hashtable;

import kui.KImage;

public final class ImageCache
{
    private final Hashtable imageMap = new Hashtable();

    public KImage get(final String path)
    {
        return (KImage)this.imageMap.get(path);
    }

    public void put(final String path, final KImage image)
    {
        this.imageMap.put(path, image);
    }

    public void remove(String path)
    {
        this.imageMap.remove(path);
    }

    public void clear()
    {
        this.imageMap.clear();
    }
}
