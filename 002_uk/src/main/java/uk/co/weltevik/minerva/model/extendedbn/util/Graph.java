package uk.co.weltevik.minerva.model.extendedbn.util;

import java.util.List;

import uk.co.weltevik.minerva.model.extendedbn.ExtendedNode;
import uk.co.weltevik.minerva.util.Logger;

/**
 * A simple directed graph held as an adjacency matrix. Each vertex is labelled with the
 * connection id of an ExtendedNode; edges are given as "start-end" strings of vertex indices.
 */
 
public class Graph {

    private Vertex[] vertexList; // array of vertices
    private int[][] adjMat;      // adjacency matrix
    private int nVerts;          // current number of vertices
	/**
	 * Returned by getN only; the constructor sizes the arrays from the node list instead.
	 */
	private static final int MAX_VERTS = 7;
	/**
	 * Shared loop counters used by the constructor and printGraph, so the two must not run at the
	 * same time on one instance.
	 */
	int i = 0;
	int j = 0;

    /**
	 * @return the vertexList
	 */
	public Vertex[] getVertexList() {
		return vertexList;
	}

	/**
	 * @return the adjMat
	 */
	public int[][] getAdjMat() {
		return adjMat;
	}

	/**
	 * @return the fixed vertex count MAX_VERTS
	 */
	public int getN() {
		return MAX_VERTS;
	}

	/**
     * Takes a list of nodes and converts them
     * into a list of vertices
     *
     * @param lst List collection of vertices
     * @param edlst List collection of edges
     */

    public Graph(List lst, List edlst){
     
       // This local hides the MAX_VERTS field, so getN still returns 7 whatever the list size.
       int MAX_VERTS = lst.size();
       adjMat = new int[MAX_VERTS][MAX_VERTS];
       vertexList = new Vertex[MAX_VERTS];
       nVerts = 0;
       for (i = 0; i < MAX_VERTS; i++){       // set adjacency
          for (j = 0; j < MAX_VERTS; j++) {   // matrix to 0
             adjMat[i][j] = 0;
          }
       }
       
       for (int idx = 0; idx < lst.size(); idx++){
    	   ExtendedNode node = (ExtendedNode)lst.get(idx);
    	   // A vertex's index equals its node's position in lst, and edge strings refer to these
    	   // indices.
    	   addVertex(node.getConnNodeId());
       }
  
       for (int idy = 0; idy < edlst.size(); idy++ ){
    	   String ed = (String)edlst.get(idy);
    	   
    	   // E.g. "0-2" sets adjMat[0][2] to 1; edges are directed, so adjMat[2][0] is left
    	   // unchanged.
    	   String[] parts = ed.split("-");
    	   try
    	   {
    	   // Non-numeric parts, a missing end, or an index outside the matrix all throw and are
    	   // dropped.
    	   addEdge(Integer.parseInt(parts[0]),Integer.parseInt(parts[1]));
    	   
    	   }catch(Exception e){} // malformed edges are ignored
    	   
       }

        
    } // end constructor

    private void delEdge(int start, int end) {
        adjMat[start][end] = 0;
    }

    private void addEdge(int start, int end) {
        adjMat[start][end] = 1;
    }

    public void addVertex(String lab) {
        // The vertex array is fixed at the size of the constructor's list, so adding more vertices
        // than that throws.
        vertexList[nVerts++] = new Vertex(lab);
    }

    public String displayVertex(int i) {
    	
        return vertexList[i].getLabel();

    }

    public boolean displayVertexVisited(int i) {
    	
        return vertexList[i].WasVisited();

    }

    public void printGraph() {
       
       for (i = 0; i < nVerts; i++){
          Logger.out().print("The " + displayVertex(i) + " node: ");

          for (j = 0; j < nVerts; j++) {
              // An entry of 1 means an edge from vertex i to vertex j.
              Logger.out().print(displayVertex(i) + "-" + displayVertex(j) +":"+adjMat[i][j] + " ");
          }
          Logger.out().println();
       }
    }
  
}
