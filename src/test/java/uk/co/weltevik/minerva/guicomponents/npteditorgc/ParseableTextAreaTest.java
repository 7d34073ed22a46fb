package uk.co.weltevik.minerva.guicomponents.npteditorgc;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;

import org.junit.jupiter.api.Test;

class ParseableTextAreaTest {

    /** A partitioned expression area opened later must not take DecisionUniform from a node function area. */
    @Test
    void aNodeFunctionAreaStillAcceptsDecisionUniformAfterAPartitionedAreaIsMade() {
        ParseableTextArea nodeFunction = new ParseableTextArea(new ArrayList(), false);
        nodeFunction.resetDocumentListener();
        // This area is made only so that its construction runs after the first area's listener is
        // set. The instance is then dropped.
        new ParseableTextArea(new ArrayList(), true);

        nodeFunction.setText("DecisionUniform()");

        assertTrue(nodeFunction.isValid());
    }
}
