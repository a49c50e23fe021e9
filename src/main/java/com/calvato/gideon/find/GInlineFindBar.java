/*
 * A collapsible find and replace strip: the find row is always shown, the replace row is toggled,
 * and the whole bar stays hidden until open is called. Keys and buttons route to doFind,
 * doFindPrevious, doReplace and doReplaceAll. These read the two text fields and hand the
 * searching, highlighting and replacing to the FindTarget given to setFindTarget. Each of them
 * returns at once while no target is set or the find field is empty.
 */
package com.calvato.gideon.find;

import com.calvato.editor.GFindResult;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.InputMap;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.border.EmptyBorder;

/**
 * Inline Find & Replace bar.
 * <p>
 * Shows a Find row always, with a toggleable Replace row below.
 * Escape closes the bar. Enter in Find field triggers Find Next.
 * <p>
 * All interaction is delegated to the {@link FindTarget} implementation.
 */
public class GInlineFindBar extends JPanel
{
    private final JTextField findField;
    private final JTextField replaceField;
    /**
     * The toggle listener reads this field, and that listener is created before the field is
     * assigned; it only runs on a click, after the constructor has finished.
     */
    private JPanel replaceRow;
    private final JLabel matchLabel;
    private FindTarget target;
    /**
     * Mirrors replaceRow's visibility; the toggle flips it and picks the button glyph from it.
     */
    private boolean replaceVisible = false;

    /**
     * Operations the bar delegates find/replace work to.
     */
    public interface FindTarget
    {
        /**
         * The bar treats a null result from find or findPrevious as no match and shows "No
         * results".
         */
        GFindResult find(String query);

        GFindResult findPrevious(String query);

        void highlightFindResult(GFindResult fr);

        /**
         * Receives the query as well as the replacement text; doReplaceAll highlights a match just
         * before each call.
         */
        void replace(String toFind, String replacementText);
    }

    public GInlineFindBar()
    {
        setLayout(new BorderLayout());

        // A one-pixel bottom line in the look and feel's separator color, with 4 and 8 pixel
        // padding inside it.
        Border bottom = BorderFactory.createMatteBorder(0, 0, 1, 0,
                UIManager.getColor("Separator.foreground"));
        setBorder(BorderFactory.createCompoundBorder(bottom, new EmptyBorder(4, 8, 4, 8)));

        // ── Find row ──
        JPanel rows = new JPanel();
        rows.setLayout(new BoxLayout(rows, BoxLayout.Y_AXIS));

        JPanel findRow = new JPanel(new BorderLayout(4, 0));
        findRow.setOpaque(false);

        // Toggle replace visibility
        JButton toggleReplace = new JButton("\u25B6"); // ▶
        toggleReplace.setFont(toggleReplace.getFont().deriveFont(9f));
        toggleReplace.setFocusable(false);
        toggleReplace.setBorderPainted(false);
        toggleReplace.setContentAreaFilled(false);
        toggleReplace.setPreferredSize(new Dimension(16, 24));
        toggleReplace.setToolTipText("Toggle Replace");
        // Flips the flag, swaps the button glyph and shows or hides the replace row; revalidate
        // then makes the layout grow or shrink the bar to fit.
        toggleReplace.addActionListener(e -> {
            replaceVisible = !replaceVisible;
            toggleReplace.setText(replaceVisible ? "\u25BC" : "\u25B6");
            replaceRow.setVisible(replaceVisible);
            revalidate();
        });

        findField = new JTextField();
        findField.setPreferredSize(new Dimension(220, 24));
        // Placeholder text and rounded corners are client properties that only a look and feel
        // reading these keys acts on.
        findField.putClientProperty("JTextField.placeholderText", "Find");
        findField.putClientProperty("JComponent.roundRect", true);

        // Prev / Next buttons
        JButton prevBtn = createSmallButton("\u25C0", "Previous (Shift+Enter)");
        JButton nextBtn = createSmallButton("\u25B6", "Next (Enter)");
        JButton closeBtn = createSmallButton("\u00D7", "Close (Escape)");

        // Starts empty; it only ever shows nothing, "No results" or a replace count.
        matchLabel = new JLabel("");
        matchLabel.setFont(matchLabel.getFont().deriveFont(11f));
        matchLabel.setForeground(UIManager.getColor("Label.disabledForeground"));

        JPanel findButtons = new JPanel(new FlowLayout(FlowLayout.LEFT, 2, 0));
        findButtons.setOpaque(false);
        findButtons.add(prevBtn);
        findButtons.add(nextBtn);
        findButtons.add(matchLabel);

        findRow.add(toggleReplace, BorderLayout.WEST);
        findRow.add(findField, BorderLayout.CENTER);
        findRow.add(findButtons, BorderLayout.EAST);

        // ── Replace row ──
        replaceRow = new JPanel(new BorderLayout(4, 0));
        replaceRow.setOpaque(false);
        replaceRow.setBorder(new EmptyBorder(4, 0, 0, 0));
        replaceRow.setVisible(false);

        // Indent to align with find field
        replaceRow.add(Box.createRigidArea(new Dimension(16, 0)), BorderLayout.WEST);

        replaceField = new JTextField();
        replaceField.setPreferredSize(new Dimension(220, 24));
        replaceField.putClientProperty("JTextField.placeholderText", "Replace");
        replaceField.putClientProperty("JComponent.roundRect", true);

        JButton replaceBtn = createSmallButton("Replace", null);
        JButton replaceAllBtn = createSmallButton("All", null);

        JPanel replaceButtons = new JPanel(new FlowLayout(FlowLayout.LEFT, 2, 0));
        replaceButtons.setOpaque(false);
        replaceButtons.add(replaceBtn);
        replaceButtons.add(replaceAllBtn);

        replaceRow.add(replaceField, BorderLayout.CENTER);
        replaceRow.add(replaceButtons, BorderLayout.EAST);

        rows.add(findRow);
        rows.add(replaceRow);

        add(rows, BorderLayout.CENTER);
        add(closeBtn, BorderLayout.EAST);

        // ── Key bindings ──

        // Enter key in find field triggers Find Next
        findField.addActionListener(e -> doFind());

        // Shift+Enter triggers Find Previous
        findField.getInputMap().put(
                KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, InputEvent.SHIFT_DOWN_MASK), "findPrev");
        // The key must match the string put in the input map above. That map is the field's
        // focused map, so Shift+Enter works only while the find field has focus, and plain Enter
        // still reaches the action listener.
        findField.getActionMap().put("findPrev", new AbstractAction()
        {
            public void actionPerformed(ActionEvent e)
            {
                doFindPrevious();
            }
        });

