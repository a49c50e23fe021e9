/*
 * Builds a syntax-highlighting text editor in a scroll pane with line numbers. loadFile picks a
 * highlighting style from the file extension and reads a local file into the editor. Clipboard and
 * selection commands go straight to the text area. A single mouse press marks this panel as
 * focused, clears the buddy panel's focus and asks the delegate frame to revalidate its toolbar,
 * so setDelegate must be called before the user can click. The theme is fixed at construction from
 * whether the current look and feel is dark.
 */
package com.calvato.editor;

import com.formdev.flatlaf.FlatLaf;
import com.calvato.gcore.GFileItem;
import com.calvato.gideon.core.GFrame;
import com.calvato.gideon.core.GGideonPanelController;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.io.IOException;
import javax.swing.JOptionPane;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;

import javax.swing.JPanel;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import org.fife.ui.rsyntaxtextarea.RSyntaxTextArea;
import org.fife.ui.rsyntaxtextarea.Theme;
import org.fife.ui.rtextarea.RTextScrollPane;

public class GEditorPanelController extends GGideonPanelController implements GEditorPanelCommandInterface, MouseListener, DocumentListener 
{
	
	private RSyntaxTextArea editorPane;
	private GFrame epDelegate;
	/**
	 * Maps a file extension to an RSyntaxTextArea style. The map is shared by all instances and
	 * filled once in the static block. Lookup is case-sensitive with lowercase keys, so "JAVA"
	 * falls back to plain text.
	 */
	private static HashMap<String, String> syntaxhighlighterMappings =  new HashMap<String, String>();
	private boolean fIsDirty = false;
	
	static
	{
		syntaxhighlighterMappings.put("java", "text/java");
		syntaxhighlighterMappings.put("js", "text/javascript");
		syntaxhighlighterMappings.put("xml", "text/xml");
		syntaxhighlighterMappings.put("html", "text/html");
		syntaxhighlighterMappings.put("htm", "text/html");
		syntaxhighlighterMappings.put("css", "text/css");
		syntaxhighlighterMappings.put("json", "text/json");
		syntaxhighlighterMappings.put("php", "text/php");
		syntaxhighlighterMappings.put("php3", "text/php");
		syntaxhighlighterMappings.put("properties", "text/properties");
		syntaxhighlighterMappings.put("jsp", "text/jsp");
		syntaxhighlighterMappings.put("sql", "text/sql");
		syntaxhighlighterMappings.put("c", "text/c");
		syntaxhighlighterMappings.put("h", "text/c");
		syntaxhighlighterMappings.put("cpp", "text/cpp");
		syntaxhighlighterMappings.put("cc", "text/cpp");
		syntaxhighlighterMappings.put("c++", "text/cpp");
		syntaxhighlighterMappings.put("hpp", "text/cpp");
		syntaxhighlighterMappings.put("py", "text/python");
		syntaxhighlighterMappings.put("pl", "text/perl");
		syntaxhighlighterMappings.put("rb", "text/ruby");
		syntaxhighlighterMappings.put("bat", "text/bat");
		syntaxhighlighterMappings.put("sh", "text/unix");
		syntaxhighlighterMappings.put("bash", "text/unix");
		syntaxhighlighterMappings.put("ts", "text/typescript");
		syntaxhighlighterMappings.put("go", "text/golang");
		syntaxhighlighterMappings.put("rs", "text/rust");
		syntaxhighlighterMappings.put("yaml", "text/yaml");
		syntaxhighlighterMappings.put("yml", "text/yaml");
		syntaxhighlighterMappings.put("md", "text/markdown");
		syntaxhighlighterMappings.put("groovy", "text/groovy");
		syntaxhighlighterMappings.put("gradle", "text/groovy");
		syntaxhighlighterMappings.put("tex", "text/latex");
	}
	
	public GEditorPanelController()
	{
		
		JPanel np = new JPanel(new BorderLayout());
		
		editorPane = new RSyntaxTextArea();
		editorPane.setCodeFoldingEnabled(true);
	    editorPane.setAntiAliasingEnabled(true);
	    editorPane.addMouseListener(this);
	    RTextScrollPane sp = new RTextScrollPane(editorPane);
	    sp.setLineNumbersEnabled(true);

		// A dark look and feel loads the dark theme bundled with RSyntaxTextArea. If reading it
		// fails, the default colors stay.
		if (FlatLaf.isLafDark()) {
			// Load the dark editor theme from the classpath.
			try {
				Theme.load(getClass().getResourceAsStream(
						"/org/fife/ui/rsyntaxtextarea/themes/dark.xml")).apply(editorPane);
			} catch (IOException ignored) {
			}
		} else {
		    // Color(int) ignores the top byte, so this is an opaque RGB highlight.
		    editorPane.setCurrentLineHighlightColor(new Color(0x00f0f3f8));
		}
	    editorPane.setHighlightCurrentLine(true);

	    np.add(sp, BorderLayout.CENTER);
		this.setPanel(np);
		
	}
	

