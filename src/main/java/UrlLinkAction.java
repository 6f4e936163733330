/*
 * Item command listener that passes its stored url and parameter to the owner's openLink when the
 * item's command fires.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemCommandListener;

public final class UrlLinkAction implements ItemCommandListener {

	private final LicenseManager owner;
	private final String url;
	private final String parameter;

	public UrlLinkAction(LicenseManager owner, String url, String parameter) {
		this.owner = owner;
		this.url = url;
		this.parameter = parameter;
	}

	public final void commandAction(Command command, Item item) {
		this.owner.openLink(this.url, this.parameter);
	}
}
