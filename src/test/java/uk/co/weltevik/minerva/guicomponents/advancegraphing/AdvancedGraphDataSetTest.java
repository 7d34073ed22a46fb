package uk.co.weltevik.minerva.guicomponents.advancegraphing;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;

import java.util.List;
import java.util.Locale;

import org.junit.jupiter.api.Test;

import uk.co.weltevik.minerva.guicomponents.util.ObjectDefaults;
import uk.co.weltevik.minerva.util.model.DataSet;

class AdvancedGraphDataSetTest
{
  @Test
  void aChartPlotsWhereTheDecimalSeparatorIsAComma()
  {
    Locale before = Locale.getDefault();
    Locale.setDefault(Locale.GERMANY);
    try {
      DataSet ds = new DataSet();
      ds.addLabelledDataPoint("low").setValue(0.1234);
      ds.addLabelledDataPoint("high").setValue(0.8766);
      AdvancedGraphDataSet agds = new AdvancedGraphDataSet(ds, new ObjectDefaults());

      // adding the set plots it, with each point's tooltip formatted by the graph's mask
      assertDoesNotThrow(() -> new AdvancedGraph().addGraphDataSet(agds));
    } finally {
      Locale.setDefault(before);
    }
  }

  @Test
  void aVerticalAxisTakesCategoryLabels()
  {
    Axis yAxis = new AdvancedGraph().addYAxis();
    // the east axis lays the labels out as they are, like a category x axis
    assertDoesNotThrow(() -> yAxis.setDataPoints(List.of("low", "medium", "high")));
  }
}
