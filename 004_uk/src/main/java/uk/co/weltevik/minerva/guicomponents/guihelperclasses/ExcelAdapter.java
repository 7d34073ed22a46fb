package uk.co.weltevik.minerva.guicomponents.guihelperclasses;

import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.lang.ref.WeakReference;
import java.util.StringTokenizer;

import javax.swing.JComponent;
import javax.swing.JTable;
import javax.swing.KeyStroke;

/**Gives a JTable Excel-like copy and paste of cell blocks through the system clipboard.
 */
public class ExcelAdapter implements ActionListener {
	private Clipboard _clipboard; // System Clipboard
	/**
	 * The adapter holds the table only weakly so it does not keep the table alive; once the table
	 * is collected, get returns null.
	 */
	private WeakReference _tableRef; // table with no hard reference so it can be garbage collected
	private boolean _allowCopy;
	private boolean _allowPaste;

	public ExcelAdapter(JTable table) {
		this(table, true, true);
	}

	public ExcelAdapter(JTable table, boolean allowCopy, boolean allowPaste) {
		_clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
		_tableRef = new WeakReference(table);
		_allowCopy = allowCopy;
		_allowPaste = allowPaste;

		// Identify keystrokes
		KeyStroke copy = KeyStroke.getKeyStroke(KeyEvent.VK_C, InputEvent.CTRL_MASK, false);
		KeyStroke paste = KeyStroke.getKeyStroke(KeyEvent.VK_V, InputEvent.CTRL_MASK, false);

		// Register the keystrokes on the table
		if(_allowCopy)
			table.registerKeyboardAction(this, "Copy", copy, JComponent.WHEN_FOCUSED);
		if(_allowPaste)
			table.registerKeyboardAction(this, "Paste", paste, JComponent.WHEN_FOCUSED);
	}

	public void actionPerformed(ActionEvent evt) {

		JTable table = (JTable) _tableRef.get();

		if(evt.getActionCommand().equals("Copy")) {
			// Check to ensure we have selected only a contiguous block of cells
			StringBuffer sb = new StringBuffer();
			int numRows = table.getSelectedRowCount();
			int numCols = table.getSelectedColumnCount();
			int[] rowIndices = table.getSelectedRows();
			int[] colIndices = table.getSelectedColumns();
			// Copy needs a rectangular block; a selection with gaps or none at all copies nothing.
			// For example, rows 2, 3, 5 give a count of 3 but a span of 3, not 2, so nothing is
			// copied.
			if(!((numRows - 1 == rowIndices[rowIndices.length - 1] - rowIndices[0] &&
					numRows == rowIndices.length) &&
					(numCols - 1 == colIndices[colIndices.length - 1] - colIndices[0] &&
							numCols == colIndices.length)))
				return;

			for(int rowCtr = 0; rowCtr < numRows; rowCtr++) {
				for(int colCtr = 0; colCtr < numCols; colCtr++) {
					// Cells use their string value, so a null cell is copied as the text "null";
					// columns end with a tab and rows with a newline.
					sb.append(table.getValueAt(rowIndices[rowCtr], colIndices[colCtr]));
					if(colCtr < numCols - 1) {
						sb.append('\t');
					}
				}
				sb.append('\n');
			}

			StringSelection stringSelection = new StringSelection(sb.toString());
			_clipboard.setContents(stringSelection, stringSelection);
		} else if(evt.getActionCommand().equals("Paste")) {

			// Paste starts at the first selected cell; with no selection this throws
			// ArrayIndexOutOfBoundsException outside the try.
			int startRow = (table.getSelectedRows())[0];
			int startCol = (table.getSelectedColumns())[0];

			try {
				String transferString = (String) (
						_clipboard.getContents(this).
						getTransferData(DataFlavor.stringFlavor));

				//tokenize first on new lines then on tabs
				String[] rowStrings = transferString.split("\n");
				int rowCtr = 0;
				while(rowCtr < rowStrings.length) {
					//tokenize on tabs
					String rowString = rowStrings[rowCtr];
					String[] colStrings = rowString.split("\t", -1);
					int colCtr = 0;
					while(colCtr < colStrings.length) {
						String value = colStrings[colCtr];

						// The following line uses value as is on the clipboard
						if(startRow + rowCtr < table.getRowCount() && (startCol + colCtr < table.getColumnCount())) {
							table.setValueAt(value, startRow + rowCtr, startCol + colCtr);
						}
						colCtr++;
					}
					rowCtr++;
				}
			} catch(Exception ex) {
				ex.printStackTrace();
			}
		}
	}
}
