/**
 * Holds up to 140 nodes in insertion order, with the root cell at depth 0 in slot 0; addNode
 * appends a node linked to its parent, and findNode scans from slot 1, so it never returns slot 0
 * and gives null for an absent cell.
 */
public final class NodeTable {
	
	public NodeTable(int rootCell) {
		nodes = new Node[140];
		nodes[0] = new Node(0, rootCell);
		count++;
	}
	
	public final Node addNode(Node from, int depth, int cell) {
		nodes[count] = new Node(depth, cell);
		nodes[count].addLink(from);
		count++;
		
		return nodes[count-1];
	}
	
	public final Node findNode(int cell) {
		int index = 0;
		do
			index++;
		while(index < count && nodes[index].id != cell);
		
		if(index>=count)
			return null;
		return nodes[index];
	}
    
    public final void clear() {
    	for(int i = 0; i<nodes.length; i++) {
    		if(nodes[i] != null) {
	    		nodes[i].links = null;
	    		nodes[i] = null;
    		}
    	}
    	count = 0;
    } 
    
	public Node[] nodes;
	private int count = 0;
	 

}
