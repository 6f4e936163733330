import javax.microedition.lcdui.TextField;

/**
 * A text field of a licence server form, sent under its field name.
 */
public class FormField extends TextField {

	private final String name;

	public FormField(String name, String label) {
		// Holds at most 64 characters of any kind. Only the label is shown.
		super(label, "", 64, TextField.ANY);
		this.name = name;
	}

	public String getName() {
		return this.name;
	}

	public String getValue() {
		return getString();
	}
}
