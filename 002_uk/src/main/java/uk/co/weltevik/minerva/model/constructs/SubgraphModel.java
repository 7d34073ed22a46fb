/*
 * Turns a built chart fragment into a Model whose first ExtendedBN holds every node, link, table
 * and observation. load works in ordered passes. It creates all nodes first so that links and
 * partitions can name any node by id, then wires the links, then gives each node its manual table
 * or parsed expression. Finally it records observations as hard or real evidence in the first
 * scenario, turning bounded observations into a hidden Boolean child of the observed node with
 * True asserted.
 */
package uk.co.weltevik.minerva.model.constructs;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import uk.co.weltevik.minerva.model.Model;
import uk.co.weltevik.minerva.model.extendedbn.BooleanEN;
import uk.co.weltevik.minerva.model.extendedbn.ContinuousEN;
import uk.co.weltevik.minerva.model.extendedbn.ContinuousIntervalEN;
import uk.co.weltevik.minerva.model.extendedbn.ExtendedBN;
import uk.co.weltevik.minerva.model.extendedbn.ExtendedNode;
import uk.co.weltevik.minerva.model.extendedbn.ExtendedNodeFunction;
import uk.co.weltevik.minerva.model.extendedbn.ExtendedState;
import uk.co.weltevik.minerva.model.extendedbn.IntegerIntervalEN;
import uk.co.weltevik.minerva.model.extendedbn.LabelledEN;
import uk.co.weltevik.minerva.model.scenario.CensoredObservations;
import uk.co.weltevik.minerva.util.model.DataSet;
import uk.co.weltevik.minerva.util.nptgenerator.ExpressionParser;

/**
 * Builds a Model whose single ExtendedBN contains the chart's nodes and links,
 * with observations applied.
 */
public final class SubgraphModel {


    /**
     * Offers only the static loader, so it is never instantiated.
     */
    private SubgraphModel() {
    }


