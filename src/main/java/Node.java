public class Node {
	
	public int depth;
	public int id;
	public Node[] links;
	public int count;
	
	public final void addLink(Node nodeAdd) {
		
		links[count] = nodeAdd;
		count++;
	}
	
	public Node(int depth, int nodeId) {
		this.depth = depth;
		this.id = nodeId;
		// Up to 16 links back toward the start cell; addLink fills the next free slot.
		links = new Node[16];
		count = 0;
	}

}
