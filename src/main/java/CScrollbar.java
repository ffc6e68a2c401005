/*
 * An AWT scrollbar whose minimum and preferred sizes can be pinned to a fixed width and height,
 * set through set_preferred_size_overrides; both size getters apply the same rule per axis.
 */
import java.awt.Dimension;
import java.awt.Scrollbar;

public class CScrollbar extends Scrollbar
{
	/**
	 * -1 means no override, so the superclass value on that axis is kept.
	 */
	private int preferred_width_override  = -1;
	private int preferred_height_override = -1;
	
    public CScrollbar(int orientation, int value, int visible, int minimum, int maximum)
    {
        super(orientation, value, visible, minimum, maximum);
    } // !CScrollbar

    public Dimension getMinimumSize()
    {
        Dimension d = super.getMinimumSize();

		// An axis the superclass reports as zero stays zero: with an override of 12 and a reported
		// width of 0, the width remains 0.
		if (preferred_width_override != -1 && d.width  != 0)
			d.width  = preferred_width_override;
		if (preferred_height_override != -1 && d.height != 0)
			d.height = preferred_height_override;
        return d;
    } // !getMinimumSize

    public Dimension getPreferredSize()
    {
        Dimension d = super.getPreferredSize();

		if (preferred_width_override != -1 && d.width  != 0)
			d.width  = preferred_width_override;
		if (preferred_height_override != -1 && d.height != 0)
			d.height = preferred_height_override;
        return d;
    } // !getPreferredSize

	/**
	 * Passing -1 for an axis restores the superclass size on the next size query.
	 */
	public void set_preferred_size_overrides(int w, int h)
	{
		preferred_width_override  = w;
		preferred_height_override = h;
	} // !set_preferred_size_overrides
} // !CScrollbar
