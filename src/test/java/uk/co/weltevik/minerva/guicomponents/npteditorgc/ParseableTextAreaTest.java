package uk.co.weltevik.minerva.guicomponents.npteditorgc;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

/** The NPT editor's expression field marks a badly formed expression as it is typed. */
class ParseableTextAreaTest {

	@Test
	void aBadExpressionIsInvalidAndAGoodOneValid() {
		ParseableTextArea field = new ParseableTextArea(List.of("M0"), false);
		field.resetDocumentListener();
		assertFalse(field.isComplete());
		field.setText("if(M0 == \"True\", \"False\"");
		assertFalse(field.isValid(), "an unclosed call");
		assertTrue(field.getToolTipText().startsWith("Encountered"), field.getToolTipText());
		field.setText("if(M0 == \"True\", \"False\", \"True\")");
		assertTrue(field.isValid() && field.isComplete());
		field.setText("");
		assertTrue(field.isValid(), "an empty field is valid but incomplete");
		assertFalse(field.isComplete());
	}
}
