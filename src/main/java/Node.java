public class Node {
	
	public int parent;
	public int id;
	public Node[] children;
	public int count;
	
	public final void addChild(Node nodeAdd) {
		
		children[count] = nodeAdd;
		count++;
	}
	
	public Node(int parent, int nodeId) {
		this.parent = parent;
		this.id = nodeId;
		// A node holds at most 16 children; addChild adds each one at the next free slot.
		children = new Node[16];
		count = 0;
	}

}