    /**
     * Expects sub to hold nodes, each with an id and a configuration that contains a table, plus
     * optional links and observations.
     */
    public static Model load( JSONObject sub ) throws Exception {
        // These are static fields, so the changed settings stay in force for every Model in the
        // process after the first load.
        Model.checkMonitorsOpen = false;
        Model.suppressMessages = "system";

        Model m = Model.createEmptyModel();
        ExtendedBN ebn = m.getExtendedBNAtIndex( 0 );
        // Maps chart node ids to the created nodes, and links, partitions and observations all
        // resolve through it.
        Map<String, ExtendedNode> byId = new HashMap<>();

        JSONArray nodes = sub.getJSONArray( "nodes" );
        for( int i = 0; i < nodes.length(); i++ ) {
            JSONObject nd = nodes.getJSONObject( i );
            JSONObject cf = nd.getJSONObject( "configuration" );
            String id = nd.getString( "id" );
            ExtendedNode en;
            // A missing or unrecognised type falls through to a continuous interval node.
            String type = cf.optString( "type", "ContinuousInterval" );
            if( "Labelled".equals( type ) ) {
                LabelledEN l = ebn.addLabelledNode( id, id );
                DataSet ds = new DataSet();
                JSONArray st = cf.getJSONArray( "states" );
                // States are added in the configuration's order, which fixes the row order a
                // manual table must follow.
                for( int k = 0; k < st.length(); k++ ) ds.addLabelledDataPoint( st.getString( k ) );
                l.createExtendedStates( ds );
                en = l;
            } else if( "Boolean".equals( type ) ) {
                en = ebn.addBooleanNode( id, id );
            } else if( "IntegerInterval".equals( type ) ) {
                IntegerIntervalEN ii = ebn.addIntegerIntervalNode( id, id );
                ii.setSimulationNode( true );
                en = ii;
            } else {
                ContinuousIntervalEN ci = ebn.addContinuousIntervalNode( id, id );
                ci.setSimulationNode( true );
                en = ci;
            }
            // Each named value is added to the node as an expression variable that its expressions
            // can use.
            JSONArray vars = cf.optJSONArray( "variables" );
            if( vars != null ) {
                for( int k = 0; k < vars.length(); k++ )
                    en.addExpressionVariable( vars.getJSONObject( k ).getString( "name" ),
                        vars.getJSONObject( k ).getDouble( "value" ), true );
            }
            byId.put( id, en );
        }

        JSONArray links = sub.optJSONArray( "links" );
        if( links != null ) {
            // Each link places the child under its parent, and both ids must have been created in
            // the first pass.
            for( int i = 0; i < links.length(); i++ )
                byId.get( links.getJSONObject( i ).getString( "parent" ) )
                    .addChild( byId.get( links.getJSONObject( i ).getString( "child" ) ) );
        }

        for( int i = 0; i < nodes.length(); i++ ) {
            JSONObject nd = nodes.getJSONObject( i );
            // Every node must carry a table, whose type defaults to Expression.
            JSONObject t = nd.getJSONObject( "configuration" ).getJSONObject( "table" );
            ExtendedNode en = byId.get( nd.getString( "id" ) );
            String tt = t.optString( "type", "Expression" );
            if( "Manual".equals( tt ) ) {
                JSONArray probs = t.getJSONArray( "probabilities" );
                // The column count comes from the first row, and an empty table counts as one
                // column.
                int cols = probs.length() == 0 ? 1 : probs.getJSONArray( 0 ).length();
                if( cols <= 1 ) {
                    // One column means one probability per state; for example, [[0.3], [0.7]]
                    // gives {0.3, 0.7}.
                    double[] npt = new double[probs.length()];
                    for( int r = 0; r < npt.length; r++ ) npt[r] = probs.getJSONArray( r ).getDouble( 0 );
                    en.setNPT( npt );
                } else {
                    // With several columns, each JSON row is a state and each column a parent
                    // combination, so the table is transposed: [[0.9, 0.2], [0.1, 0.8]] gives
                    // column 0 = {0.9, 0.1} and column 1 = {0.2, 0.8}. The parents come from the
                    // links naming this node as child, in link order.
                    double[][] npt = new double[cols][probs.length()];
                    for( int r = 0; r < probs.length(); r++ )
                        for( int k = 0; k < cols; k++ ) npt[k][r] = probs.getJSONArray( r ).getDouble( k );
                    List<ExtendedNode> parents = new ArrayList<>();
                    if( links != null )
                        for( int k = 0; k < links.length(); k++ )
                            if( nd.getString( "id" ).equals( links.getJSONObject( k ).getString( "child" ) ) )
                                parents.add( byId.get( links.getJSONObject( k ).getString( "parent" ) ) );
                    en.setNPT( npt, parents );
                }
            } else {
                JSONArray ex = t.getJSONArray( "expressions" );
                // A Partitioned table parses one expression per entry, in list order, against the
                // listed partition nodes; any other type uses only the first expression.
                if( "Partitioned".equals( tt ) ) {
                    List<ExtendedNode> parts = new ArrayList<>();
                    for( int k = 0; k < t.getJSONArray( "partitions" ).length(); k++ )
                        parts.add( byId.get( t.getJSONArray( "partitions" ).getString( k ) ) );
                    List<ExtendedNodeFunction> fs = new ArrayList<>();
                    for( int k = 0; k < ex.length(); k++ )
                        fs.add( ExpressionParser.parseFunctionFromString( ex.getString( k ), null, false ) );
                    en.setPartitionedExpressionModelNodes( parts );
                    en.setPartitionedExpressions( fs );
                } else {
                    en.setExpression( ExpressionParser.parseFunctionFromString( ex.getString( 0 ), null, false ) );
                }
                // Only expression nodes regenerate their table, because manual tables are set
                // directly.
                ebn.regenerateNPT( en );
            }
        }

        // All observations go to the first scenario, which is created here when the model has
        // none.
        if( m.getScenarioList().getScenarios().isEmpty() ) m.addScenario( "case 1" );
        JSONArray obs = sub.optJSONArray( "observations" );
        if( obs != null ) {
            for( int i = 0; i < obs.length(); i++ ) {
                JSONObject o = obs.getJSONObject( i );
                // Only the first entry of each observation is read, and observations on unknown
                // node ids are skipped.
                JSONObject e = o.getJSONArray( "entries" ).getJSONObject( 0 );
                ExtendedNode y = byId.get( o.getString( "node" ) );
                if( y != null ) {
                    if( e.has( "censoring" ) ) {
                        /* A bounded observation: a hidden boolean child of the
                           node, with the bounds cLo and cHi and an indicator
                           expression (see CensoredObservations), with True
                           asserted. */
                        JSONObject c = e.getJSONObject( "censoring" );
                        BooleanEN b = ebn.addBooleanNode(
                            y.getConnNodeId() + "__cens",
                            y.getConnNodeId() + " in range?" );
                        // A missing bound defaults to ±1e15, so giving only min or only max makes
                        // a one-sided range.
                        b.addExpressionVariable( "cLo", c.optDouble( "min", -1.0e15 ), true );
                        b.addExpressionVariable( "cHi", c.optDouble( "max", 1.0e15 ), true );
                        // The hidden node becomes a child of y before its expression is set, so
                        // the indicator expression can refer to y.
                        y.addChild( b );
                        b.setExpression( ExpressionParser.parseFunctionFromString(
                            CensoredObservations.indicatorExpression( y.getConnNodeId() ),
                            null, false ) );
                        ebn.regenerateNPT( b );
                        for( Object st : b.getExtendedStates() ) {
                            // The state named True is asserted as hard evidence, fixing the
                            // indicator to hold.
                            if( "True".equals( ( (ExtendedState) st ).getName().getShortDescription() ) ) {
                                m.getScenarioAtIndex( 0 ).addHardEvidenceObservation(
                                    ebn.getId(), b.getId(), ( (ExtendedState) st ).getId() );
                            }
                        }
                    } else {
                        Object v = e.opt( "value" );
                        // A text value on a non-continuous node selects the state with that short
                        // description, and no evidence is added when none matches.
                        if( v instanceof String && !( y instanceof ContinuousEN ) ) {
                            for( Object st : y.getExtendedStates() )
                                if( v.equals( ( (ExtendedState) st ).getName().getShortDescription() ) )
                                    m.getScenarioAtIndex( 0 ).addHardEvidenceObservation(
                                        ebn.getId(), y.getId(), ( (ExtendedState) st ).getId() );
                        } else {
                            // Any other value is entered as a real observation; org.json's
                            // getDouble also accepts numeric text and throws on other text.
                            m.getScenarioAtIndex( 0 ).addRealObservation( ebn.getId(), y.getId(), e.getDouble( "value" ) );
                        }
                    }
                }
            }
        }
        return m;
    }

}
