/*
 * Routes user-facing dialogs through a mode string copied from Model.suppressMessages. When that
 * string contains "all", the Swing dialog is shown. Otherwise, when it contains "system", the
 * title and message are printed to Environment.out(). With neither, nothing happens. When no
 * dialog appears, each method returns a fixed default instead of a user choice.
 */
package uk.co.weltevik.minerva.util.io;

import java.awt.Component;

import javax.swing.Icon;
import javax.swing.JOptionPane;

import uk.co.weltevik.minerva.model.Model;
import uk.co.weltevik.minerva.util.Environment;

/**
 * A class for managing messages displayed to the user. It contains the
 * functionality to 'switch off' messages to the user, which is usually
 * needed during calls to Minerva's API. Message calls can be redirected
 * to the console output instead.
 *
 */

public class JOptionMessageHandler {

	/**
	 * Read once when the handler is created, so later changes to Model.suppressMessages do not
	 * affect an existing instance.
	 */
	private String supressMessages = Model.suppressMessages;
	    
	public  void showMessageDialog(Component parentComponent, Object message, String title, int messageType) {
	
		if ( supressMessages.contains("all") )
		{
			// Plain strings are wrapped in HTML at 350 pixels so long text wraps instead of
			// widening the dialog; text that already starts with <html> is passed through
			// unchanged.
			if( message instanceof String && ! ((String)message).startsWith("<html>")) {
				message = wrapHTMLMessage((String)message,350);
			}
			JOptionPane.showMessageDialog(null,message,title,messageType);
		}	
		else if ( supressMessages.contains("system") )
			Environment.out().println("Error or advisory message: Title " + title + " Message " + message );
		
	}
	
	public int showOptionDialog(Component parentComponent,
            Object message,
            String title,
            int optionType,
            int messageType,
            Icon icon,
            Object[] options,
            Object initialValue)
	{
	
	
		// 0 is returned when no dialog is shown, which equals YES_OPTION and OK_OPTION and is also
		// the index of the first entry in options.
		int returned = 0;
		if ( supressMessages.contains("all") )
			returned = JOptionPane.showOptionDialog( parentComponent,
													 message,       
													 title,
													 optionType,
													 messageType,
													 icon,
													 options,       
													 initialValue   );	
		else if ( supressMessages.contains("system") )
			Environment.out().println("Error or advisory message: Title " + title + " Message " + message );
		
		return returned;
	}
	
	public int showConfirmDialog(Component parentComponent,
            Object message,
            String title,
            int optionType,
            int messageType)
	{
		int returned = JOptionPane.NO_OPTION;// return no, as default
		
		if ( supressMessages.contains("all") )
			returned = JOptionPane.showConfirmDialog( parentComponent,
													  message,
													  title,
													  optionType,
													  messageType );
		else if ( supressMessages.contains("system") )
			Environment.out().println("Error or advisory message: Title " + title + " Message " + message );
		
		return returned;
	}
	
	
	/*
	 * Helper methods
	 */
	public static String wrapHTMLMessage(String message, int width)
	{
		// Newlines become line breaks inside a fixed-width paragraph; e.g. "a", newline, "b" with
		// width 350 gives <html><body><p style='width: 350px'>a<br/>b</p></body></html>.
		StringBuilder sb = new StringBuilder();
		sb.append("<html><body><p style='width: ");
		sb.append(width);
		sb.append("px'>");
		sb.append(message.replaceAll("\n", "<br/>"));
		sb.append("</p></body></html>");
		
		return sb.toString();
	}
	
}
