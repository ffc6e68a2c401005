import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.Dialog;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.Label;
import java.awt.Panel;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.StringTokenizer;

/**
 * A modal dialog over the main window: a message and an OK button, with
 * a Cancel button beside it when asked. setVisible(true) returns once the
 * dialog is hidden again; get_answer() then tells how.
 */
public class CDialog extends Dialog implements ActionListener
{
	private Panel message_panel;
	private Button ok_button;
	private Button cancel_button;
	private int answer = -1;

	public CDialog(Frame parent, String ok, String cancel)
	{
		super(parent, true);
		setLayout(new BorderLayout());
		message_panel = new Panel(new GridLayout(0, 1));
		add(message_panel, BorderLayout.CENTER);

		Panel button_panel = new Panel(new FlowLayout());
		ok_button = new Button(ok);
		cancel_button = new Button(cancel);
		ok_button.addActionListener(this);
		cancel_button.addActionListener(this);
		button_panel.add(ok_button);
		button_panel.add(cancel_button);
		add(button_panel, BorderLayout.SOUTH);

		addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e)
			{
				setVisible(false);
			}
		});
	} // !CDialog

	public void actionPerformed(ActionEvent e)
	{
		answer = (e.getSource() == ok_button) ? 1 : 0;
		super.setVisible(false);
	} // !actionPerformed

	/**
	 * @return 1 after OK, 0 after Cancel, -1 when the dialog was hidden any other way.
	 */
	public int get_answer()
	{
		return answer;
	} // !get_answer

	/**
	 * @param text The message; each line on a line of its own.
	 * @param ok_and_cancel True: OK and Cancel; false: OK alone.
	 */
	public void set_message_text(String text, boolean ok_and_cancel)
	{
		message_panel.removeAll();
		StringTokenizer lines = new StringTokenizer(text, "\n");
		while (lines.hasMoreTokens())
			message_panel.add(new Label(lines.nextToken(), Label.CENTER));
		cancel_button.setVisible(ok_and_cancel);
		pack();
		setLocationRelativeTo(getOwner());
	} // !set_message_text

	public void set_title(String title)
	{
		setTitle(title);
	} // !set_title

	public void setVisible(boolean visible)
	{
		if (visible)
			answer = -1;
		super.setVisible(visible);
	} // !setVisible
} // !CDialog
