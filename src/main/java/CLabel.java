/*
 * A label whose minimum and preferred sizes can each be replaced, per axis, by fixed values; both
 * size getters pass the superclass result through one helper.
 */
import java.awt.Dimension;
import java.awt.Label;

public class CLabel extends Label
{
	private int preferred_width_override  = -1;
	private int preferred_height_override = -1;

	public CLabel(String text, int alignment)
	{
		super(text, alignment);
	} // !CLabel

	/**
	 * An axis keeps its computed value when its override is -1 or that value is 0: with width
	 * override 80, (42,15) becomes (80,15) but (0,15) stays.
	 */
	private Dimension apply_overrides(Dimension d)
	{
		if (preferred_width_override != -1 && d.width  != 0)
			d.width  = preferred_width_override;
		if (preferred_height_override != -1 && d.height != 0)
			d.height = preferred_height_override;
		return d;
	} // !apply_overrides

	public Dimension getMinimumSize()
	{
		return apply_overrides(super.getMinimumSize());
	} // !getMinimumSize

	public Dimension getPreferredSize()
	{
		return apply_overrides(super.getPreferredSize());
	} // !getPreferredSize

	/**
	 * Passing -1 for an axis restores its computed size.
	 */
	public void set_preferred_size_overrides(int w, int h)
	{
		preferred_width_override  = w;
		preferred_height_override = h;
	} // !set_preferred_size_overrides
} // !CLabel
