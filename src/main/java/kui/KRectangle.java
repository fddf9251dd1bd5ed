package kui;

/**
 * Plain mutable rectangle: public integer position and size fields, no methods.
 */
public final class KRectangle
{
	public int x, y;
	public int w, h;
}
