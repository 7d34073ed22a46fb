/*
 * Shows an application-modal dialog listing the entries of a LogDetails. A bold message sits above
 * the list, and a summary line and an Ok button sit below it. The constructor copies the entries
 * into a JList and installs ErrorRenderer. That renderer shows each entry's message, giving error
 * entries white text on a red horizontal gradient and other entries black text on the normal
 * background. Pressing Ok only hides the dialog, which for a modal dialog lets the caller's
 * setVisible(true) return.
 */
package uk.co.weltevik.minerva.guicomponents.util;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Vector;

import javax.swing.BoxLayout;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.border.EmptyBorder;

import uk.co.weltevik.minerva.util.logs.LogDetails;
import uk.co.weltevik.minerva.util.logs.LogEntry;
import uk.co.weltevik.minervaapps.basicminerva.MinervaMainFrame;

public class InformationDialog extends JDialog {
    
    private static Boolean[] ConvertObjectToBooleanArray(Object[] obj) {
        Boolean[] vals = new Boolean[obj.length];
        for (int i = 0; i < obj.length; i++) {
            vals[i] = (Boolean) obj[i];
        }
        return vals;
    }
    
    /**
     * Swing reuses one renderer instance for every cell. drawGradient is therefore reset on each
     * getListCellRendererComponent call, and paintComponent reads the value set for the cell being
     * painted.
     */
    public class ErrorRenderer extends DefaultListCellRenderer {
        
        private boolean drawGradient = true;

        @Override
        public Component getListCellRendererComponent(final JList list,
                final Object value, final int index, final boolean isSelected,
                final boolean cellHasFocus) {
            // The superclass call sets the selection colours and font first. The foreground and
            // text set below then replace its choices, so selected rows keep white or black text.
            super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
            
            // Every list value must be a LogEntry. The constructor fills the list only from
            // LogDetails entries, and any other value would fail this cast.
            LogEntry log = (LogEntry) value;
            
            if (log.isError()) {
                drawGradient = true;
                setForeground(Color.white);
            } else {
                drawGradient = false;
                setForeground(Color.black);
            }
            setText(log.getMessage());

            return this;
        }
        
        @Override
        protected void paintComponent(Graphics g) {
            if (drawGradient) {
                // The gradient is painted through a copy of the Graphics so the paint is not left
                // set on g. The copy is disposed before the label draws its text over the filled
                // area, which runs from bright red at the left edge to darker red at the right
                // edge.
                Graphics2D gfx = (Graphics2D) g.create();
                GradientPaint gradient = new GradientPaint(0, 0, new Color(0xCB0101), getWidth(), 0, new Color(0x7D1111));
                gfx.setPaint(gradient);
                gfx.fillRect(0, 0, getWidth(), getHeight());
                gfx.dispose();
            }
            super.paintComponent(g);
        }
    }
    
    JPanel jPanelRoot = new JPanel(new BorderLayout());
    JButton jButtonOk = new JButton("Ok");
    JList jListInformation;
    JLabel jLabelMessage = new JLabel();
    JLabel jLabelSummary = new JLabel();

    /**
     * information must not be null because its entries are read at once. parent becomes the
     * dialog's owner, but the dialog is positioned relative to the main frame instead.
     */
    public InformationDialog(String title, String message, String summary, final LogDetails information, JFrame parent) {
        super(parent, title, Dialog.ModalityType.APPLICATION_MODAL);
        
        jLabelMessage.setText(message);
        jLabelMessage.setFont(jLabelMessage.getFont().deriveFont(Font.BOLD, 12f));
        jLabelSummary.setText(summary);
        
        // The entries are copied into a Vector for JList's list-data constructor. Later changes to
        // information's list therefore do not show in the dialog.
        Vector<LogEntry> entries = new Vector<>();
        entries.addAll(information.getEntries());
        jListInformation = new JList(entries);
        jListInformation.setCellRenderer(new ErrorRenderer());
        
        JScrollPane jsp = new JScrollPane(jListInformation);
        
        jButtonOk.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // This hides rather than disposes, so the same dialog and its contents can be
                // shown again.
                InformationDialog.this.setVisible(false);
            }
        });
        
        final FlowLayout flowLayout = new FlowLayout();
        flowLayout.setAlignment(FlowLayout.LEFT);
        JPanel jPanelMessage = new JPanel(flowLayout);
        jPanelMessage.add(jLabelMessage);
        jPanelRoot.add(jPanelMessage, BorderLayout.NORTH);
        jPanelRoot.add(jsp, BorderLayout.CENTER);
        jPanelRoot.setBorder(new EmptyBorder(5, 5, 5, 5));
        
        JPanel jPanelInfoBox = new JPanel();
        jPanelInfoBox.setLayout(new BoxLayout(jPanelInfoBox, BoxLayout.Y_AXIS));
        JPanel jPanelSummary = new JPanel();
        jPanelSummary.add(jLabelSummary);
        JPanel jPanelButtonOk = new JPanel();
        jPanelButtonOk.add(jButtonOk);
        
        jPanelInfoBox.add(jPanelSummary);
        jPanelInfoBox.add(jPanelButtonOk);
                
        jPanelRoot.add(jPanelInfoBox, BorderLayout.SOUTH);
        
        
        // The size is fixed at 500 by 400 and cannot be changed by the user. Entries that do not
        // fit are reached by scrolling the list.
        setSize(500, 400);
        setLocationRelativeTo(MinervaMainFrame.getInstance());
        setResizable(false);
        setContentPane(jPanelRoot);
    }

    @Override
    public void setVisible(boolean visible) {
        super.setVisible(visible);
    }
}
