import java.awt.Checkbox;
import java.awt.Component;

public class CheckboxHolder extends Component
{
    private Checkbox checkbox[];

    /** Construct an array of checkbox.
     *
     * @param num_checkboxes Number of checkboxes to hold.
     */
    public CheckboxHolder(int num_checkboxes)
    {
        // All slots start null until hold_checkbox fills them.
        checkbox = new Checkbox[num_checkboxes];
    } // !CheckboxHolder

    /** Get all checkbox values:
     *		The Checkbox with index i corresponds to
     *		(bit << i), 0..<num_checkboxes> (not reversed)
     *		or to
     *		(bit << (num_checkboxes - i - 1)), 0..<num_checkboxes> (i.e. reversed)
     *
     * @param reversed The bit ordering.
     *
     * @return Value of the checkboxes
     */
    public int get_all_checkbox_values(final boolean reversed)
    {
        final int num_checkboxes = checkbox.length;
        int  ret = 0;

        for (int i = 0; i < num_checkboxes; i++)
        {
            // Every slot must have been filled by hold_checkbox first; an empty slot is null and
            // getState throws NullPointerException.
            if (checkbox[i].getState())
            {
                // Reversed makes index 0 the highest bit. With 3 checkboxes and only index 0 on,
                // the result is 4 reversed and 1 otherwise.
                if (reversed)
                    ret += (int) Math.pow(2.0, num_checkboxes - i - 1);
                else
                    ret += (int) Math.pow(2.0, i);
            }
        }
        return ret;
    } // !get_all_checkbox_values

    /** Return a reference to a Checkbox.
     *
     * @param index Index of the Checkbox.
     *
     * @return Reference to the Checkbox with the given index, null if the index is out of range.
     */
    public Checkbox get_checkbox(int index)
    {
        // Only this accessor checks the range; the others throw ArrayIndexOutOfBoundsException. It
        // also returns null for a slot not yet held.
        return (index < 0 || index >= checkbox.length) ? null : checkbox[index];
    } // !get_checkbox

    /** Check the state of a checkbox.
     *
     * @param checkbox_index Index of the checkbox.
     *
     * @return True if the checkbox is "on".
     */
    public boolean get_checkbox_state(final int checkbox_index)
    {		
		return checkbox[checkbox_index].getState();
    } // !get_checkbox_state

    public int get_num_checkboxes()
    {
        return checkbox.length;
    } // !get_num_checkboxes

    /**
     * Get the first checkbox that is "on".
     * @return The index of the first checkbox that is "on". -1 if none.
     */
    public int get_selected_checkbox()
    {
        // When several are on, only the lowest index is reported.
        for (int i = 0; i < checkbox.length; i++)
        {
            if (checkbox[i].getState())
                return i;
        }

        return -1;
    } // !get_selected_checkbox

    /** Hold a checkbox.
     *
     * @param checkbox_index Index of the checkbox to hold (starting with zero).
     * @param _checkbox Reference to a checkbox to hold.
     */
    public void hold_checkbox(final int checkbox_index, final Checkbox _checkbox)
    {
        checkbox[checkbox_index] = _checkbox;
    } // !hold_checkbox

    /**
     * Only the held checkboxes change; the holder's own enabled state is left as it is.
     */
    public void setEnabled(boolean enable)
    {
        for (int i = 0; i < checkbox.length; i++)
            checkbox[i].setEnabled(enable);
    } // !setEnabled

    /** Set the state of a checkbox - on or off.
     *
     * @param index Checkbox index.
     * @param state True - set on, False - set off.
     */
    public void set_checkbox_state(final int index, final boolean state)
    {
        checkbox[index].setState(state);
    } // !set_checkbox_state
} // !CheckboxHolder
