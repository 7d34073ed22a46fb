/*
 * Gives a JTable spreadsheet-style copy and paste through the system clipboard, using Ctrl+C and
 * Ctrl+V while the table has focus. Copy writes a contiguous selection as tab-separated cells and
 * newline-ended rows. Paste reads text in the same form and writes it into the table starting at
 * the top-left selected cell. The table is held only through a weak reference, and each action
 * reads it back when it fires.
 */
package uk.co.weltevik.minerva.guicomponents.guihelperclasses;

import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.io.BufferedReader;
import java.io.Reader;
import java.lang.ref.WeakReference;
import java.util.StringTokenizer;

import javax.swing.JComponent;
import javax.swing.JTable;
import javax.swing.KeyStroke;

import uk.co.weltevik.minerva.util.Environment;

public class ExcelAdapter implements ActionListener
{
    private final Clipboard _clipboard;
    /**
     * Weak, so the registered key actions do not keep the table reachable through this adapter.
     */
    private WeakReference<JTable> _tableRef;
    private boolean _allowCopy;
    private boolean _allowPaste;

    /**
     * Enables both copy and paste.
     */
    public ExcelAdapter(JTable table)
    {
        this(table, true, true);
    }

    public ExcelAdapter(JTable table, boolean allowCopy, boolean allowPaste)
    {
        _clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
        _tableRef = new WeakReference<JTable>(table);
        _allowCopy = allowCopy;
        _allowPaste = allowPaste;
        // The false argument binds the actions to key press rather than key release.
        KeyStroke copy = KeyStroke.getKeyStroke(KeyEvent.VK_C, ActionEvent.CTRL_MASK, false);
        KeyStroke paste = KeyStroke.getKeyStroke(KeyEvent.VK_V, ActionEvent.CTRL_MASK, false);
// Identifying the copy KeyStroke user can modify this
// to copy on some other Key combination.
        if (_allowCopy)
            table.registerKeyboardAction(this, "Copy", copy, JComponent.WHEN_FOCUSED);
        if (_allowPaste)
            table.registerKeyboardAction(this, "Paste", paste, JComponent.WHEN_FOCUSED);
    }

    @Override
    public void actionPerformed(ActionEvent evt)
    {
        JTable table = _tableRef.get();
        if (evt.getActionCommand().equals("Copy"))
        {
            StringBuffer sb = new StringBuffer();
            int numRows = table.getSelectedRowCount();
            int numCols = table.getSelectedColumnCount();
            int[] rowIndices = table.getSelectedRows();
            int[] colIndices = table.getSelectedColumns();
            // nothing selected, nothing to copy
            if (rowIndices.length == 0 || colIndices.length == 0) return;
            // Rejects any selection with gaps. The count must equal the span of indices plus one
            // and also the array length. For example, rows {2,3,4} give count 3 and span 2, so
            // copying goes ahead; rows {2,4} give count 2 and span 2, so nothing is copied.
            if (numRows-1 != rowIndices[rowIndices.length-1] - rowIndices[0] || numRows != rowIndices.length) return;
            if (numCols-1 != colIndices[colIndices.length-1] - colIndices[0] || numCols != colIndices.length) return;
            for (int rowCtr = 0; rowCtr<numRows; rowCtr++)
            {
                for (int colCtr=0; colCtr<numCols; colCtr++)
                {
                    // Values are written as their string form; each cell except the last in a row
                    // is followed by a tab.
                    sb.append(table.getValueAt(rowIndices[rowCtr], colIndices[colCtr]));
                    if (colCtr < numCols-1)
                        sb.append('\t');
                }
                // Every row, the last included, ends with a newline.
                sb.append('\n');
            }
            StringSelection stringSelection = new StringSelection(sb.toString());
            // The selection is also its own clipboard owner.
            _clipboard.setContents(stringSelection, stringSelection);
            return;
        }
        else if (evt.getActionCommand().equals("Paste"))
        {
            int[] selectedRows = table.getSelectedRows();
            int[] selectedCols = table.getSelectedColumns();
            // nothing selected, nowhere to paste
            if (selectedRows.length == 0 || selectedCols.length == 0) return;
            // The paste is anchored at the first selected row and column; the size of the
            // selection does not limit how much is pasted.
            int startRow = selectedRows[0];
            int startCol = selectedCols[0];
            try
            {
                // When the plain-text flavor is unavailable, the fallback reads the clipboard
                // string as it is, without the line normalising done below.
                String transferString = "";
                try
                {
                    // Try getting a reader
                    StringBuilder lines = new StringBuilder();
                    // generic paste alternative...
                    try (Reader sr = DataFlavor.getTextPlainUnicodeFlavor().getReaderForText(_clipboard.getContents(this)); ) {
                        BufferedReader br = new BufferedReader(sr);
                        String line = null;
                        // readLine accepts \n, \r or \r\n endings, and each line is rejoined with
                        // \n, so text from any platform splits the same way.
                        while((line = br.readLine()) != null)
                        {
                            lines.append(line).append("\n");
                        }
                    }
                    transferString = lines.toString();
                }
                catch (UnsupportedFlavorException e)
                {
                    // ok previous didn't work - 'plain' text may be missing, use old method
                    transferString = (String) _clipboard.getData(DataFlavor.stringFlavor);
                }
                // Splitting drops the trailing newline; empty cells are kept, so every value
                // stays in its own row and column.
                String[] rowStrings = transferString.split("\n");
                int rowCtr = 0;
                while (rowCtr < rowStrings.length)
                {
                    String rowString = rowStrings[rowCtr];
                    String[] colStrings = rowString.split("\t", -1);
                    int colCtr = 0;
                    while (colCtr < colStrings.length)
                    {
                        String value = colStrings[colCtr];
                        // Cells that would fall outside the table are skipped, not added. For
                        // example, in a 3-column table pasting four values from column 1 writes
                        // only columns 1 and 2.
                        if (startRow+rowCtr < table.getRowCount() && startCol+colCtr < table.getColumnCount())
                            table.setValueAt(value, startRow+rowCtr, startCol+colCtr);
                        colCtr++;
                    }
                    rowCtr++;
                }
            }
            catch (Exception ex)
            {
                // Any failure, such as a clipboard read error or an unexpected data type, is
                // printed and stops the paste. Cells already written stay changed.
                ex.printStackTrace(Environment.err());
            }
        }
    }
}
