/*
 * When its item command fires, encodes each FormField it holds through LicenseManager.appendField,
 * replaces the owner's content with a wait message and sends the data by POST or as a GET query.
 * The owner must also be a Form, since it is cast to one.
 */
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemCommandListener;

public final class FormSubmitAction extends Vector implements ItemCommandListener {

	private final LicenseManager owner;
	private final String method;
	private final String actionUrl;

	public FormSubmitAction(LicenseManager owner, String method, String actionUrl) {
		this.owner = owner;
		this.method = method;
		this.actionUrl = actionUrl;
	}

	public final void commandAction(Command c, Item item) {
		StringBuffer msg = new StringBuffer();
		for (int i = 0; i < size(); ++i) {
			Object o = elementAt(i);
			if (o instanceof FormField) {
				FormField field = (FormField) o;
				LicenseManager.appendField(msg, field.getName(), field.getValue());
			}
		}
		Form f = (Form) this.owner;
		f.deleteAll();
		f.append("Please wait.");

		// The match ignores case; a null or any other method sends a GET with the query after a
		// question mark.
		if (this.method != null && this.method.toLowerCase().equals("post")) {
			this.owner.post(this.actionUrl, msg.toString());
		}
		else {
			this.owner.get(this.actionUrl + "?" + msg.toString());
		}
	}
}