        // Button actions
        nextBtn.addActionListener(e -> doFind());
        prevBtn.addActionListener(e -> doFindPrevious());
        replaceBtn.addActionListener(e -> doReplace());
        replaceAllBtn.addActionListener(e -> doReplaceAll());
        closeBtn.addActionListener(e -> close());

        // Escape closes the bar
        InputMap im = getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
        // Bound on the bar with WHEN_ANCESTOR_OF_FOCUSED_COMPONENT, so Escape closes it while
        // focus is in either text field.
        im.put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "close");
        getActionMap().put("close", new AbstractAction()
        {
            public void actionPerformed(ActionEvent e)
            {
                close();
            }
        });

        // Start hidden
        setVisible(false);
    }

    /**
     * Sets the target that this bar will delegate find/replace operations to.
     */
    public void setFindTarget(FindTarget target)
    {
        this.target = target;
    }

    /**
     * Opens the find bar and focuses the find field.
     */
    public void open()
    {
        setVisible(true);
        // Focus first, then select all, so typing replaces the previous query while a search for
        // that query is still one Enter away.
        findField.requestFocusInWindow();
        findField.selectAll();
    }

    /**
     * Closes the find bar and clears the match label.
     */
    public void close()
    {
        setVisible(false);
        // Clearing the label keeps a reopened bar from showing an old status; both text fields
        // keep their text.
        matchLabel.setText("");
    }

    /**
     * Returns whether the find bar is currently open/visible.
     */
    public boolean isOpen()
    {
        return this.isVisible();
    }

    // ── Internal actions ──

    private void doFind()
    {
        if (target == null) return;
        String text = findField.getText();
        // An empty query also clears any earlier status before returning.
        if (text.isEmpty())
        {
            matchLabel.setText("");
            return;
        }
        GFindResult result = target.find(text);
        if (result != null)
        {
            target.highlightFindResult(result);
            matchLabel.setText("");
        }
        else
        {
            matchLabel.setText("No results");
        }
    }

    private void doFindPrevious()
    {
        if (target == null) return;
        String text = findField.getText();
        // Unlike doFind, an empty query returns without touching the match label.
        if (text.isEmpty()) return;
        GFindResult result = target.findPrevious(text);
        if (result != null)
        {
            target.highlightFindResult(result);
            matchLabel.setText("");
        }
        else
        {
            matchLabel.setText("No results");
        }
    }

    private void doReplace()
    {
        if (target == null) return;
        String findText = findField.getText();
        String replaceText = replaceField.getText();
        if (findText.isEmpty()) return;

        // Replace the current match, then advance
        target.replace(findText, replaceText);
        // doFind searches again with the same query, which highlights the next match or shows "No
        // results" when none is found.
        doFind(); // advance to next match
    }

    private void doReplaceAll()
    {
        if (target == null) return;
        String findText = findField.getText();
        String replaceText = replaceField.getText();
        if (findText.isEmpty()) return;

        // Find, highlight and replace each match once. find() wraps to the top after the last
        // match, so the loop ends when it comes back to the first replacement, whose start moves
        // with each replacement made before it.
        int count = 0;
        // first is the start of the first replacement and last is the end of the latest one; a
        // match starting before last means find has wrapped. Example: the first match at 10 is
        // replaced; after the wrap a 3-character match at 2 becomes 5 characters, so the first
        // replacement now starts at 12 and first becomes 12.
        int first = -1;
        int last = -1;
        boolean wrapped = false;
        GFindResult result = target.find(findText);
        while (result != null)
        {
            int start = result.getStartIndex();
            if (start < last) wrapped = true;
            // After the wrap, reaching first again means the loop is back at text it has already
            // replaced.
            if (wrapped && start >= first) break;
            target.highlightFindResult(result);
            target.replace(findText, replaceText);
            if (first < 0) first = start;
            else if (wrapped) first += replaceText.length() - (result.getEndIndex() - start);
            last = start + replaceText.length();
            count++;
            result = target.find(findText);
        }
        // A count of 0 means the very first find returned null.
        matchLabel.setText(count > 0 ? count + " replaced" : "No results");
    }

    private JButton createSmallButton(String text, String tooltip)
    {
        JButton btn = new JButton(text);
        btn.setFont(btn.getFont().deriveFont(11f));
        // Not focusable, so a click leaves keyboard focus in the text fields.
        btn.setFocusable(false);
        btn.putClientProperty("JButton.buttonType", "toolBarButton");
        btn.setMargin(new Insets(2, 6, 2, 6));
        if (tooltip != null) btn.setToolTipText(tooltip);
        return btn;
    }
}