	// Moves keyboard focus to the editor pane and takes focus from the buddy panel.
	public void grabFocus() {
		editorPane.requestFocus();
		setHasFocus(true);
		if (getBuddy() != null) getBuddy().setHasFocus(false);
	}
	
	@Override
	public void changedUpdate(DocumentEvent e) {
	}

	@Override
	public void insertUpdate(DocumentEvent e) {
	}

	@Override
	public void removeUpdate(DocumentEvent e) {
	}
	
	/**
	 * The listener is attached to the document that exists now. If this runs before loadFile, the
	 * text that loadFile inserts is also reported as an undoable edit.
	 */
	public void setUndoRedoListener(GEditorWindow e){
		editorPane.getDocument().addUndoableEditListener(e);
	}
	
	public void setDelegate(GFrame del)
	{
		epDelegate = del;
	}

	public void clear()
	{
		editorPane.setText("");
	}
	
	/**
	 * Only making the panel editable moves the caret to the start; switching to read-only leaves
	 * it where it is.
	 */
	public void setEditable(boolean editable)
	{
		editorPane.setEditable(editable);
		if (editable)
			editorPane.setCaretPosition(0);
	}

	public String getText()
	{
		return editorPane.getText();
	}

	@Override
	public void copy() {
		editorPane.copy();
	}

	@Override
	public void paste() {
		editorPane.paste();
	}

	@Override
	public void cut() {
		editorPane.cut();
	}

	@Override
	public void selectAll() {
		editorPane.selectAll();
	}

	@Override
	public void replaceSelection(String newString) {
		editorPane.replaceSelection(newString);
	}

	@Override
	public void select(int selectStart, int selectEnd) {
		editorPane.select(selectStart, selectEnd);
	}

	public void loadFile(GFileItem f)
	{
		// A missing or unmapped extension gives "text/plain". For example, "index.htm" maps to
		// "text/html" and "notes.txt" to plain text.
		String ext = f.getFileNameExtension();
		if (ext != null)
		{
			String syntaxStyle = syntaxhighlighterMappings.get(ext);
			if (syntaxStyle != null)
			{
				editorPane.setSyntaxEditingStyle(syntaxStyle);
			}
			else
				editorPane.setSyntaxEditingStyle("text/plain");
		}
		else
			editorPane.setSyntaxEditingStyle("text/plain");
		
		try {
			// Reads using the platform default charset. Bytes invalid in that charset throw, and
			// the editor is then cleared, made read-only and an error is shown.
			List<String> lines = Files.readAllLines(
					Path.of(f.getCompletePath()),
					Charset.defaultCharset());
			// The lines are joined with "\n" and a trailing newline is added. So CRLF becomes LF,
			// a file without a final newline gains one, and an empty file stays empty. For
			// example, "a\r\nb" becomes "a\nb\n".
			editorPane.setText(lines.isEmpty() ? "" : String.join("\n", lines) + "\n");
		} catch (IOException e) {
			editorPane.setText("");
			editorPane.setEditable(false);
			JOptionPane.showMessageDialog(null,
					"Could not read file: " + f.getCompletePath() + "\n" + e,
					"Error", JOptionPane.ERROR_MESSAGE);
		}
		// The caret is reset whether or not the read succeeded.
		editorPane.setCaretPosition(0);
		// Each call to loadFile adds another registration, so loading twice into one panel
		// registers this listener twice.
		editorPane.getDocument().addDocumentListener(this);
	}
	
	@Override
	public void mouseClicked(MouseEvent e) { }

	@Override
	public void mouseEntered(MouseEvent e) { }

	@Override
	public void mouseExited(MouseEvent e) { }

	@Override
	public void mousePressed(MouseEvent e) {
		// Only the first press of a click sequence counts; the second press of a double-click has
		// count 2 and is ignored. epDelegate must already be set, or this call fails.
		if (e.getClickCount() == 1)
		{	
			this.setHasFocus(true);
			if (this.getBuddy() != null)
				this.getBuddy().setHasFocus(false);
			epDelegate.validateToolbar();
		}	
	}

	@Override
	public void mouseReleased(MouseEvent e) { }
	
}
