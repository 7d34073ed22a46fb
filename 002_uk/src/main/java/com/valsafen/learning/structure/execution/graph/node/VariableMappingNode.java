package com.valsafen.learning.structure.execution.graph.node;

import com.valsafen.api.model.Model;
import com.valsafen.data.table.ColumnAnalysis;
import com.valsafen.learning.structure.exception.StructureLearningException;
import com.valsafen.learning.structure.execution.graph.GraphExecutionContext;
import com.valsafen.learning.structure.mapping.VariableMapping;
import com.valsafen.learning.structure.mapping.VariableMappings;

import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Applies variable mappings to an input model, checks the result for
 * contradictions, and writes the mapped model as this node's output.
 *
 * Options:
 * <pre>
 * {
 *   "model":      label of the node producing the model,
 *   "dataSource": label of a data source; default mappings are derived
 *                 from its columns when no mappings are given,
 *   "mappings":   mappings keyed by variable name
 * }
 * </pre>
 * <p>A mapping that matches no variable in the chosen model, or that leaves
 * the model with parent conflicts, fails the run.
 */
public class VariableMappingNode extends ModelNode {

  public static final String TYPE = "variableMapping";

  private String model;
  private String dataSource;
  private Map<String, VariableMapping> mappings;

  /** Simulated parent-list conflicts found at run time, for reporting. */
  private List<VariableMappings.Conflict> conflicts;

  @Override
  public String getSubType() {
    return TYPE;
  }

  @Override
  public void parseOptions(JSONObject jOptions) {
    model = jOptions.optString("model", "");
    dataSource = jOptions.optString("dataSource", "");
    mappings = VariableMappings.fromJson(jOptions.optJSONObject("mappings"));
  }

  @Override
  public Set<String> getInputLabels() {
    Set<String> labels = new LinkedHashSet<String>();
    if (!model.isEmpty()) {
      labels.add(model);
    }
    if (!dataSource.isEmpty()) {
      labels.add(dataSource);
    }
    return labels;
  }

  @Override
  public void execute(GraphExecutionContext ctx) {
    try {
      requireModelInput(ctx, model);
      // The model file is read as UTF-8 and parsed whole; the mappings below edit this JSON in
      // place before anything is written.
      JSONObject doc = new JSONObject(new String(ctx.files().read(ctx.modelPath(model)), StandardCharsets.UTF_8));

      // Explicit mappings always win; defaults from the data source's columns are used only when
      // none were given and a data source is named.
      Map<String, VariableMapping> effective = mappings;
      if (effective.isEmpty() && !dataSource.isEmpty()) {
        DataSourceNode data = requireDataSource(ctx, dataSource);
        effective = VariableMappings.defaults(doc, ColumnAnalysis.analyze(ctx.files().table(data.resolvedPath(ctx))));
      }

      // Every mapping key must name a variable in the model, checked before any mapping is
      // applied, so a failure here leaves nothing half-changed.
      List<String> unmatched = VariableMappings.unmatched(doc, effective);
      if (!unmatched.isEmpty()) {
        throw new StructureLearningException("Variable(s) not found in the model: " +
          "“" + String.join("”, “", unmatched) + "”");
      }

      VariableMappings.apply(doc, effective);

      // A mapping that leaves the model with contradictory parentage fails
      // this stage; the conflicts are kept for the progress detail.
      List<VariableMappings.Conflict> found = VariableMappings.conflicts(doc);
      if (!found.isEmpty()) {
        // Kept only on failure, so getProgressDetail reports conflicts just for a run that stopped
        // on them.
        conflicts = found;
        StringBuilder message = new StringBuilder();
        for (VariableMappings.Conflict c : found) {
          // Messages are joined with single spaces, with no leading space before the first.
          message.append(message.length() == 0 ? "" : " ").append(c.getMessage());
        }
        throw new StructureLearningException(message.toString());
      }

      // Write the mapped model, then reload and re-export it, dropping the
      // risk table and graphics
      Path outputPath = getModelPath(ctx);
      ctx.files().write(outputPath, doc.toString().getBytes(StandardCharsets.UTF_8));
      // The second write replaces the first, so the output file holds only the re-exported form
      // with meta, observations and results kept.
      JSONObject exported = ctx.files().loadModel(outputPath).export(
        Model.ExportFlag.KEEP_META, Model.ExportFlag.KEEP_OBSERVATIONS, Model.ExportFlag.KEEP_RESULTS
      );
      JSONObject modelSection = exported.optJSONObject("model");
      if (modelSection != null) {
        modelSection.remove("riskTable");
        modelSection.remove("graphics");
      }
      ctx.files().write(outputPath, exported.toString().getBytes(StandardCharsets.UTF_8));

      // An export without a model section still yields an empty result rather than null.
      setResult(modelSection != null ? modelSection : new JSONObject());
      setStatus(Status.success);
    } catch (Exception ex) {
      failWith("Variable Mapping failed: " + friendlyMessage(ex), ex);
    }
  }

  @Override
  public JSONObject getProgressDetail(GraphExecutionContext ctx) {
    // Null until a run has found conflicts; no detail is reported otherwise.
    if (conflicts == null) {
      return null;
    }
    JSONArray pairs = new JSONArray();
    for (VariableMappings.Conflict c : conflicts) {
      pairs.put(c.toJson());
    }
    return new JSONObject().put("simulatedParentConflicts", pairs);
  }

}
